/*
 * Builds a fixed render snapshot of a project from a set of model instances. It keeps only the
 * items that have instances and orders the instances with grid items first. It then indexes them
 * per item with union bounds and splits them into generic instances and per-plane coplanar groups.
 * Each coplanar group is stored twice at the same index: once as copies with a plain material, and
 * once as copies that test depth without writing it. Navigation obstacles and the
 * opaque/transparent split of coplanar layers are computed lazily under one lock. The layer split
 * can be reset with invalidateRenderLayers, and recalculateBounds refreshes an item's cached box
 * in place.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.google.common.primitives.Ints;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.wall.Wall;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor3d.model.Material3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scene3DRenderData {

    /**
     * Depth test passes when the fragment depth is less than or equal to the stored depth, and the
     * false flag turns depth writes off. Surfaces lying in the same plane can then all be drawn
     * without the first one hiding the rest. This one instance is set on every no-depth-write
     * material.
     */
    private final static DepthTestAttribute ATTRIBUTE_DEPTH_NO_WRITE = new DepthTestAttribute(GL20.GL_LEQUAL, false);

    /**
     * Wraps a door or wall item with the union bounds of its instances; for walls it also keeps
     * the wall's geometry so the thickness on either side of a point can be judged.
     */
    public static class NavigationObstacle {

        public final Item item;
        public final BoundingBox bounds;

        /**
         * These three are set only for walls and are null for any other item, so the thickness
         * methods work only on wall obstacles.
         */
        private final WallsInfoWall itemWallInfo;
        private final Vector2 wallInsideDirection;
        private final Vector2 origin;

        private NavigationObstacle(Item item, BoundingBox bounds) {
            this.item   = item;
            this.bounds = bounds;

            if(item instanceof ItemWall) {
                WallsInfo wallsInfo = ((ItemWall)item).getParentGround().getWallsInfo();

                this.itemWallInfo = wallsInfo.get((Wall) item);
                // The wall's middle-line direction rotated a quarter turn gives the normal
                // pointing to the side this code treats as inside; the copy leaves the middle
                // line's own direction vector unchanged.
                this.wallInsideDirection = new Vector2(itemWallInfo.middle.direction).rotate90(1);
                this.origin = wallsInfo.getOrigin();
            } else {
                this.itemWallInfo = null;
                this.wallInsideDirection = null;
                this.origin = null;
            }
        }

        /**
         * Returns the wall width minus 5 for points on the inner side and a flat 5 on the outer
         * side; for a wall of width 20 that is 15 inside and 5 outside.
         */
        public float getWallThicknessForPosition(Vector3 point) {
            return !isPointOnOuterSide(point) ? itemWallInfo.wall.getWidth() - 5.0f : 5.0f;
        }

        /**
         * Maps the 3D point onto the wall plane using x and z, shifts it by the walls' origin and
         * the middle line's start, and checks the sign of its dot product with the inside normal.
         * Negative means the point lies opposite that normal; a point exactly on the line counts
         * as inner.
         */
        private boolean isPointOnOuterSide(Vector3 point) {
            return wallInsideDirection.dot(
                    point.x - origin.x - itemWallInfo.middle.start.x,
                    point.z - origin.y - itemWallInfo.middle.start.y) < 0;
        }

    }

    final ItemProject itemProject;

    /**
     * listItems holds every tree item of floors up to the active one; listItemsVisible holds the
     * project tree items that have at least one instance, in tree order.
     */
    final Item[] listItems;
    final Item[] listItemsVisible;

    /**
     * Instances in draw order: grid instances first, then the rest grouped by item in visible-item
     * order.
     */
    final Model3DInstance[] list;
    final Map<Item, BoundingBox> mapBounds;
    final Map<Item, Model3DInstance[]> mapInstances;

    /**
     * Instances with no render plane. In the two coplanar arrays, entry i of each holds copies of
     * the same plane's instances sorted by sublayer.
     */
    final Model3DInstance[] renderGeneric;
    final Model3DInstance[][] renderCoplanar;
    final Model3DInstance[][] renderCoplanarNoDepthWrite;

    /**
     * Built on first request and kept for the life of this object.
     */
    private NavigationObstacle[] listObstacles = null;

    private final Object lock = new Object();
    /**
     * Two arrays of indices into renderCoplanarNoDepthWrite, opaque layers then layers with
     * blended walls; rebuilt lazily after invalidation.
     */
    private int[][] layers = null;

    Scene3DRenderData(ItemProject itemProject) {
        this(itemProject, new Model3DInstance[0]);
    }

    /**
     * The assignments depend on each other: sort reads listItemsVisible, and the bounds and
     * instance maps read the sorted list, so their order must stay as is.
     */
    Scene3DRenderData(ItemProject itemProject, Model3DInstance[] instances) {
        this.itemProject        = itemProject;
        this.listItems          = createItems();
        this.listItemsVisible   = createItemsVisible(instances);
        this.list               = sort(instances);
        this.mapBounds          = createBounds();
        this.mapInstances       = createMap();
        {
            List<Model3DInstance> generic = new ArrayList<>();
            List<Model3DInstance[]> coplanar = new ArrayList<>();
            List<Model3DInstance[]> coplanarNoDepthWrite = new ArrayList<>();
            {
                //Fill initial plane sets
                Map<RenderPlane, List<Model3DInstance>> mapByPlane = new HashMap<>();
                {
                    // Instances are grouped with RenderPlane as a hash key, so instances whose
                    // planes are equal share one group.
                    for (Model3DInstance instance : list) {
                        RenderPlane plane = instance.model.plane;
                        if (plane == null) {
                            generic.add(instance);
                        } else {
                            if (!mapByPlane.containsKey(plane)) {
                                mapByPlane.put(plane, new ArrayList<Model3DInstance>());
                            }
                            mapByPlane.get(plane).add(instance);
                        }
                    }
                }
                {
                    //Break down planes containing grid items
                    if(!mapByPlane.isEmpty()) {
                        // Scratch lists reused by every add call; add clears them first and copies
                        // them out with toArray, so no stored group refers to them.
                        List<Model3DInstance> listTemp0 = new ArrayList<>();
                        List<Model3DInstance> listTemp1 = new ArrayList<>();
                        List<Model3DInstance> listTemp2 = new ArrayList<>();
                        Set<RenderPlane> keys = mapByPlane.keySet();
                        List<RenderPlane> listRemove = new ArrayList<>();
                        // Planes that hold any grid instance are emitted first, so grid planes get
                        // the lowest indices in both coplanar arrays; break keeps each plane from
                        // being added more than once.
                        for (RenderPlane plane : keys) {
                            List<Model3DInstance> list = mapByPlane.get(plane);
                            for (Model3DInstance instance : list) {
                                if (instance.item instanceof ItemGrid) {
                                    listRemove.add(plane);
                                    //Add those planes separately
                                    add(coplanar, coplanarNoDepthWrite, list, listTemp0, listTemp1, listTemp2);
                                    break;
                                }
                            }
                        }
                        // Removed after the loop because the key set cannot be changed while it is
                        // being iterated.
                        for(RenderPlane plane : listRemove) {
                            mapByPlane.remove(plane);
                        }

                        //Add remaining planes
                        for (RenderPlane plane : mapByPlane.keySet()) {
                            add(coplanar, coplanarNoDepthWrite, mapByPlane.get(plane), listTemp0, listTemp1, listTemp2);
                        }
                    }
                }
            }
            this.renderGeneric               = generic.toArray(new Model3DInstance[generic.size()]);
            this.renderCoplanar              = coplanar.toArray(new Model3DInstance[coplanar.size()][]);
            this.renderCoplanarNoDepthWrite  = coplanarNoDepthWrite.toArray(new Model3DInstance[coplanarNoDepthWrite.size()][]);
        }
    }

    /**
     * Updates the item's existing BoundingBox object in place rather than replacing it, so anyone
     * holding that box sees the change. The box is reset to the first matching instance's bounds
     * and extended by the rest. Items without a cached box are ignored, and obstacle boxes are not
     * touched.
     */
    void recalculateBounds(Item item) {
        if(mapBounds.containsKey(item)) {
            BoundingBox box = null;
            for (Model3DInstance instance : list) {
                if (instance.item == item) {
                    if(box == null) {
                        box = mapBounds.get(item).set(instance.bounds);
                    } else {
                        box.ext(instance.bounds);
                    }
                }
            }
        }
    }

    /**
     * Builds the obstacles once; every later call, from any thread, gets the same array.
     */
    NavigationObstacle[] getNavigationObstacles() {
        synchronized (lock) {
            if(listObstacles == null) {
                listObstacles = createObstacles();
            }
            return listObstacles;
        }
    }

    /**
     * Collects tree items of floors 0 through the active floor, clamped to the last floor: with 3
     * floors and active floor 5, floors 0 to 2 are read. With no floors or a negative active floor
     * the loop does not run. Null floor slots are skipped.
     */
    private Item[] createItems() {
        List<Item> list = new ArrayList<>();

        if(itemProject != null) {
            ItemFloor[] floors = itemProject.getFloorArray();
            int floor = Math.min(itemProject.getActiveFloorNumber(), floors.length - 1);

            for (int i = 0; i <= floor; i++) {
                ItemFloor itemFloor = floors[i];
                if(itemFloor != null) {
                    list.addAll(itemFloor.getTreeList());
                }
            }
        }

        return list.toArray(new Item[list.size()]);
    }

    /**
     * Filters the project tree list through its iterator, dropping items that no instance points
     * to by reference while keeping tree order. Cost grows with items times instances.
     */
    private Item[] createItemsVisible(Model3DInstance[] instances) {
        Item[] items;
        if(itemProject != null) {
            List<Item> list = itemProject.getTreeList();
            for (Iterator<Item> iterator = list.iterator(); iterator.hasNext(); ) {
                Item item = iterator.next();
                boolean found = false;
                for(Model3DInstance instance : instances) {
                    if(instance.item == item) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    iterator.remove();
                }
            }
            items = list.toArray(new Item[list.size()]);
        } else {
            items = new Item[0];
        }
        return items;
    }

    /**
     * Groups instances by item, keeping each item's instances in the sorted draw order.
     */
    private Map<Item, Model3DInstance[]> createMap() {
        Map<Item, List<Model3DInstance>> map = new HashMap<>();
        Map<Item, Model3DInstance[]> result = new HashMap<>();

        for (Model3DInstance instance : list) {
            if(!map.containsKey(instance.item)) {
                map.put(instance.item, new ArrayList<Model3DInstance>());
            }
            map.get(instance.item).add(instance);
        }

        Set<Item> items = map.keySet();
        for(Item item : items) {
            List<Model3DInstance> instances = map.get(item);
            result.put(item, instances.toArray(new Model3DInstance[instances.size()]));
        }

        return result;
    }

    /**
     * Starts each item's box as a copy of its first instance's bounds and extends it with the
     * rest, giving the union of all its instances.
     */
    private Map<Item, BoundingBox> createBounds() {
        Map<Item, BoundingBox> map = new HashMap<>();

        for (Model3DInstance instance : list) {
            if(!map.containsKey(instance.item)) {
                map.put(instance.item, new BoundingBox(instance.bounds));
            } else {
                map.get(instance.item).ext(instance.bounds);
            }
        }

        return map;
    }

    /**
     * Grid instances come first in input order; then come the instances of each visible non-grid
     * item, in input order. A non-grid instance whose item is not in listItemsVisible is left out,
     * and listItemsVisible must already be set.
     */
    private Model3DInstance[] sort(Model3DInstance[] list) {
        List<Model3DInstance> result = new ArrayList<>();

        for(Model3DInstance instance : list) {
            if(instance.item instanceof ItemGrid) {
                result.add(instance);
            }
        }

        for(Item item : listItemsVisible) {
            if(!(item instanceof ItemGrid)) {
                for(Model3DInstance instance : list) {
                    if(instance.item == item) {
                        result.add(instance);
                    }
                }
            }
        }

        return result.toArray(new Model3DInstance[result.size()]);
    }

    /**
     * Picks each door and each non-hidden wall once, in draw order, then builds fresh union boxes
     * for them, so these boxes share no state with mapBounds.
     */
    private NavigationObstacle[] createObstacles() {
        List<Item> list = new ArrayList<>();
        List<NavigationObstacle> result = new ArrayList<>();

        for (Model3DInstance instance : this.list) {
            if(!list.contains(instance.item) && (instance.item instanceof ItemDoor || instance.item instanceof ItemWall && !((ItemWall) instance.item).hidden)) {
                list.add(instance.item);
            }
        }

        for(Item item : list) {
            BoundingBox box = null;
            for (Model3DInstance instance : this.list) {
                if (instance.item == item) {
                    if(box == null) {
                        box = new BoundingBox(instance.bounds);
                    } else {
                        box.ext(instance.bounds);
                    }
                }
            }
            if(box != null) {
                result.add(new NavigationObstacle(item, box));
            }
        }

        return result.toArray(new NavigationObstacle[result.size()]);
    }

    /**
     * Turns one plane's instances into one entry in each coplanar list; empty input adds nothing,
     * so both lists keep the same length.
     */
    private void add(List<Model3DInstance[]> coplanar, List<Model3DInstance[]> coplanarNoDepthWrite, List<Model3DInstance> list, List<Model3DInstance> listTemp, List<Model3DInstance> listTempNoDepthWrite, List<Model3DInstance> listTempSimple) {
        if(!list.isEmpty()) {
            listTemp.clear();
            listTempNoDepthWrite.clear();
            listTempSimple.clear();

            //Add to list with order
            for(Model3DInstance instance : list) {
                // Stable insertion by sublayer: the new instance goes after all entries with an
                // equal or lower sublayer, so ties keep input order. Inserting sublayer 1 into [0,
                // 2] stops at index 1; inserting 2 goes after the existing 2.
                int index = 0;
                for(Model3DInstance instanceTemp : listTemp) {
                    if(instanceTemp.model.plane.sublayer > instance.model.plane.sublayer) {
                        break;
                    }
                    index++;
                }
                listTemp.add(index, instance);
            }
            // Both copies are made from the same sorted list, so index j refers to the same source
            // instance in the two arrays.
            for(Model3DInstance instance : listTemp) {
                listTempNoDepthWrite.add(createInstanceNoDepthWrite(instance));
                listTempSimple.add(createInstanceSimpleMaterial(instance));
            }
            coplanar.add(listTempSimple.toArray(new Model3DInstance[listTempSimple.size()]));
            coplanarNoDepthWrite.add(listTempNoDepthWrite.toArray(new Model3DInstance[listTempNoDepthWrite.size()]));
        }
    }

    /**
     * Copies the instance's ModelInstance and passes it to Material3D.createMaterials3D with a
     * Material3D built on an empty Material; the source instance is left unchanged.
     */
    private Model3DInstance createInstanceSimpleMaterial(Model3DInstance instance) {
        Model3DInstance result = new Model3DInstance(instance, new ModelInstance(instance.instance));
        Material3D.createMaterials3D(result.instance, new Material3D(new Material(), false));
        return result;
    }

    /**
     * Copies the instance and its materials through Material3D.createMaterials3D, then adds the
     * no-write depth test to each non-null material.
     */
    private Model3DInstance createInstanceNoDepthWrite(Model3DInstance instance) {
        Model3DInstance result = new Model3DInstance(instance, new ModelInstance(instance.instance));
        Material3D.createMaterials3D(result.instance);
        for(Material material : result.instance.materials) {
            if(material != null) {
                material.set(ATTRIBUTE_DEPTH_NO_WRITE);
            }
        }
        return result;
    }

    /**
     * Splits coplanar layer indices into opaque and transparent sets once and caches them. For
     * three layers where only layer 1 has a blended wall, the result is {{0, 2}, {1}}.
     */
    int[][] getRenderLayers() {
        synchronized (lock) {
            if (layers == null) {
                List<Integer> list = new ArrayList<>();
                List<Integer> listTransparent = new ArrayList<>();
                for (int i = 0; i < renderCoplanarNoDepthWrite.length; i++) {
                    if (isRenderLayerTransparent(i)) {
                        listTransparent.add(i);
                    } else {
                        list.add(i);
                    }
                }
                layers = new int[][]{Ints.toArray(list), Ints.toArray(listTransparent)};
            }
            return layers;
        }
    }

    /**
     * Drops the cached split so the next getRenderLayers call reads the current blending state.
     */
    void invalidateRenderLayers() {
        synchronized (lock) {
            layers = null;
        }
    }

    /**
     * A layer is transparent when any of its wall instances has a material with an enabled
     * BlendingAttribute; other item types never make a layer transparent.
     */
    private boolean isRenderLayerTransparent(int layer) {
        Model3DInstance[] instances = renderCoplanarNoDepthWrite[layer];
        for(Model3DInstance instance : instances) {
            if(instance.item instanceof ItemWall) {
                for(Material material : instance.instance.materials) {
                    BlendingAttribute blending = (BlendingAttribute) material.get(BlendingAttribute.Type);
                    if(blending != null && blending.blended) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
