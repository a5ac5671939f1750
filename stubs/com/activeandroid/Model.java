// Replaces the ActiveAndroid library (not served by any registry): a stored row; save() inserts or updates
// it (values as SQL parameters), delete() removes it, getId() is the row id (null until first saved).
package com.activeandroid;

import android.database.Cursor;

public abstract class Model {
    private Long id = null;

    public final Long getId() {
        return id;
    }

    /**
     * Returns nothing, unlike ActiveAndroid's save(), which returns the row id; insertOrThrow also
     * makes a failed insert throw, where ActiveAndroid's plain insert leaves the id at -1.
     */
    public final void save() {
        Cache.TableInfo info = Cache.getTableInfo(getClass());
        if (id == null) {
            id = Cache.openDatabase().insertOrThrow(info.getTableName(), null, info.toValues(this));
            Cache.addEntity(info, this);
        } else {
            Cache.openDatabase().update(info.getTableName(), info.toValues(this), "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public final void delete() {
        Cache.TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), "id = ?", new String[]{String.valueOf(id)});
        Cache.removeEntity(info, id);
    }

    /** Returns the live instance of the cursor's row, creating it when none is held, with the read columns set. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T fromCursor(Cache.TableInfo info, Cursor cursor) {
        int index = cursor.getColumnIndex("id");
        Long rowId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        Model model = rowId == null ? null : Cache.getEntity(info, rowId);
        if (model == null) {
            try {
                model = info.getType().newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            model.id = rowId;
            if (rowId != null) {
                Cache.addEntity(info, model);
            }
        }
        info.load(model, cursor);
        return (T) model;
    }
}
