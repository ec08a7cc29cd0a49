package ru.elvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, documents and namespaces through the page's bridge; helpers for the other tests. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Store keeps its helpers and the active namespace in statics, which outlive a test. */
    static void resetStore() throws Exception {
        Field insts = Store.class.getDeclaredField("INSTS"), ns = Store.class.getDeclaredField("activeNs");
        insts.setAccessible(true);
        ns.setAccessible(true);
        ((Map<?, ?>) insts.get(null)).clear();
        ns.set(null, null);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface(MainActivity.BRIDGE);
    }

    /** Waits for the page to be handed fn(...) and returns its argument. */
    static String awaitPage(MainActivity a, String fn) throws Exception {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web(a)).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(fn + "(")) return js.substring(fn.length() + 1, js.length() - 1);
        }
        throw new AssertionError("no " + fn);
    }

    @Before public void setUp() throws Exception { resetStore(); }

    @Test public void startLoadsThePageOffersTheBridgeAndBacksUp() throws Exception {
        Store.get(RuntimeEnvironment.getApplication()).put("menu", "1", "{}");
        MainActivity a = start();
        assertEquals("file:///android_asset/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertEquals(1, bridge(a).count());
        for (int i = 0; i < 200 && Backup.latestInternal(a) == null; i++) Thread.sleep(50);
        assertTrue(Backup.latestInternal(a).getName().startsWith("elvador-"));
    }

    @Test public void documentsGoInAndComeBack() throws Exception {
        MainActivity.Bridge b = bridge(start());
        assertTrue(b.put("menu", "1", "{\"name\":\"Латте\"}"));
        assertTrue(b.put("menu", "2", "{\"name\":\"Чай\"}"));
        assertEquals("{\"name\":\"Латте\"}", b.get("menu", "1"));
        assertEquals("Чай", new JSONObject(b.loadAll()).getJSONObject("menu").getJSONObject("2").getString("name"));
        assertEquals(2, b.count());
        assertTrue(b.del("menu", "1"));
        assertNull(b.get("menu", "1"));
        assertEquals(1, b.count());
    }

    @Test public void namespacesSwitchPeekAndDrop() throws Exception {
        MainActivity.Bridge b = bridge(start());
        assertEquals("", b.activeNs());
        b.put("staff", "s1", "{\"n\":\"Анна\"}");
        assertTrue(b.setNs("shop1"));
        assertEquals("shop1", b.activeNs());
        assertEquals(0, b.count());
        b.put("_sync", "state", "{\"token\":\"t\"}");
        b.put("menu", "1", "{}");
        assertEquals("Анна", new JSONObject(b.peek("")).getJSONObject("staff").getJSONObject("s1").getString("n"));
        assertTrue(b.setNs(""));
        JSONObject shop = new JSONObject(b.peek("shop1"));
        assertEquals("t", shop.getJSONObject("_sync").getJSONObject("state").getString("token"));
        assertFalse(shop.has("menu"));
        assertEquals("{}", b.peek("shop2"));
        assertFalse(b.dropNs(""));
        assertFalse(b.dropNs("Shop/1"));
        assertTrue(b.dropNs("shop1"));
        assertEquals("{}", b.peek("shop1"));
    }
}
