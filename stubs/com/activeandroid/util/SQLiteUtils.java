// Replaces the ActiveAndroid library (not served by any registry): runs plain SQL on the app database.
package com.activeandroid.util;

import com.activeandroid.Cache;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        Cache.openDatabase().execSQL(sql);
    }
}
