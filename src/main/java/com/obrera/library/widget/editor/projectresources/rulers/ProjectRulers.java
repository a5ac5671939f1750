/*
 * A thread-safe list of rulers. Every method locks the instance, and both getters return new
 * arrays, so callers can iterate while others add or remove.
 */
package com.obrera.library.widget.editor.projectresources.rulers;

import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRuler;

import java.util.ArrayList;
import java.util.List;

/**
 * Measuring lines of a project; they are kept only while the editor runs and are not saved.
 */
public class ProjectRulers {
    private final List<ItemRuler> list = new ArrayList<>();

    public synchronized ItemRuler[] get() {
        return list.toArray(new ItemRuler[list.size()]);
    }

    public synchronized void add(ItemRuler ruler) {
        list.add(ruler);
    }

    public synchronized void remove(ItemRuler ruler) {
        list.remove(ruler);
    }

    /**
     * The rulers drawn on the active floor.
     */
    public synchronized ItemRuler[] getForActiveFloor(ItemProject itemProject) {
        final List<ItemRuler> result = new ArrayList<>();
        // With no project or no active floor, the result is an empty array.
        final Object floor = itemProject == null ? null : itemProject.getActiveFloor();
        for (ItemRuler ruler : list) {
            // The parent is compared by identity with the active floor object.
            if (floor != null && ruler.getParentItem() == floor) {
                result.add(ruler);
            }
        }
        return result.toArray(new ItemRuler[result.size()]);
    }
}
