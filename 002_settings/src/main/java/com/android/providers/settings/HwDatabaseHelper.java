package com.android.providers.settings;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public class HwDatabaseHelper {
    /**
     * Body is empty, so no rows are bound or inserted through stmt.
     */
    public static void loadSecureSettings(Context context, SQLiteStatement stmt, int amapControlKey) {
    }
}
