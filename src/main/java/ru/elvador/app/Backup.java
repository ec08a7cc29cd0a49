package ru.elvador.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Резервное копирование: JSON-экспорт во внутреннее хранилище приложения (до 10 копий)
 * и во внешнюю папку «Загрузки/ElvaDor» (пользователь видит файлы). Пишет и авто-, и ручное действие.
 */
public final class Backup {
    private static final String DIR = "ElvaDor";     // Download/<здесь>
    private static final int KEEP_EXT = 30;          // сколько хранить наружу

    private Backup() {}

    /** Содержимое бекапа (то же, что файл).
     *  Если у копии есть ключ — зашифровано (см. Crypt); без ключа — открытый JSON. */
    static String payload(Context c) {
        // The plain document carries "elvador":1, while an encrypted envelope carries 2, so a
        // reader can tell the two formats apart. With no active key, encrypt returns null and the
        // plain JSON is written as is. A failed read of the store gives null: no copy at all.
        String data = Store.get(c).loadAll(false);
        if (data == null) return null;
        String plain = "{\"elvador\":1,\"created\":" + System.currentTimeMillis()
                + ",\"app\":\"" + BuildConfig.VERSION_NAME
                + "\",\"data\":" + data + "}";
        String enc = Crypt.encrypt(c, plain);
        return enc != null ? enc : plain;
    }

    /** Имя файла копии. */
    static String fileName() {
        return "elvador-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .format(new Date()) + ".json";
    }

    /** Пишет копию сейчас (внутр. + внешн. папка). true, если удалось наружу. Пустая БД — не пишет. */
    public static synchronized boolean now(Context c) {
        // An empty store writes nothing and leaves "last" unchanged, so autoIfDue tries again on
        // its next call.
        if (Store.get(c).count() == 0) return false;     // нечего спасать — не плодим пустые копии
        String p = payload(c);
        if (p == null) return false;                     // не прочитали базу — не пишем неполную копию
        byte[] data = p.getBytes(StandardCharsets.UTF_8);
        String name = fileName();
        writeInternal(c, name, data);
        boolean ext = writeExternal(c, name, data);
        // "last" advances only when the external copy succeeds. An internal-only success keeps the
        // backup due, so autoIfDue retries next time. commit() is synchronous, so the value is
        // stored before this returns.
        if (ext) c.getSharedPreferences("kb_bk", Context.MODE_PRIVATE).edit().putLong("last", System.currentTimeMillis()).commit();
        return ext;
    }

    /** Авто-периодически: если последняя копия старше 20 ч — пишем свежую. */
    public static void autoIfDue(Context c) {
        long last = c.getSharedPreferences("kb_bk", Context.MODE_PRIVATE).getLong("last", 0);
        // 20 h = 20 × 3600 × 1000 = 72,000,000 ms. With no stored "last" (default 0), the first
        // call is always due.
        if (System.currentTimeMillis() - last > 20L * 3600 * 1000) now(c);
    }

    /** {last:epoch_ms|0, count:n, enc:bool} — состояние копий и шифрования. */
    public static String info(Context c) {
        long last = c.getSharedPreferences("kb_bk", Context.MODE_PRIVATE).getLong("last", 0);
        // Counts external copies only. Below API 29 listExternal is always empty, so count is 0
        // there.
        int count = listExternal(c).size();
        return "{\"last\":" + last + ",\"count\":" + count + ",\"enc\":" + Crypt.active(c) + "}";
    }

