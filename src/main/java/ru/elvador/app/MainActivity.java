package ru.elvador.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/** The screen: the page in a WebView, joined to the native parts through one bridge object. */
public class MainActivity extends Activity implements Updater.Js {
    /** The bridge's name on the page's window. */
    public static final String BRIDGE = "App";

    private static final int PICK_RESTORE = 1, PICK_OCR = 2, PICK_PHOTO = 3;

    private WebView web;
    /** What the page asked of the photo that is being picked. */
    private int maxSide, quality;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), BRIDGE);
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // The backup touches the database and files, so it runs off the UI thread.
        new Thread(() -> Backup.autoIfDue(this)).start();
    }

    /** Runs the page function fn(json) on the UI thread. */
    @Override public void call(String fn, String json) {
        runOnUiThread(() -> web.evaluateJavascript(fn + "(" + json + ")", null));
    }

    private void pick(int req, String type) {
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), req));
    }

    /** Picked files are read and worked on off the UI thread; the page gets the answer. */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        new Thread(() -> {
            if (req == PICK_RESTORE) { call("__kbRestore", restore(u)); return; }
            String fn = req == PICK_OCR ? "__kbOcr" : "__kbPhoto";
            try {
                call(fn, req == PICK_OCR ? "{\"text\":" + JSONObject.quote(Ocr.recognize(this, u)) + "}"
                        : "{\"jpeg\":" + JSONObject.quote(Ocr.jpegBase64(this, u, maxSide, quality)) + "}");
            } catch (Throwable e) { call(fn, error(e)); }
        }).start();
    }

    /** {ok} of a restore from the copy at u, or {ok:false, error} with the message for the user. */
    private String restore(Uri u) {
        try (InputStream in = getContentResolver().openInputStream(u)) {
            return "{\"ok\":" + Backup.restore(this, in) + "}";
        } catch (Throwable e) { return error(e); }
    }

    private static String error(Throwable e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
    }

    /** What the page calls; each method hands on to the native part. */
    final class Bridge {
        private final MainActivity a = MainActivity.this;

        @JavascriptInterface public String get(String col, String id) { return Store.get(a).getDoc(col, id); }
        @JavascriptInterface public boolean put(String col, String id, String json) { return Store.get(a).put(col, id, json); }
        @JavascriptInterface public boolean del(String col, String id) { return Store.get(a).del(col, id); }
        @JavascriptInterface public String loadAll() { return Store.get(a).loadAll(); }
        @JavascriptInterface public int count() { return Store.get(a).count(); }

        @JavascriptInterface public String activeNs() { return Store.activeNs(a); }
        @JavascriptInterface public boolean setNs(String ns) { return Store.setNs(a, ns); }
        @JavascriptInterface public String peek(String ns) { return Store.peek(a, ns); }
        @JavascriptInterface public boolean dropNs(String ns) { return Store.dropNs(a, ns); }

        @JavascriptInterface public boolean backupNow() { return Backup.now(a); }
        @JavascriptInterface public String backupInfo() { return Backup.info(a); }
        /** Answered as __kbRestore. */
        @JavascriptInterface public void restorePick() { pick(PICK_RESTORE, "*/*"); }
        @JavascriptInterface public String restoreLatest() {
            File f = Backup.latestInternal(a);
            return f == null ? "{\"ok\":false,\"error\":\"Копий нет\"}" : restore(Uri.fromFile(f));
        }

        /** Answered as __kbOcr. */
        @JavascriptInterface public void ocr() { pick(PICK_OCR, "image/*"); }
        /** Answered as __kbPhoto. */
        @JavascriptInterface public void photo(int maxSide, int quality) {
            a.maxSide = maxSide;
            a.quality = quality;
            pick(PICK_PHOTO, "image/*");
        }

        /** Answered as __kbUpd. */
        @JavascriptInterface public void checkUpdate() { Updater.check(a); }

        @JavascriptInterface public void licSchedule(long exp, long dur) { LicReceiver.schedule(a, exp, dur); }
    }
}
