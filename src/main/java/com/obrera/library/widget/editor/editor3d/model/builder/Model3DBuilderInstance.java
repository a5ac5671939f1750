/*
 * Pairs one item with the mesh builder a factory makes for it, and tracks whether that builder has
 * produced its model. create expands an item into one or more of these entries. buildBackground
 * lets the builder prepare assets, and build registers the builder's output and wraps it in a
 * Model3DInstance. Until that instance exists, get can give ItemNs items a temporary instance that
 * reuses the model of a separate entry made by createBuilderPlaceholder.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.support.annotation.NonNull;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

import java.util.Collections;
import java.util.List;

public class Model3DBuilderInstance {
    /**
     * Stays null until build registers a non-null model; once it is set, buildBackground and build
     * do nothing.
     */
    private Model3DInstance instance = null;
    /**
     * True once there is nothing left to build. It is set at construction when the factory returns
     * no builder, or after build runs, even if the model came back null.
     */
    private boolean complete = false;
    /**
     * Made lazily by get from another entry's model and kept, so repeated calls return the same
     * object.
     */
    private Model3DInstance placeholder = null;

    private final Model3DBuilder builder;
    private final Item item;
    private final float zOffset;

    private Model3DBuilderInstance(@NonNull Item item, Model3DBuilderFactory factory, boolean isOnActiveFloor, float zOffset, boolean ceiling, int part) {
        this.zOffset = zOffset;

        builder = factory.factory(item, zOffset, isOnActiveFloor, ceiling, part);
        if (builder == null) this.complete = true;
        this.item = item;
    }

    public boolean getIsComplete() {
        return complete;
    }

    public void buildBackground(AssetManager3D manager) {
        if (builder != null && instance == null) builder.buildBackground(manager);
    }

    public void build(AssetManager3D manager) {
        if (builder != null && instance == null) {
            // The manager may return null for the built model; the entry still counts as complete,
            // but with no instance.
            Model3D model = manager.registerModel(builder.build(manager));
            if (model == null) {
                instance = null;
            } else {
                instance = new Model3DInstance(builder, item, model, zOffset, manager, false);
            }
            this.complete = true;
        }
    }

    public Model3DInstance getModelInstance() {
        return instance;
    }

    public Model3DInstance get(@NonNull Model3DBuilderInstance placeholder, AssetManager3D manager) {
        if (this.instance != null) {
            return instance;
        }
        // if model is not ready return placeholder (only for ItemNs items)
        if (this.builder != null && this.placeholder == null && placeholder.getIsComplete() && this.item instanceof ItemNs) {
            // Reuses the placeholder's builder and model, but with this entry's item and z offset.
            this.placeholder = new Model3DInstance(placeholder.builder, this.item, placeholder.getModelInstance().model, zOffset, manager, false);
        }
        return this.placeholder;
    }

    public Item getItem() {
        return item;
    }

    public Model3DBuilder getBuilder() {
        return builder;
    }

    /**
     * Makes an entry with a null item whose factory ignores its arguments and always returns a
     * Model3DBuilderPlaceholder. It must be built before get can use it, because get checks
     * getIsComplete.
     */
    public static Model3DBuilderInstance createBuilderPlaceholder() {
        return new Model3DBuilderInstance(null, new Model3DBuilderFactory() {
            @Override
            public Model3DBuilder factory(Item item, float zOffset, boolean isOnActiveFloor, boolean ceiling, int part) {
                return new Model3DBuilderPlaceholder();
            }
        }, false, 0, false, 0);
    }

    /**
     * Walls become five part builders, added in the order 1, 3, 2, 4, 5. A room gets a second
     * builder with ceiling set; every other item gets only part 0.
     */
    public static void create(List<Model3DBuilderInstance> list, @NonNull Item item, Model3DBuilderFactory factory, boolean isOnActiveFloor, float zOffset) {
        if (item instanceof ItemWall) {
            Collections.addAll(list,
                    new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, false, BuilderWall.PART_ALL_EXCEPT_SIDES),
                    new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, false, BuilderWall.PART_SIDE_INSIDE),
                    new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, false, BuilderWall.PART_SIDE_OUTSIDE),
                    new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, false, BuilderWall.PART_CLOSE_START),
                    new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, false, BuilderWall.PART_CLOSE_END));
        } else {
            // Part 0 with ceiling unset is the only entry for any non-wall item.
            list.add(new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, false, 0));
            if (item instanceof ItemRoom) {
                list.add(new Model3DBuilderInstance(item, factory, isOnActiveFloor, zOffset, true, 0));
            }
        }
    }
}
