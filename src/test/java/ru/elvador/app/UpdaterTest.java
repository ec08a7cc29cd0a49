package ru.elvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check through the bridge, against a static file server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @After public void tearDown() { System.clearProperty(Updater.SRV_PROPERTY); }

    private static JSONObject check() throws Exception {
        MainActivity a = AppTest.start();
        AppTest.bridge(a).checkUpdate();
        return new JSONObject(AppTest.awaitPage(a, "__kbUpd"));
    }

    @Test public void aHigherCodeIsAvailable() throws Exception {
        Path root = Files.createTempDirectory("upd");
        Files.createDirectories(root.resolve("apk"));
        Files.writeString(root.resolve("apk/version.json"), "{\"code\":941700,\"name\":\"1.0.105\",\"size\":123456}");
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            Path f = root.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        srv.start();
        try {
            System.setProperty(Updater.SRV_PROPERTY, "http://127.0.0.1:" + srv.getAddress().getPort());
            JSONObject r = check();
            assertTrue(r.getBoolean("available"));
            assertEquals(941700, r.getLong("code"));
            assertEquals("1.0.105", r.getString("name"));
            assertEquals(123456, r.getLong("size"));
            assertEquals(941634, r.getLong("currentCode"));
        } finally {
            srv.stop(0);
        }
    }

    @Test public void noServerGivesNet() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty(Updater.SRV_PROPERTY, "http://127.0.0.1:" + port);
        assertEquals("net", check().getString("error"));
    }
}
