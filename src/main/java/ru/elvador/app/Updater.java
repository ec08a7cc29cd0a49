package ru.elvador.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Self-update client: fetches a small version manifest and reports it to the page. */
final class Updater {

    /** Update server; requests carry `?t=epoch_ms` so caches never answer for them. */
    static final String SRV = "https://updates.example";
    /** System property that points the client at another server (base URL, as SRV). */
    static final String SRV_PROPERTY = "elvador.updates";

    private Updater() {
    }

    private static HttpURLConnection open(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        // Connect waits 15 s, and each read may stall up to 60 s.
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    /** Pull the {code,name,size} manifest; null when unreachable or not HTTP 200. */
    static JSONObject latest() {
        try {
            // The changing t parameter plus no-cache keeps caches from answering with an old
            // manifest.
            HttpURLConnection c = open(System.getProperty(SRV_PROPERTY, SRV) + "/apk/version.json?t=" + System.currentTimeMillis());
            // Any status other than 200 counts as unreachable.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /** Manifest check → one __kbUpd event {current, currentCode, available, code, name,
     *  size} or {error:"net"}. Compared by version code. */
    static void check(Js js) {
        // Network runs off the calling thread, so js.call is invoked from this worker thread.
        new Thread(() -> {
            JSONObject m = latest();
            try {
                JSONObject out = new JSONObject()
                        .put("current", BuildConfig.VERSION_NAME)
                        .put("currentCode", BuildConfig.VERSION_CODE);
                // A manifest without "code" yields 0, so "available" is false.
                if (m == null) out.put("error", "net");
                else out.put("available", m.optLong("code") > BuildConfig.VERSION_CODE)
                        .put("code", m.optLong("code"))
                        .put("name", m.optString("name"))
                        .put("size", m.optLong("size"));
                js.call("__kbUpd", out.toString());
            } catch (Throwable ignore) {
            }
        }).start();
    }

    /** Callback into the page: function name and JSON argument. */
    interface Js { void call(String fn, String json); }
}
