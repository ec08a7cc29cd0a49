/*
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric does not
 * have: the Downloads rows live in a SQLite table, their files under external storage's
 * RELATIVE_PATH. Only what Backup calls: insert, openFile, update and delete of one row by its
 * Uri, query of the collection with selection, arguments and sort.
 */
package ru.elvador.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Downloads;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = getContext().openOrCreateDatabase("media.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    private static String[] id(Uri u) { return new String[]{String.valueOf(ContentUris.parseId(u))}; }

    /** The row's file: RELATIVE_PATH and DISPLAY_NAME under external storage. */
    private File file(Uri u) throws FileNotFoundException {
        try (Cursor c = db.query("downloads", new String[]{Downloads.RELATIVE_PATH, Downloads.DISPLAY_NAME},
                "_id=?", id(u), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(u.toString());
            return new File(new File(Environment.getExternalStorageDirectory(), c.getString(0)), c.getString(1));
        }
    }

    @Override public Uri insert(Uri u, ContentValues cv) {
        ContentValues row = new ContentValues(cv);
        // As MediaStore does, a relative path is kept with a trailing slash.
        String rel = row.getAsString(Downloads.RELATIVE_PATH);
        if (rel != null && !rel.endsWith("/")) row.put(Downloads.RELATIVE_PATH, rel + "/");
        long id = db.insert("downloads", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(u, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = file(u);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri u, ContentValues cv, String sel, String[] args) {
        return db.update("downloads", cv, "_id=?", id(u));
    }

    @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort) {
        return db.query("downloads", cols, sel, args, null, null, sort);
    }

    @Override public int delete(Uri u, String sel, String[] args) {
        try {
            file(u).delete();
        } catch (FileNotFoundException e) {
            return 0;
        }
        return db.delete("downloads", "_id=?", id(u));
    }

    @Override public String getType(Uri u) { return null; }
}
