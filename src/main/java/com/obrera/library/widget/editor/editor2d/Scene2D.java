/*
 * Holds the 2D editor's scene. The scene is a swappable Scene2DState of project items grouped by
 * drawing level, together with the active floor's rulers and the current selection. setProject
 * builds a new state from the project and replaces the old one. Drawing, hit testing and item
 * listing read that state and add the rulers and their children after it. Selection reorders items
 * so they are drawn last and hit first, and saveState/restoreState keep the item order and the
 * selected uid in a Bundle.
 */
package com.obrera.library.widget.editor.editor2d;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;
import com.obrera.library.widget.editor.projectresources.rulers.ProjectRulers;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class Scene2D {
    private static final String KEY_STATE = "Scene2D";
    /**
     * Starts with a null project, so Scene2DState.add ignores every item until setProject installs
     * a real state; the reference is read and swapped under lockState.
     */
    private Scene2DState state = new Scene2DState(null);
    private final Object lockState = new Object();
    private ProjectRulers rulers = null;
    private Item itemSelected = null;
    private final Object lock = new Object();
    /**
     * When true, setSelected refuses every change.
     */
    private boolean readOnly = false;

    public Scene2D() {
    }

    /**
     * readOnly and rulers are set at once, while the state is built inside the returned
     * observable. onNext fires only for a non-null project, and onCompleted always fires, so a
     * null project leaves the previous state in place.
     */
    public Observable<Void> setProject(ItemProject item, ProjectRulers rulers, boolean readOnly) {
        this.readOnly = readOnly;
        this.rulers = rulers;
        return RxUtils.background(subscriber -> {
            if (item != null) {
                final Scene2DState stateNew;
                synchronized (lock) {
                    final ItemEarth itemEarth = item.getEarth();
                    final ItemFloor floor = item.getActiveFloor();
                    stateNew = new Scene2DState(item);
                    // The earth is given the floor below the active one (active number minus one)
                    // before being added, then the grid over the same earth, then the active
                    // floor's children, each of which add expands into its descendants.
                    stateNew.add(itemEarth.setFloorBefore(item.getFloor(item.getActiveFloorNumber() - 1)));
                    stateNew.add(new ItemGrid(itemEarth));

                    if (floor != null) {
                        final Item[] list = floor.getChildren();
                        if (list != null) {
                            for (Item item1 : list) {
                                stateNew.add(item1);
                            }
                        }
                    }
                }
                // The finished state is swapped in as one reference under lockState, so readers
                // see either the whole old scene or the whole new one.
                synchronized (lockState) {
                    state = stateNew;
                }
                subscriber.onNext(null);
            }
            subscriber.onCompleted();
        });
    }

    public boolean setSelected(Item item) {
        // Reselecting the current item reports false and changes nothing. A null item clears the
        // selection and passes an empty list, so no items are reordered.
        if (readOnly || item == itemSelected) return false;
        final Scene2DState state = getState();

        itemSelected = item;
        // The item and all its descendants, collected parent before children, move to the end of
        // their level lists, which puts them on top when drawing and first when hit testing.
        state.setSelected(getWithChildren(item, new ArrayList<>()));
        return true;
    }

    private List<Item> getWithChildren(Item item, List<Item> list) {
        if (item != null) {
            list.add(item);

            final Item[] itemChildren = item.getChildren();

            if (itemChildren != null) {
                for (Item itemChild : itemChildren) {
                    getWithChildren(itemChild, list);
                }
            }
        }
        return list;
    }

    public Item getSelected() {
        return itemSelected;
    }

    /**
     * Finds the item under p in priority order: the selected wall or point, then the selected
     * wall's points, then rulers and their children, then scene items from the highest level down,
     * each level from its last item. ItemNs and ItemPr items are skipped unless
     * viewOptions.objects is set. Returns null when nothing contains p.
     */
    public Item getTopItemAtPoint(PointF p, ViewOptions viewOptions) {
        Item itemTemp;
        Item itemSelected = this.itemSelected;

        if (itemSelected instanceof ItemWall || itemSelected instanceof ItemPoint) {
            // a selected wall or point, and the points of a selected wall, are hit-tested first
            DrawablesEditor drawables = itemSelected.getDrawableInstances();

            if (drawables != null && drawables.contains(p)) {
                return itemSelected;
            }
            if (itemSelected instanceof ItemWall) {
                final ItemWall itemWall = (ItemWall) itemSelected;
                final ItemPoint[] itemWallPoints = itemWall.getPoints();

                for (ItemPoint wallPoint : itemWallPoints) {
                    if (wallPoint == null) {
                        continue;
                    }
                    drawables = wallPoint.getDrawableInstances();
                    if (drawables != null && drawables.contains(p)) {
                        itemSelected = wallPoint;
                        return itemSelected;
                    }
                }
            }
        }

        // rulers are checked from the last one to the first
        final ItemRuler[] listRulers = getRulers();
        // Rulers later in the array are drawn over earlier ones, so the loop goes backwards, and a
        // ruler's children are tested before the ruler itself.
        for (int i = listRulers.length - 1; i >= 0; i--) {
            final ItemRuler ruler = listRulers[i];
            itemSelected = ruler;
            final Item[] itemChildren = ruler.getChildren();

            if (itemChildren != null) {
                for (Item itemChild : itemChildren) {
                    DrawablesEditor drawables = itemChild.getDrawableInstances();
                    if (drawables != null && drawables.contains(p)) {
                        itemSelected = itemChild;
                        return itemSelected;
                    }
                }
            }
            DrawablesEditor drawables = ruler.getDrawableInstances();
            if (drawables != null && drawables.contains(p)) {
                return itemSelected;
            }
        }

        itemTemp = null;
        List<List<Item>> listByLevels = getState().getItemsGroupedByLevels();

        for (List<Item> list : listByLevels) {
            for (int i = list.size() - 1; i >= 0; i--) {
                itemSelected = list.get(i);

                DrawablesEditor drawables = itemSelected.getDrawableInstances();

                if (drawables != null && (viewOptions.objects || (!(itemSelected instanceof ItemNs) && (!(itemSelected instanceof ItemPr))))) {
                    if (drawables.contains(p)) {
                        // Within one level, a hidden wall hit first is only remembered. A later
                        // non-hidden wall in that level wins over it, other items no longer match,
                        // and at the end of the level the hidden wall is returned. For example,
                        // with level list [floor, wall], wall hidden and both containing p, wall
                        // is remembered, floor is skipped because it is not a wall, and wall is
                        // returned.
                        if (itemTemp == null) {
                            if (itemSelected instanceof ItemWall && ((ItemWall) itemSelected).hidden) {
                                itemTemp = itemSelected;

                            } else {
                                return itemSelected;
                            }
                        } else {
                            if (itemSelected instanceof ItemWall && !((ItemWall) itemSelected).hidden) {
                                return itemSelected;
                            }
                        }
                    }
                }
            }
            if (itemTemp != null) {
                return itemTemp;
            }
        }

        itemSelected = null;

        return itemSelected;
    }

    private Scene2DState getState() {
        synchronized (lockState) {
            return state;
        }
    }

    /**
     * Scene drawables come first in ascending level order, then each ruler's drawables and those
     * of its children, so rulers are drawn over the scene. The state builds a new list on every
     * call, so appending here does not touch it.
     */
    public List<DrawableEditor> getDrawables() {
        final List<DrawableEditor> result = getState().getDrawables();

        for (ItemRuler item : getRulers()) {
            DrawablesEditor drawables = item.getDrawableInstances();
            if (drawables != null) {
                Collections.addAll(result, drawables.list);
            }
            final Item[] items = item.getChildren();
            if (items != null) {
                for (Item itemChild : items) {
                    drawables = itemChild.getDrawableInstances();
                    if (drawables != null) {
                        Collections.addAll(result, drawables.list);
                    }
                }
            }
        }
        return result;
    }

    public ItemRuler[] getRulers() {
        final ProjectRulers rulers = this.rulers;
        // With no rulers set, returns an empty array; otherwise returns the rulers for the active
        // floor of the current state's project.
        return rulers == null ?
                new ItemRuler[0] :
                rulers.getForActiveFloor(getState().itemProject);
    }

    public RectF getBounds() {
        final RectF bounds = new RectF();
        // Bounds start at the origin and span the earth's size; with no earth the rectangle stays
        // empty.
        final ItemEarth itemEarth = getState().itemProject.getEarth();
        if (itemEarth == null) {
            return bounds;
        }
        final PointF size = itemEarth.getSize();
        bounds.right = size.x;
        bounds.bottom = size.y;

        return bounds;
    }

    public List<Item> getItems() {
        final List<Item> list = getState().getItems();

        for (ItemRuler itemRuler : getRulers()) {
            list.add(itemRuler);
            final Item[] listChildren = itemRuler.getChildren();
            if (listChildren != null) {
                Collections.addAll(list, listChildren);
            }
        }

        return list;
    }

    /**
     * Restores the selection first, then rebuilds the state in the saved order. An id that no
     * longer exists gives null, which add ignores. Items missing from the saved order are appended
     * in HashMap iteration order. For example, saved order [b, a] with current items a, b and c
     * gives b, a, c.
     */
    public void restoreState(Bundle bundleState) {
        final Bundle bundle = bundleState.getBundle(KEY_STATE);
        if (bundle != null) {

            String selected = bundle.getString("selected");
            if (selected != null) {
                setSelected(getItemProject().getChild(selected));
            }
            String[] order = bundle.getStringArray("order");
            if (order != null) {
                final Scene2DState state = getState();
                final List<Item> list = state.getItems();
                final Map<String, Item> items = new HashMap<>();

                for (Item item : list) {
                    items.put(item.getUid(), item);
                }
                final Scene2DState stateNew = new Scene2DState(state.itemProject);

                for (String id : order) {
                    // add skips an item already in a level list, so a child re-added through its
                    // parent's recursion is not duplicated when its own id comes up.
                    stateNew.add(items.remove(id));
                }

                // The keys are copied to an array first because removing from the map while
                // iterating its key set would throw ConcurrentModificationException.
                for (String id : items.keySet().toArray(new String[items.size()])) {
                    stateNew.add(items.remove(id));
                }
                synchronized (lockState) {
                    this.state = stateNew;
                }
            }
        }
    }

    /**
     * Saves only the state's item uids, in flattened level order, and the selected uid or null;
     * rulers are not saved.
     */
    public void saveState(Bundle outState) {
        final Bundle bundle = new Bundle();
        final List<String> order = new ArrayList<>();
        final List<Item> list = getState().getItems();

        for (Item item : list) {
            order.add(item.getUid());
        }
        bundle.putStringArray("order", order.toArray(new String[order.size()]));
        bundle.putString("selected", itemSelected == null ? null : itemSelected.getUid());

        outState.putBundle(KEY_STATE, bundle);
    }

    public ItemProject getItemProject() {
        return getState().itemProject;
    }

    public void add(Item item) {
        getState().add(item);
    }

    public void remove(Item[] list) {
        final Scene2DState state = getState();
        for (Item item : list) {
            state.remove(item);
        }
    }

    public void remove(Item item) {
        getState().remove(item);
    }
}
