/*
 * Groups several drawables into one fixed array, with optional metadata, and hit-tests them as a
 * unit. Every factory goes through createInternal, which returns null instead of an empty group,
 * so callers get null for null or empty input.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.PointF;

import java.util.List;

public class DrawablesEditor {

    /**
     * The varargs factory keeps the caller's array itself; the list factories copy into a new
     * array.
     */
    public final DrawableEditor[] list;

    public final Object metadata;

    private DrawablesEditor(final Object metadata, final DrawableEditor... list) {
        this.list = list;
        this.metadata = metadata;
    }

    /**
     * True as soon as any member contains the point, checked in array order.
     */
    public boolean contains(final PointF point) {
        for (final DrawableEditor drawableEditor : list) {
            if (drawableEditor.contains(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends arrayAdd after the existing members; a null or empty group contributes nothing. The
     * result has null metadata even if the old group had some. For example, 2 existing plus 3
     * added gives 5 entries, with the new ones at indices 2 to 4.
     */
    public static DrawablesEditor create(final DrawablesEditor drawables, final DrawableEditor[] arrayAdd) {
        final int lengthStart = drawables != null && drawables.list.length > 0 ? drawables.list.length : 0;
        DrawableEditor[] result = new DrawableEditor[lengthStart + arrayAdd.length];
        if (lengthStart > 0) {
            System.arraycopy(drawables.list, 0, result, 0, drawables.list.length);
        }
        System.arraycopy(arrayAdd, 0, result, lengthStart, arrayAdd.length);
        return createInternal(null, result);
    }

    public static DrawablesEditor create(final List<DrawableEditor> list) {
        return create(null, list);
    }

    public static DrawablesEditor create(final Object metadata, final List<DrawableEditor> list) {
        return createInternal(metadata, list.toArray(new DrawableEditor[list.size()]));
    }

    public static DrawablesEditor create(final DrawableEditor... list) {
        return createInternal(null, list);
    }

    private static DrawablesEditor createInternal(final Object metadata, final DrawableEditor[] list) {
        return list != null && list.length > 0 ? new DrawablesEditor(metadata, list) : null;
    }
}
