package ru.elvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Downloads;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.elvador.host.MediaProvider;

/** Backup now, backup info and restore through the bridge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private MainActivity a;
    private MainActivity.Bridge b;
    private final long recent = System.currentTimeMillis();

    @Before public void setUp() throws Exception {
        AppTest.resetStore();
        // A backup is not due at start, so only the test's own calls write copies.
        RuntimeEnvironment.getApplication().getSharedPreferences("kb_bk", 0).edit().putLong("last", recent).commit();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        a = AppTest.start();
        b = AppTest.bridge(a);
    }

    private void useKey(String kid, byte fill) {
        byte[] k = new byte[32];
        java.util.Arrays.fill(k, fill);
        b.put("settings", "backup_key", "{\"kid\":\"" + kid + "\",\"k\":\"" + Base64.getEncoder().encodeToString(k) + "\"}");
    }

    private List<String> downloads() {
        List<String> names = new ArrayList<>();
        try (Cursor c = a.getContentResolver().query(Downloads.EXTERNAL_CONTENT_URI,
                new String[]{Downloads.DISPLAY_NAME}, null, null, Downloads.DISPLAY_NAME)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test public void plainCopyRestoresFromThePickedFile() throws Exception {
        b.put("menu", "1", "{\"name\":\"Латте\"}");
        assertTrue(b.backupNow());
        File copy = Backup.latestInternal(a);
        assertEquals(1, new JSONObject(Files.readString(copy.toPath())).getInt("elvador"));
        File outside = new File(Environment.getExternalStorageDirectory(), "Download/ElvaDor/" + copy.getName());
        assertEquals(Files.readString(copy.toPath()), Files.readString(outside.toPath()));
        JSONObject info = new JSONObject(b.backupInfo());
        assertEquals(1, info.getInt("count"));
        assertFalse(info.getBoolean("enc"));
        assertTrue(info.getLong("last") >= recent);

        b.put("menu", "1", "{\"name\":\"Капучино\"}");
        b.put("menu", "2", "{}");
        b.put("settings", "clock", "{\"v\":1}");
        b.restorePick();
        ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(outside)));
        assertEquals("{\"ok\":true}", AppTest.awaitPage(a, "__kbRestore"));
        assertEquals("{\"name\":\"Латте\"}", b.get("menu", "1"));
        assertNull(b.get("menu", "2"));
        assertEquals("{\"v\":1}", b.get("settings", "clock"));
    }

    @Test public void encryptedCopyRestoresOnlyWithItsKey() throws Exception {
        b.put("_sync", "state", "{\"token\":\"t\"}");
        useKey("k1", (byte) 1);
        b.put("menu", "1", "{\"name\":\"Латте\"}");
        assertTrue(b.backupNow());
        String copy = Files.readString(Backup.latestInternal(a).toPath());
        assertEquals(2, new JSONObject(copy).getInt("elvador"));
        assertFalse(copy.contains("Латте"));
        assertTrue(new JSONObject(b.backupInfo()).getBoolean("enc"));

        b.put("menu", "1", "{\"name\":\"Капучино\"}");
        assertEquals("{\"ok\":true}", b.restoreLatest());
        assertEquals("{\"name\":\"Латте\"}", b.get("menu", "1"));
        assertEquals("{\"token\":\"t\"}", b.get("_sync", "state"));

        b.put("menu", "1", "{\"name\":\"Капучино\"}");
        useKey("k2", (byte) 2);
        JSONObject r = new JSONObject(b.restoreLatest());
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error").startsWith("Копия зашифрована ключом кофейни."));
        assertEquals("{\"name\":\"Капучино\"}", b.get("menu", "1"));

        Files.writeString(new File(a.getFilesDir(), "backups/elvador-9999.json").toPath(), "{\"kassabar\":1}");
        assertTrue(new JSONObject(b.restoreLatest()).getString("error").startsWith("Это не файл резервной копии."));
    }

    @Test public void emptyOrUnreadableStoreWritesNoCopy() throws Exception {
        assertFalse(b.backupNow());
        assertNull(Backup.latestInternal(a));
        assertEquals("{\"last\":" + recent + ",\"count\":0,\"enc\":false}", b.backupInfo());

        // A document larger than the cursor window cannot be read back: no copy, no answer.
        b.put("menu", "1", "{}");
        b.put("menu", "2", "{\"note\":\"" + "x".repeat(3 << 20) + "\"}");
        assertNull(b.loadAll());
        assertFalse(b.backupNow());
        assertNull(Backup.latestInternal(a));
    }

    @Test public void keepsTheNewest30OutsideAnd10Inside() throws Exception {
        File dir = new File(a.getFilesDir(), "backups");
        dir.mkdirs();
        for (int i = 10; i < 41; i++) {
            String name = "elvador-2020-01-01_00-00-" + i + ".json";
            if (i < 21) Files.writeString(new File(dir, name).toPath(), "{}");
            ContentValues cv = new ContentValues();
            cv.put(Downloads.DISPLAY_NAME, name);
            cv.put(Downloads.RELATIVE_PATH, "Download/ElvaDor");
            a.getContentResolver().insert(Downloads.EXTERNAL_CONTENT_URI, cv);
        }
        b.put("menu", "1", "{}");
        assertTrue(b.backupNow());
        List<String> out = downloads();
        assertEquals(30, out.size());
        assertEquals("elvador-2020-01-01_00-00-12.json", out.get(0));
        assertEquals(30, new JSONObject(b.backupInfo()).getInt("count"));
        String[] in = dir.list((d, n) -> n.endsWith(".json"));
        java.util.Arrays.sort(in);
        assertEquals(10, in.length);
        assertEquals("elvador-2020-01-01_00-00-12.json", in[0]);
    }
}
