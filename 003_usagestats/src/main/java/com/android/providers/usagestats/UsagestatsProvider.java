/*
 * Exposes the usage-record tables through content URIs, mapping each matched path code to a table.
 * Item paths ending in a number restrict the operation to that _id. A "newsession" query inserts a
 * session and returns a cursor over its new _id. Operation inserts create or verify the owning
 * session and stamp an insert time. A "whitelist" update upserts a package's need_record flag.
 * Each newsession query also queues a cleanup check on a background thread. That check runs at
 * most once a day and empties the record tables when there are too many operations or the last
 * report is more than 30 days old.
 */
package com.android.providers.usagestats;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UsagestatsProvider extends ContentProvider {
    /**
     * Read once when the class loads, so changing the log level later has no effect until the
     * process restarts.
     */
    public static final boolean VERBOSE_LOGGING = Log.isLoggable("Usagestatsprovider", Log.VERBOSE);
    private static final UriMatcher sURLMatcher;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Time in milliseconds of the last cleanup check. It is only read and written from the
     * background thread, and it starts at 0, so the first check always passes the once-a-day
     * limit.
     */
    private long mLastDetectTime = 0;
    private SQLiteOpenHelper mOpenHelper;

    static {
        // Codes 2, 4, 6 and 8 address whole tables and 3, 5, 7 and 9 address one row by _id. 10 is
        // the sync table, 11 creates a session and 12 updates the package list. The table-less
        // path (0) and the bare id path (1) are matched but not handled by any method.
        sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURLMatcher.addURI("mzusagestats", null, 0);
        sURLMatcher.addURI("mzusagestats", "#", 1);
        sURLMatcher.addURI("mzusagestats", "newsession", 11);
        sURLMatcher.addURI("mzusagestats", "session", 2);
        sURLMatcher.addURI("mzusagestats", "session/#", 3);
        sURLMatcher.addURI("mzusagestats", "packageinfo", 4);
        sURLMatcher.addURI("mzusagestats", "packageinfo/#", 5);
        sURLMatcher.addURI("mzusagestats", "operation", 6);
        sURLMatcher.addURI("mzusagestats", "operation/#", 7);
        sURLMatcher.addURI("mzusagestats", "property", 8);
        sURLMatcher.addURI("mzusagestats", "property/#", 9);
        sURLMatcher.addURI("mzusagestats", "sync", 10);
        sURLMatcher.addURI("mzusagestats", "whitelist", 12);
    }

    /**
     * Gives each session a random UUID and returns the new row id, or -1 if the insert fails.
     */
    private long createNewSession(String sessionDesc, long packageName) {
        ContentValues value = new ContentValues(3);
        value.put("session_uuid", UUID.randomUUID().toString());
        value.put("session_description", sessionDesc);
        value.put("package_name", packageName);
        return this.mOpenHelper.getWritableDatabase().insert("session_info", null, value);
    }

    /**
     * Returns true only when the first sync_info row holds a non-zero last_report_time more than
     * 2,592,000,000 ms (30 days) in the past. For example, with last 1,000 and now 2,592,001,001,
     * the difference is 2,592,000,001, which is over the limit.
     */
    private boolean getIntervalSinceLastSync() {
        boolean overLimit = false;
        SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("sync_info");
        long now = 0;
        long lastReportTime = 0;
        boolean exceedRateLimit = false;
        Cursor lastReportTimeCursor = null;
        try {
            lastReportTimeCursor = qb.query(db, new String[]{"last_report_time"}, null, null, null, null, null);
            // An empty table, a NULL value or a value of 0 all leave the result false.
            if (lastReportTimeCursor != null && lastReportTimeCursor.getCount() >= 1 && lastReportTimeCursor.moveToFirst() && !lastReportTimeCursor.isNull(0)) {
                lastReportTime = lastReportTimeCursor.getLong(0);
                if (lastReportTime != 0) {
                    now = System.currentTimeMillis();
                    if (now - lastReportTime > 2592000000L) {
                        overLimit = true;
                    }
                    Log.i("Usagestatsprovider", overLimit + "   now    lastReportTime  DATA_CLEANUP_RATE_LIMIT =  : " + now + "   " + lastReportTime + "  " + 2592000000L);
                    if (now - lastReportTime > 2592000000L) {
                        exceedRateLimit = true;
                    } else {
                        exceedRateLimit = false;
                    }
                }
            }
        } finally {
            if (lastReportTimeCursor != null) {
                lastReportTimeCursor.close();
            }
        }
        return exceedRateLimit;
    }

    /**
     * The returned cursor has a single column, _id, holding the id of the session just inserted.
     */
    private Cursor getNewSession(String sessionDesc, long package_name) {
        long sessionID = createNewSession(sessionDesc, package_name);
        return this.mOpenHelper.getReadableDatabase().rawQuery("SELECT _id FROM session_info WHERE _id=?", new String[]{"" + sessionID});
    }

    private Long getOperationCount() {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(" SELECT COUNT(_id) from operation_info");
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * Starts a dedicated low-priority thread whose handler passes each message's what code to
     * performBackgroundTask, so cleanup runs one task at a time and never on the calling thread.
     */
    private boolean initialize() {
        this.mBackgroundThread = new HandlerThread("UsagestatsClean", Process.THREAD_PRIORITY_BACKGROUND);
        this.mBackgroundThread.start();
        this.mBackgroundHandler = new Handler(this.mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                UsagestatsProvider.this.performBackgroundTask(msg.what);
            }
        };
        return true;
    }

    /**
     * simpleQueryForLong throws SQLiteDoneException when the query yields no row, which is how a
     * missing session is reported as false.
     */
    private boolean isSessionExist(Long sessionID) {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(" SELECT _id  FROM session_info WHERE _id = " + sessionID);
        try {
            statement.simpleQueryForLong();
            return true;
        } catch (SQLiteDoneException e) {
            return false;
        } finally {
            statement.close();
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Upserts a package by name. It returns 1 when a row is inserted or when its need_record value
     * changes, and 0 when the stored value already matches. For example, if need_record is stored
     * as 1, calling with 1 returns 0 and calling with 0 updates the row and returns 1.
     */
    private int updateWhiteListItem(String packageName, int need_record) {
        SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
        Cursor checkcursor = null;
        int count = 0;
        try {
            checkcursor = db.rawQuery("SELECT _id,need_record FROM package_list_info WHERE package_name =?", new String[]{packageName});
            if (checkcursor == null || checkcursor.getCount() < 1) {
                ContentValues value = new ContentValues(2);
                value.put("package_name", packageName);
                value.put("need_record", need_record);
                db.insert("package_list_info", null, value);
                count = 1;
            } else {
                // Only the first matching row is looked at; package_name is UNIQUE, so at most one
                // row exists.
                if (checkcursor.moveToFirst() && checkcursor.getInt(1) != need_record) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("need_record", need_record);
                    db.update("package_list_info", cv, "_id = " + checkcursor.getInt(0), null);
                    count = 1;
                }
            }
            if (checkcursor != null) {
                checkcursor.close();
            }
            return count;
        } catch (Throwable th) {
            if (checkcursor != null) {
                checkcursor.close();
            }
            throw th;
        }
    }

    private void usagestatsClean() {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        ((UsagestatsDatabaseHelper) this.mOpenHelper).clearData(db);
    }

    /**
     * Runs every operation inside one transaction. If any operation throws, the transaction ends
     * without being marked successful, so all earlier operations in the batch are rolled back.
     */
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        int numOperations = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[numOperations];
        db.beginTransaction();
        try {
            for (int i = 0; i < numOperations; i++) {
                // Passes the results gathered so far so that an operation can refer back to ids
                // produced earlier in the same batch. The nested insert, update and delete calls
                // use the helper's same writable database, so they join this transaction.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } catch (Throwable th) {
            db.endTransaction();
            throw th;
        }
        db.endTransaction();
        return results;
    }

    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
        int match = sURLMatcher.match(url);
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        switch (match) {
            // For single-row paths the caller's where and whereArgs are replaced, so only the _id
            // from the second path segment decides which row is deleted.
            case 3:
                whereArgs = null;
                where = "( _id=" + url.getPathSegments().get(1) + " )";
                count = db.delete("session_info", where, null);
                break;
            case 2:
                count = db.delete("session_info", where, whereArgs);
                break;
            case 5:
                whereArgs = null;
                where = "( _id=" + url.getPathSegments().get(1) + " )";
                count = db.delete("package_list_info", where, null);
                break;
            case 4:
                count = db.delete("package_list_info", where, whereArgs);
                break;
            case 7:
                whereArgs = null;
                where = "( _id=" + url.getPathSegments().get(1) + " )";
                count = db.delete("operation_info", where, null);
                break;
            case 6:
                count = db.delete("operation_info", where, whereArgs);
                break;
            case 9:
                whereArgs = null;
                where = "( _id=" + url.getPathSegments().get(1) + " )";
                count = db.delete("property_info", where, null);
                break;
            case 8:
                count = db.delete("property_info", where, whereArgs);
                break;
            // Paths for sync, newsession and whitelist are rejected here as well as unmatched
            // ones, so the sync row cannot be deleted through this provider.
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        // Observers are notified only when at least one row was actually removed.
        if (count > 0) {
            notifyChange(url);
        }
        if (VERBOSE_LOGGING) {
            Log.v("Usagestatsprovider", "delete ,uri = " + url + ",where = " + where + ",whereArgs = " + Arrays.toString(whereArgs) + ",count = " + count);
        }
        return count;
    }

    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the four whole-table paths accept inserts; any other path is logged and answered with
     * null rather than an exception.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (VERBOSE_LOGGING) {
            Log.v("Usagestatsprovider", "insert uri is " + uri);
        }
        String table = null;
        int match = sURLMatcher.match(uri);
        if (match == 2) {
            table = "session_info";
        } else if (match == 4) {
            table = "package_list_info";
        } else if (match == 6) {
            table = "operation_info";
        } else if (match != 8) {
            Log.e("Usagestatsprovider", "Invalid request: " + uri);
            return null;
        } else {
            table = "property_info";
        }
        if (table.equals("operation_info")) {
            if (initialValues != null) {
                Long session_id = initialValues.getAsLong("session_id");
                // A missing or non-positive session_id makes a new session with an empty
                // description, owned by the row's package_name, and the operation is attached to
                // that session.
                if (session_id == null || session_id <= 0) {
                    initialValues.put("session_id", createNewSession("", initialValues.getAsLong("package_name")));
                } else if (!isSessionExist(session_id)) {
                    Log.e("Usagestatsprovider", " session id is wrong");
                    return null;
                }
                Long insertTime = initialValues.getAsLong("insert_time");
                // A missing insert_time, or one of 0, is replaced with the current time.
                if (insertTime == null || insertTime == 0) {
                    initialValues.put("insert_time", System.currentTimeMillis());
                }
            } else {
                Log.e("Usagestatsprovider", "initialValues is null : " + uri);
            }
        }
        long rowID = this.mOpenHelper.getWritableDatabase().insert(table, "", initialValues);
        if (rowID > 0) {
            notifyChange(uri);
        }
        // On success the new row id is appended to the request URI, so inserting into "operation"
        // yields "operation/<id>". A failed insert returns -1, which gives null.
        return rowID > 0 ? Uri.withAppendedPath(uri, "" + rowID) : null;
    }

    public boolean onCreate() {
        this.mOpenHelper = UsagestatsDatabaseHelper.getInstance(getContext());
        return initialize();
    }

    /**
     * Task 13 is the only task handled. When at least a day has passed since the last check, it
     * records the new time and then clears the record tables if either condition holds.
     */
    protected void performBackgroundTask(int task) {
        if (task == 13) {
            long now = System.currentTimeMillis();
            Log.i("Usagestatsprovider", "now - mLastDetectTime > DETECT_RATE_LIMIT  ??? " + (now - this.mLastDetectTime > DateUtils.DAY_IN_MILLIS) + " " + (now - this.mLastDetectTime));
            if (now - this.mLastDetectTime > DateUtils.DAY_IN_MILLIS) {
                this.mLastDetectTime = now;
                // The count test runs first; the sync-time lookup runs only when the operation
                // count is 120,000 or fewer.
                if (getOperationCount() > 120000 || getIntervalSinceLastSync()) {
                    Log.i("Usagestatsprovider", "begin to clean ");
                    usagestatsClean();
                }
            }
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (VERBOSE_LOGGING) {
            Log.v("Usagestatsprovider", "query uri is " + uri);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        boolean doQuery = true;
        int match = sURLMatcher.match(uri);
        Cursor retCursor = null;
        if (match == 2) {
            qb.setTables("session_info");
        } else if (match == 4) {
            qb.setTables("package_list_info");
        } else if (match == 6) {
            qb.setTables("operation_info");
        } else if (match == 8) {
            qb.setTables("property_info");
        } else if (match == 10) {
            qb.setTables("sync_info");
        } else if (match != 11) {
            Log.e("Usagestatsprovider", "Invalid query request: " + uri);
            return null;
        } else {
            doQuery = false;
            // Both the sessionDesc and the package_name parameter must appear exactly once, or no
            // session is made and the returned cursor is null. package_name must be a decimal
            // integer, or Integer.parseInt throws NumberFormatException.
            List<String> name = uri.getQueryParameters("sessionDesc");
            List<String> packageNames = uri.getQueryParameters("package_name");
            if (!(name == null || name.size() != 1 || packageNames == null || packageNames.size() != 1)) {
                String sessionDesc = name.get(0);
                String packageName = packageNames.get(0);
                retCursor = getNewSession(sessionDesc, Integer.parseInt(packageName));
            }
            // The cleanup check is queued on every newsession query, whether or not a session was
            // created. The once-a-day limit in performBackgroundTask keeps it from running more
            // often.
            scheduleBackgroundTask(13);
        }
        if (doQuery) {
            retCursor = qb.query(this.mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        }
        return retCursor;
    }

    protected void scheduleBackgroundTask(int task) {
        this.mBackgroundHandler.sendEmptyMessage(task);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean doUpdate;
        String table = null;
        int match = sURLMatcher.match(uri);
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        String where = null;
        int count = 0;
        if (match == 2) {
            table = "session_info";
            doUpdate = true;
        } else if (match == 3) {
            table = "session_info";
            doUpdate = true;
            where = "_id=" + uri.getPathSegments().get(1);
        } else if (match == 4) {
            table = "package_list_info";
            doUpdate = true;
        } else if (match == 5) {
            table = "package_list_info";
            doUpdate = true;
            where = "_id=" + uri.getPathSegments().get(1);
        } else if (match == 6) {
            table = "operation_info";
            doUpdate = true;
        } else if (match == 7) {
            table = "operation_info";
            doUpdate = true;
            where = "_id=" + uri.getPathSegments().get(1);
        } else if (match == 8) {
            table = "property_info";
            doUpdate = true;
        } else if (match == 10) {
            table = "sync_info";
            doUpdate = true;
        } else if (match != 12) {
            throw new UnsupportedOperationException("URI " + uri + " not supported");
        } else {
            // Both package_name and need_record must be present in values. The whitelist path
            // bypasses the generic update and returns the upsert's 0 or 1.
            count = updateWhiteListItem(values.getAsString("package_name"), values.getAsInteger("need_record"));
            doUpdate = false;
        }
        // concatenateWhere combines the two filters with AND and uses whichever one is non-empty
        // alone. For example, a selection of "level=3" on operation/5 becomes "(level=3) AND
        // (_id=5)".
        String fullWhere = DatabaseUtils.concatenateWhere(selection, where);
        if (doUpdate) {
            count = db.update(table, values, fullWhere, selectionArgs);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        if (VERBOSE_LOGGING) {
            Log.v("Usagestatsprovider", "update ,uri = " + uri + ",where = " + fullWhere + ",whereArgs = " + Arrays.toString(selectionArgs) + ",count = " + count);
        }
        return count;
    }
}
