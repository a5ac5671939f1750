// Replaces the ActiveAndroid library (not served by any registry): the table part of a SELECT or DELETE.
// Conditions given by several where() calls are joined with AND; their values are bound as SQL parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final Select select;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy = null;
    private Integer limit = null;
    private Integer offset = null;

    From(Class<? extends Model> type, Select select) {
        this.type = type;
        this.select = select;
    }

    public From where(String clause) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        for (Object arg : args) {
            arguments.add(Cache.toSqlArgument(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    public <T extends Model> List<T> execute() {
        Cache.TableInfo info = Cache.getTableInfo(type);
        String condition = where.length() == 0 ? "" : " WHERE " + where;
        String[] args = arguments.toArray(new String[arguments.size()]);
        List<T> result = new ArrayList<>();
        if (select == null) {
            Cache.openDatabase().execSQL("DELETE FROM " + info.getTableName() + condition, args);
            Cache.removeEntities(info);
            // A DELETE gives an empty list here, where ActiveAndroid's execute() returns null for
            // it.
            return result;
        }
        String sql = "SELECT " + (select.columns.length == 0 ? "*" : TextUtils.join(", ", select.columns))
                + " FROM " + info.getTableName() + condition
                + (orderBy == null ? "" : " ORDER BY " + orderBy)
                + (limit == null ? "" : " LIMIT " + limit)
                + (offset == null ? "" : " OFFSET " + offset);
        Cursor cursor = Cache.openDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add(Model.<T>fromCursor(info, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        if (select != null) {
            limit = 1;
        }
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
