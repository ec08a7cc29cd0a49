package ru.elvador.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/** SQLite-backed document store: one `docs` table keyed by (col, id) holding JSON.
 *  WAL is enabled and every write is durable (synchronous=FULL).
 *
 *  Instances are keyed by namespace: "" = the base database, otherwise a
 *  department-private database. */
public class Store extends SQLiteOpenHelper {

    /**
     * One open helper per namespace for the process lifetime. Only dropNs removes an entry.
     */
    private static final HashMap<String, Store> INSTS = new HashMap<>();
    /**
     * null until first read from prefs.
     */
    private static String activeNs;

    /** Namespace grammar — the only thing that ever turns into path material: either
     *  empty (base DB) or 1-24 chars of [a-z0-9]. */
    static boolean validNs(String ns) {
        // The pattern allows no dots, slashes or upper case, so a namespace cannot leave the
        // databases directory or name another file.
        return ns != null && (ns.isEmpty() || ns.matches("[a-z0-9]{1,24}"));
    }

    /** "" → the base `elvador.db`; otherwise a namespace-private `elvador_<ns>.db`. */
    private static String dbName(String ns) {
        // For example, "shop1" gives "elvador_shop1.db".
        return ns.isEmpty() ? "elvador.db" : "elvador_" + ns + ".db";
    }

    /**
     * This method does not validate; callers pass only namespaces that passed validNs.
     */
    static synchronized Store forNs(Context c, String ns) {
        Store s = INSTS.get(ns);
        if (s == null) {
            // The application context is used so the cached helper holds no Activity.
            s = new Store(c.getApplicationContext(), ns);
            INSTS.put(ns, s);
        }
        return s;
    }

    /** The store of the active namespace. */
    public static synchronized Store get(Context c) {
        return forNs(c, activeNs(c));
    }

    /** The base ("") store. */
    public static synchronized Store base(Context c) {
        return forNs(c, "");
    }

    /** Active namespace, read once from prefs; an invalid stored value falls back to "". */
    public static synchronized String activeNs(Context c) {
        if (activeNs == null) {
            String ns = c.getApplicationContext().getSharedPreferences("kb_store", Context.MODE_PRIVATE)
                    .getString("ns", "");
            activeNs = validNs(ns) ? ns : "";
        }
        return activeNs;
    }

    public static synchronized boolean setNs(Context c, String ns) {
        if (!validNs(ns)) return false;
        // The in-memory value switches before the commit, so get() follows the new namespace in
        // this process even when commit returns false. Already open stores stay cached.
        activeNs = ns;
        return c.getApplicationContext().getSharedPreferences("kb_store", Context.MODE_PRIVATE).edit()
                .putString("ns", ns).commit();
    }

    /** Staff and sync docs of a namespace without creating its database file. */
    public static synchronized String peek(Context c, String ns) {
        if (!validNs(ns)) return "{}";
        // The file check comes first because opening through the helper would create an empty
        // database. The base store is always opened.
        if (!ns.isEmpty() && !c.getApplicationContext().getDatabasePath(dbName(ns)).exists()) return "{}";
        return forNs(c, ns).loadCols("'staff','_sync'");
    }

    /** Drops a non-active namespace; the base one is emptied except its clock_native doc. */
    public static synchronized boolean dropNs(Context c, String ns) {
        // The active namespace is refused, so get() never returns a closed or deleted store.
        if (!validNs(ns) || ns.equals(activeNs(c))) return false;
        try {
            if (ns.isEmpty()) {
                // The base file is never deleted; only its rows go, and the clock_native settings
                // doc survives.
                forNs(c, "").getWritableDatabase()
                        .execSQL("DELETE FROM docs WHERE NOT (col='settings' AND id='clock_native')");
                return true;
            }
            // The helper is closed and uncached before the file is deleted. A later forNs then
            // builds a fresh one instead of reusing a closed helper.
            Store s = INSTS.remove(ns);
            if (s != null) s.close();
            return c.getApplicationContext().deleteDatabase(dbName(ns));
        } catch (Throwable e) { return false; }
    }

    private final String ns;

    // Sync meta collection; restore never overwrites it.
    static final String SYNC = "_sync";

