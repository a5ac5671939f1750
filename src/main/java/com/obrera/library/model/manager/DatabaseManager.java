/*
 * Maintains the ActiveAndroid SQLite database. initialize makes a one-time schema change that adds
 * the Payment state column if it is missing, clear empties every app table and resets its id
 * counter, and getTableName maps a model class to its table through ActiveAndroid's cache.
 */
package com.obrera.library.model.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;
import com.obrera.library.model.payments.Payment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DatabaseManager {

    private boolean initialized = false;

    @Inject
    public DatabaseManager() {

    }

    public void initialize() {

        if (!initialized) {
            // The flag is set before the column is added, so later calls do nothing even if adding
            // the column failed.
            initialized = true;

            addColumn(Payment.class, "state", "INTEGER");
        }
    }

    public void clear() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        List<String> tables = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            // Column 1 of sqlite_master is the object name.
            String tableName = cursor.getString(1);

            // Android's metadata table and SQLite's internal tables, sqlite_sequence among them,
            // are kept.
            if (!tableName.equals("android_metadata")
                    && !tableName.startsWith("sqlite_")) {
                tables.add(tableName);
            }
        }
        cursor.close();
        for (String tableName : tables) {
            db.execSQL("DELETE FROM " + tableName);
            // Removing the sequence row restarts AUTOINCREMENT ids for the table.
            db.execSQL("DELETE FROM sqlite_sequence WHERE name='" + tableName + "'");
        }
        // Drops ActiveAndroid's cached model objects so deleted rows are not served from memory.
        ActiveAndroid.clearCache();
    }

    public String getTableName(Class<? extends Model> modelClass) {

        return Cache.getTableInfo(modelClass).getTableName();
    }

    private boolean addColumn(Class<? extends Model> modelClass, String name, String definition) {
        try {

            // The check stops the ALTER from running twice. A SQLiteException is swallowed and
            // gives false.
            if (!hasColumn(modelClass, name)) {
                String tableName = getTableName(modelClass);

                SQLiteUtils.execSql("ALTER TABLE " + tableName + " ADD COLUMN " + name + " " + definition);

                return true;
            }
        } catch (SQLiteException ignored) {}

        return false;
    }

    private boolean hasColumn(Class<? extends Model> modelClass, String name) {
        try {
            SQLiteDatabase db = Cache.openDatabase();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + getTableName(modelClass) + ")", null);
            int columnIndex = cursor.getColumnIndex("name");

            if (columnIndex != -1) {
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(columnIndex))) {
                        cursor.close();
                        return true;
                    }
                }
            }

            cursor.close();

        } catch (SQLiteException ignored) {}

        return false;
    }
}
