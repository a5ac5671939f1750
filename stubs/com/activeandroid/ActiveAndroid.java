// Replaces the ActiveAndroid library (not served by any registry): opens the SQLite database named by the
// Configuration and creates one table per model class (see Cache and Model).
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static synchronized void dispose() {
        Cache.dispose();
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void clearCache() {
        Cache.clear();
    }
}
