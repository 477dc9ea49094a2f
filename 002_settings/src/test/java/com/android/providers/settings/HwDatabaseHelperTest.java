/*
 * Verifies that loading secure defaults through HwDatabaseHelper writes exactly one row,
 * amap_control_key with value "1", into an in-memory secure table shaped like the settings
 * database.
 */
package com.android.providers.settings;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HwDatabaseHelperTest {
    @Test
    public void loadSecureSettingsInsertsAmapControlKey() {
        // create(null) opens a database with no backing file, so the table starts empty and the
        // row count reflects only what loadSecureSettings inserted.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE secure (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT);");
        // The statement's OR IGNORE clause overrides the table's ON CONFLICT REPLACE, so a name
        // bound twice keeps its first value instead of being replaced.
        SQLiteStatement stmt = db.compileStatement("INSERT OR IGNORE INTO secure(name,value) VALUES(?,?);");

        HwDatabaseHelper.loadSecureSettings(RuntimeEnvironment.getApplication(), stmt, 1);

        assertEquals(1, DatabaseUtils.queryNumEntries(db, "secure"));
        assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT value FROM secure WHERE name = ?", new String[]{"amap_control_key"}));
    }
}
