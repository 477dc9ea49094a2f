package com.android.providers.settings;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public class HwDatabaseHelper {
    /**
     * Binds amap_control_key and its value to stmt, the caller's insert into secure, and runs it.
     */
    public static void loadSecureSettings(Context context, SQLiteStatement stmt, int amapControlKey) {
        stmt.bindString(1, "amap_control_key");
        stmt.bindString(2, Integer.toString(amapControlKey));
        stmt.execute();
    }
}
