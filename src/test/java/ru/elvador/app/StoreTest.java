package ru.elvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Store rules that documents, namespaces and restore rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { AppTest.resetStore(); }

    @Test public void restoreReplacesDataButKeepsSyncAndProtectedSettings() throws Exception {
        Store s = Store.get(c);
        s.put("_sync", "state", "{\"token\":\"t\"}");
        for (String id : new String[]{"license", "clock", "clock_native", "backup_key"})
            s.put("settings", id, "{\"v\":\"local\"}");
        s.put("settings", "theme", "{\"v\":\"local\"}");
        s.put("menu", "1", "{}");
        assertTrue(s.restore(new JSONObject("{\"_sync\":{\"state\":{\"token\":\"old\"}},"
                + "\"settings\":{\"license\":{\"v\":\"backup\"},\"theme\":{\"v\":\"backup\"}},"
                + "\"menu\":{\"2\":{},\"3\":\"not an object\"}}")));
        assertEquals("{\"token\":\"t\"}", s.getDoc("_sync", "state"));
        assertNotNull(s.getDoc("_sync", "restored"));
        for (String id : new String[]{"license", "clock", "clock_native", "backup_key"})
            assertEquals("{\"v\":\"local\"}", s.getDoc("settings", id));
        assertEquals("{\"v\":\"backup\"}", s.getDoc("settings", "theme"));
        assertNull(s.getDoc("menu", "1"));
        assertNotNull(s.getDoc("menu", "2"));
        assertNull(s.getDoc("menu", "3"));
    }

    @Test public void failedRestoreLeavesEverything() throws Exception {
        Store s = Store.get(c);
        s.put("menu", "1", "{}");
        JSONObject broken = new JSONObject("{\"a\":{\"x\":{}},\"b\":{}}") {
            @Override public JSONObject optJSONObject(String name) {
                if ("b".equals(name)) throw new IllegalStateException();
                return super.optJSONObject(name);
            }
        };
        assertFalse(s.restore(broken));
        assertEquals("{\"menu\":{\"1\":{}}}", s.loadAll());
    }

    @Test public void invalidNamespaceIsRefused() {
        assertFalse(Store.setNs(c, "../a"));
        assertFalse(Store.setNs(c, "abcdefghijklmnopqrstuvwxy"));
        assertEquals("", Store.activeNs(c));
        assertEquals("{}", Store.peek(c, "A"));
    }

    @Test public void droppingTheBaseKeepsClockNative() {
        Store.base(c).put("settings", "clock_native", "{}");
        Store.base(c).put("settings", "clock", "{}");
        Store.setNs(c, "shop1");
        assertTrue(Store.dropNs(c, ""));
        assertEquals(1, Store.base(c).count());
        assertNotNull(Store.base(c).getDoc("settings", "clock_native"));
    }
}
