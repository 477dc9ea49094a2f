/*
 * Stores usage records in one SQLite file, usagestats.db, at schema version 5. It holds a package
 * list, sessions, operations, operation properties and a single-row sync table. The helper is a
 * process-wide singleton. onCreate builds the current schema directly. onUpgrade instead replays
 * the per-version steps in order from the stored version. Two triggers chain deletes from a
 * session down to its operations and their properties, which clearData relies on to empty the
 * record tables in one transaction.
 */
package com.android.providers.usagestats;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UsagestatsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared by every caller of getInstance and created lazily under the class lock, so all of
     * them share one open database.
     */
    private static UsagestatsDatabaseHelper sInstance = null;
    private final Context mContext;

    private UsagestatsDatabaseHelper(Context context) {
        // The literal 5 is the schema version. Raising it needs a matching step in onUpgrade, or
        // the final version check there throws.
        super(context, "usagestats.db", null, 5);
        this.mContext = context;
    }

    private void createCommonTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE package_list_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT NOT NULL UNIQUE,need_record INTEGER DEFAULT 0 );");
        db.execSQL("CREATE TABLE session_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,session_uuid TEXT,session_description TEXT,package_name INTEGER );");
        db.execSQL("CREATE TABLE operation_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,level INTEGER DEFAULT 3,package_name INTEGER DEFAULT 0,session_id INTEGER,operation TEXT,insert_time INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE property_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,operation_id INTEGER ,property_description TEXT,property_values TEXT);");
        // sync_info has no key and is meant to hold a single row; the insert below seeds it with
        // last_report_time 0.
        db.execSQL("CREATE TABLE sync_info ( package_list_ver TEXT,max_record_line_number INTEGER ,last_report_time INTEGER,last_report_result TEXT);");
        ContentValues values = new ContentValues();
        // A last_report_time of 0 is what the provider reads as "no report yet", so it never
        // triggers the 30-day cleanup on its own.
        values.put("last_report_time", 0L);
        db.insert("sync_info", "last_report_time", values);
    }

    private void createCommonTriggers(SQLiteDatabase db) {
        // Deleting a session deletes its operations first. Each of those deletes then fires
        // operation_delete, which removes that operation's properties, so one session delete
        // clears all three levels.
        db.execSQL("CREATE TRIGGER session_delete Before DELETE ON session_info BEGIN DELETE FROM operation_info WHERE session_id =OLD._id ; END ");
        db.execSQL("CREATE TRIGGER operation_delete Before DELETE ON operation_info BEGIN DELETE FROM property_info WHERE operation_id =OLD._id ; END ");
    }

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    static UsagestatsDatabaseHelper getInstance(Context context) {
        synchronized (UsagestatsDatabaseHelper.class) {
            if (sInstance == null) {
                sInstance = new UsagestatsDatabaseHelper(context);
            }
            return sInstance;
        }
    }

    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE session_info ADD COLUMN package_name INTEGER ");
    }

    private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
        // The triggers are dropped before being recreated, so this step still succeeds when
        // triggers with these names already exist.
        db.execSQL("DROP TRIGGER IF EXISTS session_delete;");
        db.execSQL("DROP TRIGGER IF EXISTS operation_delete;");
        db.execSQL("CREATE TRIGGER session_delete Before DELETE ON session_info BEGIN DELETE FROM operation_info WHERE session_id =OLD._id ; END ");
        db.execSQL("CREATE TRIGGER operation_delete Before DELETE ON operation_info BEGIN DELETE FROM property_info WHERE operation_id =OLD._id ; END ");
    }

    private void upgradeDatabaseToVersion4(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("last_report_time", 0L);
        // Adds a sync_info row with last_report_time 0; the provider only ever reads the first row
        // of this table.
        db.insert("sync_info", "last_report_time", values);
    }

    private void upgradeDatabaseToVersion5(SQLiteDatabase db) {
        // Dropping the table discards every stored package entry along with any old column layout.
        db.execSQL("DROP TABLE IF EXISTS package_list_info");
        db.execSQL("CREATE TABLE package_list_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT NOT NULL UNIQUE,need_record INTEGER DEFAULT 0 );");
    }

    /**
     * Deletes rows from the three record tables but leaves package_list_info and sync_info as they
     * are. Because all three deletes run in one transaction, either all of them take effect or
     * none do.
     */
    public void clearData(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM property_info");
            db.execSQL("DELETE FROM operation_info");
            db.execSQL("DELETE FROM session_info");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void onCreate(SQLiteDatabase db) {
        Log.i("UsagestatsDatabaseHelper", "onCreate()...");
        createCommonTables(db);
        createCommonTriggers(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("UsagestatsDatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
        // Each step raises oldVersion so the next check can match. For example, with oldVersion 3
        // and newVersion 5, the version-4 step runs, then the version-5 step, and oldVersion ends
        // at 5.
        if (oldVersion == 1) {
            upgradeDatabaseToVersion2(db);
            oldVersion++;
        }
        if (oldVersion == 2) {
            upgradeDatabaseToVersion3(db);
            oldVersion++;
        }
        if (oldVersion == 3) {
            upgradeDatabaseToVersion4(db);
            oldVersion++;
        }
        if (oldVersion == 4) {
            upgradeDatabaseToVersion5(db);
            oldVersion++;
        }
        // Reached with a mismatch when the stored version has no upgrade path here, such as 0, or
        // when the target is not 5. In that case the upgrade is refused with an exception.
        if (oldVersion == newVersion) {
            return;
        }
        Log.e("UsagestatsDatabaseHelper", "error upgrading the database to version  " + newVersion);
        throw new IllegalStateException("error upgrading the database to version " + newVersion);
    }
}
