/*
 * Scene content for one project, with items filed into a Scene2DContainerLeveled by the levels of
 * their drawables. Every access to the container is serialized on lock. An item appears once in
 * each level where it has at least one drawable, and its children are added recursively. Reads
 * return new lists, and setSelected reorders items within levels so the selected ones come last.
 */
package com.obrera.library.widget.editor.editor2d;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.List;

public class Scene2DState {
    private final Scene2DContainerLeveled<Item> container = new Scene2DContainerLeveled<>();
    private final Object lock = new Object();
    final ItemProject itemProject;

    Scene2DState(ItemProject itemProject) {
        this.itemProject = itemProject;
    }

    void remove(Item item) {
        if (item == null) {
            return;
        }
        // Removes the item's whole tree list from every level.
        final List<Item> listItems = item.getTreeList();
        synchronized (lock) {
            container.remove(listItems);
        }
    }

    List<Item> getItems() {
        synchronized (lock) {
            return container.get();
        }
    }

    List<List<Item>> getItemsGroupedByLevels() {
        synchronized (lock) {
            return container.getGroupedByLevels();
        }
    }

    void add(Item item) {
        // With no project, as in the initial empty state, nothing is added.
        if (item == null || itemProject == null) {
            return;
        }

        final DrawablesEditor drawables = item.getDrawableInstances();
        if (drawables != null) {
            synchronized (lock) {
                for (DrawableEditor drawable : drawables.list) {
                    final List<Item> list = container.get(drawable.getLevel());
                    // An item with several drawables at the same level is filed there only once.
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }
            }
        }
        // Children are added even when the item itself has no drawables.
        final Item[] children = item.getChildren();
        if (children == null) {
            return;
        }
        for (Item itemChild : children) {
            add(itemChild);
        }
    }

    void setSelected(List<Item> list) {
        synchronized (lock) {
            // Moves the given items to the end of each level list and keeps their relative order;
            // for example, [a, b, c] with b selected becomes [a, c, b].
            for (int i = container.levels.y; i >= container.levels.x; i--) {
                final List<Item> listLocal = container.get(i);
                final List<Item> removed = new ArrayList<>();

                for (Item itemLocal : listLocal) {
                    if (list.contains(itemLocal)) {
                        removed.add(itemLocal);
                    }
                }

                listLocal.removeAll(removed);
                listLocal.addAll(removed);
            }
        }
    }

    List<DrawableEditor> getDrawables() {
        final List<DrawableEditor> result = new ArrayList<>();
        synchronized (lock) {
            for (int i = container.levels.x; i <= container.levels.y; i++) {
                final List<Item> list = container.get(i);
                for (Item item : list) {
                    DrawablesEditor drawables = item.getDrawableInstances();
                    if (drawables != null) {
                        for (DrawableEditor drawable : drawables.list) {
                            // An item filed at several levels gives, at each level, only its
                            // drawables of that level, so the result comes out in ascending level
                            // order.
                            if (drawable.getLevel() == i) {
                                result.add(drawable);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
