/*
 * Keeps one list of items per integer level and tracks in levels the lowest and highest level
 * seen. levels starts at (0,0), so the range always includes level 0. Flattened reads go from low
 * to high and grouped reads from high to low.
 */
package com.obrera.library.widget.editor.editor2d;

import android.graphics.Point;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class Scene2DContainerLeveled<T> {
    private final SparseArray<List<T>> map = new SparseArray<>();
    final Point levels = new Point();

    public void add(T item, int level) {
        if (item == null) {
            return;
        }
        get(level).add(item);
    }

    public List<T> get() {
        final List<T> list = new ArrayList<>();
        for (int i = levels.x; i <= levels.y; i++) {
            list.addAll(get(i));
        }
        return list;
    }

    List<List<T>> getGroupedByLevels() {
        final List<List<T>> list = new ArrayList<>();
        for (int i = levels.y; i >= levels.x; i--) {
            list.add(get(i));
        }
        return list;
    }

    void remove(List<T> items) {
        for (int i = levels.x; i <= levels.y; i++) {
            get(i).removeAll(items);
        }
    }

    /**
     * Creates a missing level on first access and widens levels to include it. For example, first
     * touching level -2 gives levels (-2,0), and levels in between read as empty lists.
     */
    List<T> get(int level) {
        if (map.get(level) == null) {
            levels.set(Math.min(level, levels.x), Math.max(level, levels.y));
            map.put(level, new ArrayList<>());
        }
        return map.get(level);
    }
}