    private static void writeInternal(Context c, String name, byte[] data) {
        try {
            File dir = new File(c.getFilesDir(), "backups");
            if (!dir.exists()) dir.mkdirs();
            // The data goes to a ".tmp" first and is synced before the rename. An interrupted
            // write leaves no partial ".json", and the ".json" filter below never counts or
            // deletes ".tmp" files.
            File tmp = new File(dir, name + ".tmp");
            try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(data); os.getFD().sync(); }
            tmp.renameTo(new File(dir, name));
            File[] all = dir.listFiles((d, n) -> n.endsWith(".json"));
            if (all != null && all.length > 10) {
                // Names are zero-padded date and time fields from year down to second, so name
                // order is time order. Keeps the newest 10; with 12 files, the first 2 are
                // deleted.
                Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
                for (int i = 0; i < all.length - 10; i++) all[i].delete();
            }
        } catch (Throwable ignored) {}
    }

    /** Последний запасной файл (внутренний). */
    public static File latestInternal(Context c) {
        File dir = new File(c.getFilesDir(), "backups");
        File[] all = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (all == null || all.length == 0) return null;
        Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
        return all[all.length - 1];
    }

    /** Восстанавливает данные из копии: конверт (elvador 2) — через Crypt, открытый JSON (elvador 1).
     *  false, если не удалось записать; исключение с сообщением для пользователя — если файл не тот. */
    public static boolean restore(Context c, InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        JSONObject root;
        try { root = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8)); }
        catch (Exception e) { root = new JSONObject(); }
        if (root.optInt("elvador") == 2) root = Crypt.decrypt(c, root);
        if (root.optInt("elvador") != 1 || root.optJSONObject("data") == null)
            throw new Exception("Это не файл резервной копии. Текущие данные не изменены.");
        return Store.get(c).restore(root.getJSONObject("data"));
    }

    /** Пишет во внешнюю папку Загрузки/ElvaDor. API29+ — через MediaStore (без прав).
     *  Старше — прямой File (нужен WRITE_EXTERNAL_STORAGE ≤28). */
    private static boolean writeExternal(Context c, String name, byte[] data) {
        try {
            if (Build.VERSION.SDK_INT < 29) {
                // Below API 29 this writes straight to the public Downloads folder. If the folder
                // can't be created, it falls back to the app-specific external directory.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), DIR);
                if (!dir.exists() && !dir.mkdirs()) {
                    dir = new File(c.getExternalFilesDir(null), DIR);
                    dir.mkdirs();
                }
                File f = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); os.getFD().sync(); }
                // ротация
                File[] all = dir.listFiles((d, n) -> n.startsWith("elvador-") && n.endsWith(".json"));
                if (all != null && all.length > KEEP_EXT) {
                    Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
                    for (int i = 0; i < all.length - KEEP_EXT; i++) all[i].delete();
                }
                return true;
            }
            ContentResolver cr = c.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/json");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + DIR);
            // A pending item is hidden from other apps until IS_PENDING is reset to 0 after the
            // write.
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // Returns false here while the internal copy is already written.
            if (u == null) return false;
            try (OutputStream os = cr.openOutputStream(u)) {
                if (os == null) return false;
                os.write(data);
                os.flush();
            }
            cv.clear();
            cv.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(u, cv, null, null);
            pruneExternal(c);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Все наши копии в Download/ElvaDor (API29+) по возрастанию даты. */
    static List<Uri> listExternal(Context c) {
        List<Uri> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 29) return out;
        try {
            ContentResolver cr = c.getContentResolver();
            // The trailing % in the argument also matches anything stored after the folder name,
            // such as a trailing slash.
            String sel = MediaStore.Downloads.RELATIVE_PATH + " LIKE ? AND "
                    + MediaStore.Downloads.DISPLAY_NAME + " LIKE 'elvador-%'";
            Cursor cur = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Downloads._ID}, sel,
                    new String[]{Environment.DIRECTORY_DOWNLOADS + "/" + DIR + "%"},
                    MediaStore.Downloads.DISPLAY_NAME + " ASC");
            if (cur != null) { try { while (cur.moveToNext())
                out.add(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        cur.getLong(0))); } finally { cur.close(); } }
        } catch (Throwable ignored) {}
        return out;
    }

    private static void pruneExternal(Context c) {
        List<Uri> all = listExternal(c);
        // listExternal returns copies in ascending name (time) order, so the first size − 30 are
        // the oldest; e.g. 32 copies delete 2. With 30 or fewer, nothing is deleted.
        for (int i = 0; i < all.size() - KEEP_EXT; i++) {
            try { c.getContentResolver().delete(all.get(i), null, null); } catch (Throwable ignored) {}
        }
    }
}
