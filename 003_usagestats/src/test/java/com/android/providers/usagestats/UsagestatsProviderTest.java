package com.android.providers.usagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.HandlerThread;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsagestatsProviderTest {
    /**
     * Queries go through the resolver, which finds the provider by the mzusagestats authority.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://mzusagestats/" + path);
    }

    /**
     * Keys sit at even indices and values at odd ones, so ("a","1","b","2") gives {a=1, b=2}. An
     * odd-length argument list throws on keysAndValues[i + 1], and every value is stored as a
     * string.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * The id comes from the last path segment of the returned URI, so this helper suits only
     * inserts expected to succeed. Rejected inserts are checked by calling resolver.insert
     * directly.
     */
    private long insert(String path, String... keysAndValues) {
        return ContentUris.parseId(resolver.insert(uri(path), values(keysAndValues)));
    }

    /**
     * Selects by _id, asserts that a row exists and leaves the cursor on it. The projection order
     * fixes the column indices that callers read, such as getString(0).
     */
    private Cursor row(String path, long id, String... projection) {
        Cursor cursor = resolver.query(uri(path), projection, "_id=?", new String[]{"" + id}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    /**
     * A null selection counts every row in the table, and try-with-resources closes the cursor
     * once the count is read.
     */
    private int count(String path, String selection, String... selectionArgs) {
        try (Cursor cursor = resolver.query(uri(path), null, selection, selectionArgs, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void newSessionStartsSessionWithDescriptionAndPackage() {
        // The newsession query builds the session from URI parameters and returns a cursor whose
        // first column is the new session id. package_name=7 is read back as the integer 7.
        Cursor cursor = resolver.query(uri("newsession?sessionDesc=login&package_name=7"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        Cursor session = row("session", cursor.getLong(0), "session_description", "package_name");
        assertEquals("login", session.getString(0));
        assertEquals(7, session.getInt(1));

        // Without a package_name parameter, the query returns null and no session cursor.
        assertNull(resolver.query(uri("newsession?sessionDesc=login"), null, null, null, null));
    }

    @Test
    public void insertRecordsRowsAndNotifiesObservers() {
        boolean[] changed = {false};
        // Watches the operation URI and its descendants. Under Robolectric the notification
        // arrives during the insert, so the flag can be checked right after it.
        resolver.registerContentObserver(uri("operation"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        long session = insert("session", "session_description", "record");
        assertTrue(insert("packageinfo", "package_name", "com.example.record", "need_record", "1") > 0);
        long operation = insert("operation", "session_id", "" + session, "package_name", "3", "operation", "open");
        assertTrue(changed[0]);
        assertTrue(insert("property", "operation_id", "" + operation, "property_description", "k", "property_values", "v") > 0);

        // An operation without a session_id gets a session created for it with the same
        // package_name (5), and it receives a positive insert_time.
        long orphan = insert("operation", "package_name", "5", "operation", "open");
        Cursor cursor = row("operation", orphan, "session_id", "insert_time");
        assertEquals(5, row("session", cursor.getLong(0), "package_name").getInt(0));
        assertTrue(cursor.getLong(1) > 0);

        // An unknown session id (999999) makes the insert return null, and the sync URI rejects
        // inserts the same way.
        assertNull(resolver.insert(uri("operation"), values("session_id", "999999", "package_name", "3")));
        assertNull(resolver.insert(uri("sync"), values("last_report_time", "1")));
    }

    @Test
    public void queryReturnsSelectedRowsInOrder() {
        insert("property", "operation_id", "424242", "property_values", "a");
        long b = insert("property", "operation_id", "424242", "property_values", "b");
        // The one-column projection and the DESC order put "b" ahead of "a" among the two rows
        // tagged 424242.
        Cursor cursor = resolver.query(uri("property"), new String[]{"property_values"}, "operation_id=?", new String[]{"424242"}, "property_values DESC");
        assertEquals(2, cursor.getCount());
        assertEquals(1, cursor.getColumnCount());
        cursor.moveToFirst();
        assertEquals("b", cursor.getString(0));

        // Querying a single property by id path is not served and returns null.
        assertNull(resolver.query(uri("property/" + b), null, null, null, null));
    }

    @Test
    public void updateChangesRowsByTableIdAndSync() {
        long session = insert("session", "session_description", "before");
        // Updates by table plus selection, by id path, and on sync without a selection each report
        // one changed row.
        assertEquals(1, resolver.update(uri("session"), values("session_description", "table"), "_id=?", new String[]{"" + session}));
        assertEquals("table", row("session", session, "session_description").getString(0));
        assertEquals(1, resolver.update(uri("session/" + session), values("session_description", "id"), null, null));
        assertEquals("id", row("session", session, "session_description").getString(0));
        assertEquals(1, resolver.update(uri("sync"), values("last_report_result", "ok"), null, null));
        assertEquals(1, count("sync", "last_report_result=?", "ok"));

        // An update on property/<id> is rejected with UnsupportedOperationException instead of
        // returning 0.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(uri("property/1"), values("property_values", "x"), null, null));
    }

    @Test
    public void whitelistInsertsThenSetsRequestedRecording() {
        // Trace of the whitelist calls: the first call inserts the package with need_record 0 and
        // reports 1; setting 1 and then 0 each report 1; repeating 0 changes nothing and reports
        // 0.
        assertEquals(1, resolver.update(uri("whitelist"), values("package_name", "com.example.notes", "need_record", "0"), null, null));
        assertEquals(1, count("packageinfo", "package_name=? AND need_record=0", "com.example.notes"));
        assertEquals(1, resolver.update(uri("whitelist"), values("package_name", "com.example.notes", "need_record", "1"), null, null));
        assertEquals(1, count("packageinfo", "package_name=? AND need_record=1", "com.example.notes"));
        assertEquals(1, resolver.update(uri("whitelist"), values("package_name", "com.example.notes", "need_record", "0"), null, null));
        assertEquals(1, count("packageinfo", "package_name=? AND need_record=0", "com.example.notes"));
        assertEquals(0, resolver.update(uri("whitelist"), values("package_name", "com.example.notes", "need_record", "0"), null, null));
    }

    @Test
    public void deleteSessionRemovesItsOperationsAndProperties() {
        long session = insert("session", "session_description", "gone");
        long operation = insert("operation", "session_id", "" + session, "package_name", "1", "operation", "open");
        insert("property", "operation_id", "" + operation, "property_values", "v");

        // Deleting a session by id also removes its operations and their properties.
        assertEquals(1, resolver.delete(uri("session/" + session), null, null));
        assertEquals(0, count("operation", "session_id=?", "" + session));
        assertEquals(0, count("property", "operation_id=?", "" + operation));

        // Deleting from sync is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri("sync"), null, null));
    }

    @Test
    public void applyBatchInsertsSessionAndItsOperation() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(uri("session")).withValue("session_description", "batch").build());
        operations.add(ContentProviderOperation.newInsert(uri("operation")).withValue("package_name", 2)
                .withValue("operation", "open").withValueBackReference("session_id", 0).build());
        ContentProviderResult[] results = resolver.applyBatch("mzusagestats", operations);

        long session = ContentUris.parseId(results[0].uri);
        assertEquals(session, row("operation", ContentUris.parseId(results[1].uri), "session_id").getLong(0));
    }

    @Test
    public void newSessionCleansDataAfterThirtyDaysWithoutSync() throws Exception {
        long operation = insert("operation", "package_name", "1", "operation", "old");
        insert("property", "operation_id", "" + operation, "property_values", "old");
        // 31L forces long arithmetic: 31 × 86,400,000 = 2,678,400,000 ms, which is above
        // Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
        long lastReport = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        resolver.update(uri("sync"), values("last_report_time", "" + lastReport), null, null);
        try {
            resolver.query(uri("newsession?sessionDesc=clean&package_name=1"), null, null, null, null);
            // The cleanup is posted to the provider's mBackgroundThread. Reflection fetches that
            // HandlerThread, and idle() runs its queued work so the deletions finish before the
            // assertions.
            Field thread = UsagestatsProvider.class.getDeclaredField("mBackgroundThread");
            thread.setAccessible(true);
            Object provider = resolver.acquireContentProviderClient("mzusagestats").getLocalContentProvider();
            shadowOf(((HandlerThread) thread.get(provider)).getLooper()).idle();

            // Zero rows in every table, after a newsession call was just made, show that the
            // posted cleanup removed all session, operation and property rows.
            assertEquals(0, count("session", null));
            assertEquals(0, count("operation", null));
            assertEquals(0, count("property", null));
        } finally {
            // Runs whether or not the assertions pass, putting last_report_time back to 0.
            resolver.update(uri("sync"), values("last_report_time", "0"), null, null);
        }
    }

    @Test
    public void helperUpgradesVersionOneDatabase() {
        // The helper is obtained through getInstance. It is closed before its file is deleted and
        // replaced with a version-1 schema at the same path.
        UsagestatsDatabaseHelper helper = UsagestatsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        String path = helper.getWritableDatabase().getPath();
        helper.close();
        SQLiteDatabase.deleteDatabase(new File(path));
        // The version-1 session_info table has no package_name column, and no packageinfo table
        // exists yet.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE session_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,session_uuid TEXT,session_description TEXT );");
        old.execSQL("CREATE TABLE operation_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,level INTEGER DEFAULT 3,package_name INTEGER DEFAULT 0,session_id INTEGER,operation TEXT,insert_time INTEGER DEFAULT 0);");
        old.execSQL("CREATE TABLE property_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,operation_id INTEGER ,property_description TEXT,property_values TEXT);");
        old.execSQL("CREATE TABLE sync_info ( package_list_ver TEXT,max_record_line_number INTEGER ,last_report_time INTEGER,last_report_result TEXT);");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = helper.getWritableDatabase();
        // Reopening through the helper upgrades the file from version 1 to 5. The later insert
        // with package_name and the empty packageinfo count confirm the added schema.
        assertEquals(5, db.getVersion());
        long session = db.insert("session_info", null, values("package_name", "9"));
        long operation = db.insert("operation_info", null, values("session_id", "" + session));
        db.insert("property_info", null, values("operation_id", "" + operation));
        // After the upgrade, deleting a session still removes its operation and property rows, and
        // sync holds exactly one row.
        db.delete("session_info", "_id=?", new String[]{"" + session});
        assertEquals(0, count("operation", null));
        assertEquals(0, count("property", null));
        assertEquals(1, count("sync", null));
        assertEquals(0, count("packageinfo", null));
    }
}