    /**
     * onConfigure runs on every open, before onCreate, so each connection writes durably.
     */
    @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous = FULL"); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS docs (col TEXT NOT NULL, id TEXT NOT NULL,"
                + " json TEXT NOT NULL, ts INTEGER NOT NULL, PRIMARY KEY(col, id))");
    }
    /**
     * The schema is version 1. An upgrade only re-runs the idempotent CREATE.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { onCreate(db); }
    /**
     * Left empty so that opening with a lower version does not throw, which is the default
     * behaviour of SQLiteOpenHelper.
     */
    @Override public void onDowngrade(SQLiteDatabase db, int o, int n) { }

    private Store(Context c, String ns) {
        super(c, dbName(ns), null, 1);
        this.ns = ns;
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Insert-or-replace one document. False on a failed write.
     */
    public synchronized boolean put(String col, String id, String json) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("col", col);
            cv.put("id", id);
            cv.put("json", json);
            // ts is the local write time in epoch ms, never taken from the document.
            cv.put("ts", System.currentTimeMillis());
            // insertWithOnConflict returns -1 on error, which becomes false here.
            return getWritableDatabase().insertWithOnConflict("docs", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Throwable e) { return false; }
    }

    /** Delete one document by (col, id). False on a failed delete. */
    public synchronized boolean del(String col, String id) {
        try {
            // Deleting a key that is not present still reports true.
            getWritableDatabase().delete("docs", "col=? AND id=?", new String[]{col, id});
            return true;
        } catch (Throwable e) { return false; }
    }

    /** One document by key; null when missing or on error. */
    public synchronized String getDoc(String col, String id) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT json FROM docs WHERE col=? AND id=?", new String[]{col, id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Throwable e) { return null; }
    }

    /** All docs as {col:{id:docObj}}, including `_sync`; null on a failed read. */
    public synchronized String loadAll() {
        return loadAll(true);
    }

    /** All docs as {col:{id:docObj}}; `withSync` decides whether "_sync" is included. Null on a
     *  failed read. */
    public synchronized String loadAll(boolean withSync) {
        return dump(withSync
                ? "SELECT col, id, json FROM docs ORDER BY col"
                : "SELECT col, id, json FROM docs WHERE col<>'_sync' ORDER BY col");
    }

    /** Only the given collections; `cols` is a SQL list of quoted names. */
    synchronized String loadCols(String cols) {
        // cols is pasted into the SQL text, so only fixed literal lists such as "'staff','_sync'"
        // may be passed.
        return dump("SELECT col, id, json FROM docs WHERE col IN (" + cols + ") ORDER BY col");
    }

    /** Dump the rows a query returns as {col:{id:doc}}; rows must come ordered by col. */
    private String dump(String sql) {
        // Rows (a,1),(a,2),(b,3) give {"a":{"1":..,"2":..},"b":{"3":..}}. Stored json is appended
        // unparsed, so it must already be valid JSON. No rows gives "{}"; a failed read, such as a
        // document larger than the cursor window, gives null rather than a partial dump.
        StringBuilder sb = new StringBuilder(1 << 16);
        sb.append('{');
        String curCol = null;
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            boolean first = true;
            while (c.moveToNext()) {
                String col = c.getString(0), id = c.getString(1), json = c.getString(2);
                // Grouping relies on ORDER BY col; unordered rows would emit the same key twice.
                if (!col.equals(curCol)) {
                    if (curCol != null) sb.append("},");
                    sb.append(JSONObject.quote(col)).append(":{");
                    curCol = col; first = true;
                }
                if (!first) sb.append(',');
                sb.append(JSONObject.quote(id)).append(':').append(json);
                first = false;
            }
        } catch (Throwable e) { return null; }
        if (curCol != null) sb.append('}');
        sb.append('}');
        return sb.toString();
    }

    /** Total persisted docs. */
    public synchronized int count() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM docs", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable e) { return 0; }
    }

    /** Device-bound settings docs that a restore neither wipes nor overwrites. */
    static boolean isProtected(String col, String id) {
        // This list must stay equal to the id list in restore's DELETE.
        return "settings".equals(col) && ("license".equals(id) || "clock".equals(id)
                || "clock_native".equals(id) || "backup_key".equals(id));
    }

    /**
     * Replace the whole document set with {col:{id:docObj}} from root. The '_sync'
     * collection and the protected settings docs keep their current local values.
     * One transaction: a failure leaves the old database untouched and returns false.
     * When a sync state exists, a restored marker is written into '_sync'.
     */
    public synchronized boolean restore(JSONObject root) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // This wipes everything except _sync and the four protected settings ids that
            // isProtected names.
            db.execSQL("DELETE FROM docs WHERE col<>'_sync'"
                    + " AND NOT (col='settings' AND id IN ('license','clock','clock_native','backup_key'))");
            for (Iterator<String> k = root.keys(); k.hasNext();) {
                String col = k.next();
                // A _sync collection in the backup is ignored, so local sync meta always wins.
                if (SYNC.equals(col)) continue;
                JSONObject docs = root.optJSONObject(col);
                if (docs == null) continue;
                for (Iterator<String> it = docs.keys(); it.hasNext();) {
                    String id = it.next();
                    // never overwrite an install-bound protective setting from backup data
                    if (isProtected(col, id)) continue;
                    Object dv = docs.opt(id);
                    // Only object documents are restored; arrays, strings and nulls are dropped.
                    if (!(dv instanceof JSONObject)) continue;
                    ContentValues cv = new ContentValues();
                    cv.put("col", col);
                    cv.put("id", id);
                    cv.put("json", dv.toString());
                    cv.put("ts", System.currentTimeMillis());
                    db.insertWithOnConflict("docs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // The restored marker is written only when a sync state already exists.
            try (Cursor c = db.rawQuery("SELECT 1 FROM docs WHERE col='_sync' AND id='state'", null)) {
                if (c.moveToFirst()) {
                    ContentValues restored = new ContentValues();
                    restored.put("col", SYNC);
                    restored.put("id", "restored");
                    restored.put("json", "{\"id\":\"restored\",\"t\":" + System.currentTimeMillis() + "}");
                    restored.put("ts", System.currentTimeMillis());
                    db.insertWithOnConflict("docs", null, restored, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back the DELETE and all
            // inserts.
            db.endTransaction();
        }
    }
}
