// Replaces the ActiveAndroid library (not served by any registry): holds the open database, the table layout
// of each Model class (table from @Table or the class name, columns from @Column fields incl. inherited ones)
// and one live instance per stored row, so a row loaded twice gives the same object.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Cache {
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();
    /**
     * Rows are held through weak references here, so an instance that no other code holds can be
     * collected and a later load builds a new object. ActiveAndroid's own cache keeps strong
     * references in an LruCache sized by the configuration.
     */
    private static final Map<String, WeakReference<Model>> entities = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(final Configuration configuration) {
        if (helper != null) {
            return;
        }
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null, configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<? extends Model> modelClass : configuration.modelClasses) {
                    db.execSQL(getTableInfo(modelClass).getCreateSql());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
        helper.getWritableDatabase();
    }

    static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        clear();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            tables.put(type, info = new TableInfo(type));
        }
        return info;
    }

    static void clear() {
        synchronized (entities) {
            entities.clear();
        }
    }

    static Model getEntity(TableInfo info, long id) {
        synchronized (entities) {
            WeakReference<Model> reference = entities.get(info.tableName + ":" + id);
            return reference == null ? null : reference.get();
        }
    }

    static void addEntity(TableInfo info, Model model) {
        synchronized (entities) {
            entities.put(info.tableName + ":" + model.getId(), new WeakReference<>(model));
        }
    }

    static void removeEntity(TableInfo info, Long id) {
        synchronized (entities) {
            entities.remove(info.tableName + ":" + id);
        }
    }

    public static void removeEntities(TableInfo info) {
        synchronized (entities) {
            for (Iterator<String> iterator = entities.keySet().iterator(); iterator.hasNext(); ) {
                if (iterator.next().startsWith(info.tableName + ":")) {
                    iterator.remove();
                }
            }
        }
    }

    /** SQL form of a query argument: a Model is its id, a boolean 1/0, a Date its time in ms. */
    public static String toSqlArgument(Object value) {
        if (value instanceof Model) {
            return String.valueOf(((Model) value).getId());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    public static final class TableInfo {
        private final Class<? extends Model> type;
        private final String tableName;
        private final Map<String, Field> columns = new LinkedHashMap<>();

        TableInfo(Class<? extends Model> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            tableName = table != null ? table.name() : type.getSimpleName();
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null) {
                        field.setAccessible(true);
                        columns.put(column.name(), field);
                    }
                }
            }
        }

        public String getTableName() {
            return tableName;
        }

        Class<? extends Model> getType() {
            return type;
        }

        String getCreateSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                sql.append(", ").append(column.getKey()).append(' ').append(getSqlType(column.getValue().getType()));
            }
            return sql.append(')').toString();
        }

        private static String getSqlType(Class<?> type) {
            if (type == String.class) {
                return "TEXT";
            } else if (type == byte[].class) {
                return "BLOB";
            } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return "REAL";
            } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Date.class) {
                return "INTEGER";
            }
            throw new IllegalArgumentException("Unsupported column type " + type);
        }

        ContentValues toValues(Model model) {
            ContentValues values = new ContentValues();
            try {
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    String name = column.getKey();
                    Object value = column.getValue().get(model);
                    if (value == null) {
                        values.putNull(name);
                    } else if (value instanceof String) {
                        values.put(name, (String) value);
                    } else if (value instanceof byte[]) {
                        values.put(name, (byte[]) value);
                    } else if (value instanceof Boolean) {
                        values.put(name, (Boolean) value ? 1 : 0);
                    } else if (value instanceof Date) {
                        values.put(name, ((Date) value).getTime());
                    } else if (value instanceof Float || value instanceof Double) {
                        values.put(name, ((Number) value).doubleValue());
                    } else {
                        values.put(name, ((Number) value).longValue());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return values;
        }

        void load(Model model, Cursor cursor) {
            try {
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    if (index < 0) {
                        continue;
                    }
                    Field field = column.getValue();
                    Class<?> t = field.getType();
                    if (cursor.isNull(index)) {
                        if (!t.isPrimitive()) {
                            field.set(model, null);
                        }
                    } else if (t == String.class) {
                        field.set(model, cursor.getString(index));
                    } else if (t == byte[].class) {
                        field.set(model, cursor.getBlob(index));
                    } else if (t == boolean.class || t == Boolean.class) {
                        field.set(model, cursor.getLong(index) != 0);
                    } else if (t == Date.class) {
                        field.set(model, new Date(cursor.getLong(index)));
                    } else if (t == long.class || t == Long.class) {
                        field.set(model, cursor.getLong(index));
                    } else if (t == int.class || t == Integer.class) {
                        field.set(model, cursor.getInt(index));
                    } else if (t == short.class || t == Short.class) {
                        field.set(model, cursor.getShort(index));
                    } else if (t == byte.class || t == Byte.class) {
                        field.set(model, (byte) cursor.getInt(index));
                    } else if (t == float.class || t == Float.class) {
                        field.set(model, cursor.getFloat(index));
                    } else if (t == double.class || t == Double.class) {
                        field.set(model, cursor.getDouble(index));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
