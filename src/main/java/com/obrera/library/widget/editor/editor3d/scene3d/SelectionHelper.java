/*
 * Picks the scene item under a pointer ray and keeps two pieces of shared state: the picked item's
 * instances and a separate highlight instance. select tests visible ground items first, then
 * objects and opaque walls, and falls back to transparent items only when nothing else matched.
 * Hits are compared by squared distance from the ray origin to triangle hits found by walking node
 * meshes. Every selection change first goes through setModelSelected, which restores the old
 * walls' materials and disposes the old highlight model before the new state is stored.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderWall;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderSelected;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderWall;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

class SelectionHelper {
    /**
     * When true, select and setSelected return false and leave the selection untouched.
     */
    private final boolean readOnly;
    private Model3DInstance selection = null;
    /**
     * Only element 0's item decides how the selection is drawn and cleared; setSelected(Item)
     * fills it with at most one instance.
     */
    private Model3DInstance[] selected = null;
    /**
     * Scratch buffer for one triangle (3 vertices × xyz), overwritten for every triangle tested in
     * getNodeTrianglesDistance.
     */
    private final float[] vertices = new float[3 * 3];

    SelectionHelper(boolean readOnly){
        this.readOnly = readOnly;
    }

    Model3DInstance getSelection() {
        return selection;
    }

    Model3DInstance[] getSelected() {
        return selected;
    }

    /**
     * Restores any selected wall materials, posts disposal of the highlight model and nulls both
     * fields.
     */
    void clearSelect(Model3DInstance[] list) {
        setModelSelected(null, null, list);
    }

    /**
     * True only if the ray crosses the bounds of every selected instance; false when nothing is
     * selected.
     */
    public boolean getIsOnSelected(Ray ray) {
        if (selected != null) {
            for (final Model3DInstance selected : selected) {
                if (!Intersector.intersectRayBoundsFast(ray, selected.bounds)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** @return selected**/
    public boolean select(Ray ray, ViewOptions viewOptions, Scene3DRenderData renderData, HelperRenderTransparentWalls helperRenderTransparentWalls) {
        if (readOnly) {
            return false;
        }
        // Scratch point that getDistance overwrites with each hit.
        final Vector3 intersection = new Vector3();

        Item selectionGround = null, selectionObjects = null;
        Float distanceGround = null, distanceObjects = null;

        for (Item item : renderData.listItemsVisible) {
            if (!(item instanceof ItemGround)) {
                continue;
            }

            if (!Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                continue;
            }

            // A null distance means the bounds were crossed but no triangle was hit; such a
            // candidate still fills an empty slot but is replaced by any later candidate, and with
            // <= ties also go to the later item.
            final Float distanceTemp = getDistance(ray, intersection, renderData.mapInstances.get(item));

            if (distanceGround == null || distanceTemp != null && distanceTemp <= distanceGround) {
                selectionGround = item;
                distanceGround = distanceTemp;
            }
        }

        for (Item item : renderData.listItemsVisible) {
            // Objects count only when viewOptions.objects is on; walls count only while not
            // transparent.
            if (!(viewOptions.objects && (item instanceof ItemNs || item instanceof ItemPr) || (item instanceof ItemWall && !helperRenderTransparentWalls.isTransparent(item, renderData.list)))) {
                continue;
            }

            if (!Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                continue;
            }

            final Float distanceTemp = getDistance(ray, intersection, renderData.mapInstances.get(item));

            // A wall whose triangles were missed (null distance) cannot replace a ground hit, so
            // ground wins over a wall hit only by its bounds.
            if ((distanceObjects == null || distanceTemp != null && distanceTemp <= distanceObjects) && (!(item instanceof ItemWall) || selectionGround == null || distanceTemp != null)) {
                selectionObjects = item;
                distanceObjects = distanceTemp;
            }
        }

        // An object or wall hit beats the ground regardless of distance.
        Item selection = selectionObjects != null ? selectionObjects : selectionGround;
        Float distance = distanceObjects != null ? distanceObjects : distanceGround;

        // Transparent items are tried only as a last resort; the strict < keeps the earlier item
        // on ties.
        if (selection == null) {
            for (Item item : renderData.listItemsVisible) {
                if (!helperRenderTransparentWalls.isTransparent(item, renderData.list)) {
                    continue;
                }

                if (!Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                    continue;
                }

                final Float distanceTemp = getDistance(ray, intersection, renderData.mapInstances.get(item));

                if (distance == null || distanceTemp != null && distanceTemp < distance) {
                    selection = item;
                    distance = distanceTemp;
                }
            }
        }
        // an object stays selected rather than switching to the ground
        final Item itemOld = selected == null ? null : selected[0].item;

        if (selection != null && selection instanceof ItemGround && itemOld != null && (itemOld instanceof ItemPr || itemOld instanceof ItemNs)) {
            selection = null;
        }

        return setSelected(selection, renderData.list);
    }

    /**
     * Takes the first instance whose item is the same object (==) as selection; when none matches,
     * the null array clears the selection.
     */
    public boolean setSelected(Item selection, Model3DInstance[] list) {
        if (readOnly) {
            return false;
        }

        final List<Model3DInstance> selected = new ArrayList<>();

        for (Model3DInstance data : list) {
            if (data.item == selection) {
                selected.add(data);
                break;
            }
        }
        return setSelected(selected.isEmpty() ? null : selected.toArray(new Model3DInstance[selected.size()]), list);
    }

    /**
     * Clearing first is required so the previous walls get their normal material back and the
     * previous highlight is disposed before the new state is set.
     */
    private boolean setSelected(Model3DInstance[] selected, Model3DInstance[] list) {
        setModelSelected(null, null, list);

        final Item selection = selected == null ? null : selected[0].item;

        // A null or grid selection leaves nothing selected and reports false.
        if (selection == null || selection instanceof ItemGrid) {
            return false;
        }

        Model3DInstance selectionInstance = null;

        // Walls and rooms are shown by recolouring wall sides, so selectionInstance stays null;
        // other items get a highlight model built from the selected instances, placed at the first
        // instance's zOffset.
        if (selection instanceof ItemWall) {
            setWallsSelected(getWallInstances(new ItemWall[]{(ItemWall) selection}, list), true);
        } else if (selection instanceof ItemRoom) {
            setWallsSelected(getWallInstances(((ItemRoom) selection).getChildren(), list), true);
        } else {
            Model3DBuilderSelected model3DBuilderSelected = new Model3DBuilderSelected(selected);
            selectionInstance = new Model3DInstance(model3DBuilderSelected, selection, model3DBuilderSelected.build(null), selected[0].zOffset, null, true);
        }

        setModelSelected(selected, selectionInstance, list);
        return true;
    }

    /**
     * Returns the smallest squared hit distance over all nodes of all given instances, or null if
     * nothing was hit.
     */
    private Float getDistance(Ray ray, Vector3 intersection, Model3DInstance[] list) {
        Float distance = null;
        for (Model3DInstance selected : list) {
            final float[] transform = selected.instance.transform.getValues();
            final String ignore;

            if (selected.item instanceof ItemRoom) {
                // For rooms, mesh parts with id "ceil" are left out of the test.
                ignore = "ceil";
            } else {
                ignore = null;
            }
            for (Node node : selected.instance.nodes) {
                Float distanceTemp = null;
                try {
                    distanceTemp = getNodeTrianglesDistance(node, transform, ignore, ray, intersection);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An out-of-range index is rethrown naming the model id for ItemNs, or the
                    // item class otherwise.
                    throw new RuntimeException("Invalid vertex count for " + (selected.item instanceof ItemNs ? ((ItemNs) selected.item).getModelId() : selected.item.getClass().getName()));
                }
                if (distance == null || (distanceTemp != null && distanceTemp < distance)) {
                    distance = distanceTemp;
                }
            }
            // A placeholder with no triangle hit falls back to the point where the ray meets its
            // bounds.
            if (distance == null && selected.placeholder) {
                Intersector.intersectRayBounds(ray, selected.bounds, intersection);
                distance = intersection.sub(ray.origin).len2();
            }
        }
        return distance;
    }

    /**
     * Recurses into children first, then tests this node's GL_TRIANGLES parts, returning the
     * minimum squared distance or null.
     */
    private Float getNodeTrianglesDistance(Node node, float[] transform, String ignore, Ray ray, Vector3 intersection) {
        Float distance = null;
        for (Node child : node.getChildren()) {
            final Float distanceChild = getNodeTrianglesDistance(child, transform, ignore, ray, intersection);
            if (distanceChild != null && (distance == null || distanceChild < distance)) {
                distance = distanceChild;
            }
        }

        Mesh meshLast = null;
        float[] vertices = null;
        short[] indices = null;
        int vertexSize = 0;
        VertexAttribute attribute = null;

        for (NodePart nodePart : node.parts) {
            if (nodePart.meshPart.primitiveType != GL20.GL_TRIANGLES || ignore != null && ignore.equals(nodePart.meshPart.id)) {
                continue;
            }
            final Mesh mesh = nodePart.meshPart.mesh;
            // size here is the count of indices used by this part, read from offset.
            final int end = nodePart.meshPart.offset + nodePart.meshPart.size;

            // Vertex and index data are copied only when the mesh differs from the previous
            // part's, so consecutive parts on one mesh share the copies.
            if (meshLast == null || meshLast != mesh) {
                meshLast = mesh;
                // getVertexSize is in bytes; dividing by 4 gives floats per vertex, e.g.
                // position+normal+uv = 32 bytes → 8 floats.
                vertexSize = mesh.getVertexSize() / 4;
                attribute = mesh.getVertexAttribute(Usage.Position);
                vertices = new float[mesh.getNumVertices() * vertexSize];
                indices = new short[mesh.getNumIndices()];

                mesh.getIndices(indices);
                mesh.getVertices(vertices);
            }
            for (int i = nodePart.meshPart.offset, v = 0; i < end; ) {
                for (int c = 0; c < 3; c++) {
                    // Each index picks a vertex; multiplying by vertexSize and adding the position
                    // attribute's offset gives the start of its position in the float array; the
                    // inner loop advances i by 3 per triangle.
                    int vi = indices[i++] * vertexSize + attribute.offset;
                    if (vi >= 0) {
                        this.vertices[v++] = vertices[vi++];
                        this.vertices[v++] = vertices[vi++];
                        this.vertices[v++] = vertices[vi];
                    }
                }
                // Transforms the three points by the instance transform so they are in the same
                // space as the ray.
                Matrix4.prj(transform, this.vertices, 0, 3, 3);
                if (Intersector.intersectRayTriangles(ray, this.vertices, intersection)) {
                    // Squared length avoids a square root; the ordering matches true distance,
                    // e.g. hits at 2 and 3 units give 4 and 9.
                    final float dist2 = intersection.sub(ray.origin).len2();
                    if (distance == null || dist2 < distance) {
                        distance = dist2;
                    }
                }

                // Resets the write position so the next triangle overwrites the scratch buffer
                // from the start.
                v = 0;
            }
        }
        return distance;
    }

    /**
     * Restores the old walls before the fields are overwritten, because afterwards the previous
     * item is no longer reachable.
     */
    private void setModelSelected(Model3DInstance[] selected, Model3DInstance selection, Model3DInstance[] list) {
        if (this.selected != null) {
            Item item = this.selected[0].item;

            if (item instanceof ItemWall) {
                setWallsSelected(getWallInstances(new ItemWall[]{(ItemWall) item}, list), false);
            } else if (item instanceof ItemRoom) {
                setWallsSelected(getWallInstances(((ItemRoom) item).getChildren(), list), false);
            }
        }
        if (this.selection != null) {
            final Model model = this.selection.instance.model;
            // Disposal is deferred through post instead of being called directly.
            AndroidApplicationCompatible.post(model::dispose);
        }
        this.selected = selected;
        this.selection = selection;
    }

    /**
     * The result has one slot per wall; slots for walls without an instance stay null, which
     * setWallSelected skips. A null list yields an empty array.
     */
    private Model3DInstance[] getWallInstances(ItemWall[] walls, Model3DInstance[] list) {
        if (list == null) {
            return new Model3DInstance[0];
        }

        final Model3DInstance[] result = new Model3DInstance[walls.length];
        int offset = 0;

        for (ItemWall wall : walls) {
            for (Model3DInstance data : list) {
                if (data.item == wall) {
                    result[offset++] = data;
                    break;
                }
            }
        }
        return result;
    }

    private void setWallsSelected(Model3DInstance[] list, boolean selected) {
        for (Model3DInstance data : list) {
            setWallSelected(data, selected);
        }
    }

    /**
     * Swaps the wall's "side" material between the selected and the normal wall material.
     */
    private void setWallSelected(Model3DInstance data, boolean selected) {
        if (data == null) {
            return;
        }
        (selected ? Model3DBuilderWall.materialSelected : BuilderWall.material).setToMaterial3D(null, data.instance.getMaterial("side"), null);
    }

}
