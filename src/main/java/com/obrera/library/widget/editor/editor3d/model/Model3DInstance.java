/*
 * Wraps a libGDX ModelInstance for one editor item so it can be placed and drawn in the 3D scene.
 * The main constructor creates the instance from a Model3D and adjusts materials for model-backed
 * ItemNs items. It then calls resetLayout, which computes the transform and world bounds;
 * setLayout runs resetLayout again after every layout change. resetLayout shares static scratch
 * objects guarded by a single lock. Each RenderableProviderInternal walks the node tree and hands
 * out every enabled part, only blended parts or only unblended parts, so opaque and transparent
 * geometry can be drawn in separate passes.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilder;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderModel;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderPlaceholder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Model3DInstance {

    /**
     * Extra height added to the offset of placed objects (ItemNs other than windows, and ItemPr),
     * but only when the offset is positive and the instance is not a selection box.
     */
    private static final float Z_OFFSET_MODEL = 0.1f;

    /**
     * Orders materials by the integer before the first "__" in their id; a null id or one without
     * "__" sorts as 0.
     */
    private static final Comparator<Material> comparator = (lhs, rhs) -> compare(lhs.id, rhs.id);
    private static final Comparator<ModelMaterial> comparatorModel = (lhs, rhs) -> compare(lhs.id, rhs.id);

    /**
     * Guards the static scratch layout, vector and matrices below, which resetLayout reuses for
     * every instance.
     */
    private static final Object lock = new Object();

    private static final ItemLayout layout = new ItemLayout();
    private static final Vector3 vector = new Vector3();
    private static final Matrix4 matrix = new Matrix4();
    private static final Matrix4 matrixTemp = new Matrix4();

    public final boolean isGrid;
    public final boolean isObject;
    public final boolean placeholder;
    public final Item item;
    public final ModelInstance instance;
    public final Model3D model;
    public final BoundingBox bounds;
    public final float zOffset;
    public final RenderableProvider providerTransparent;
    public final RenderableProvider providerOpaque;
    public final RenderableProvider provider;

    public Model3DInstance(Model3DBuilder builder, Item item, Model3D model, float zOffset, AssetManager3D manager, boolean selectionBox) {
        this.bounds = new BoundingBox();
        this.item = item;
        this.isGrid = item instanceof ItemGrid;
        this.isObject = item instanceof ItemNs || item instanceof ItemPr;
        this.model = model;
        // Example: an ItemPr with offset 3 and no selection box gets 3.1; an offset of 0 stays 0
        // because only positive offsets are raised.
        this.zOffset = !selectionBox && zOffset > 0 && ((item instanceof ItemNs && !(item instanceof ItemWindow)) || item instanceof ItemPr) ? (zOffset + Z_OFFSET_MODEL) : zOffset;
        this.instance = model.createModelInstance();

        this.placeholder = builder instanceof Model3DBuilderPlaceholder;

        // Item materials are applied only when a model builder supplied them and a manager exists;
        // resetLayout runs afterwards and may overwrite the cull face set here.
        if (item instanceof ItemNs && builder instanceof Model3DBuilderModel && manager != null) {
            setInstanceMaterials(manager, ((Model3DBuilderModel) builder).getMaterials());
        }
        // With a null item, the transform stays as createModelInstance left it and the bounds stay
        // empty.
        if (item != null) {
            resetLayout(this, this.zOffset);
        }

        providerTransparent = new RenderableProviderInternal(this, true);
        providerOpaque = new RenderableProviderInternal(this, false);
        provider = new RenderableProviderInternal(this, null);
    }

    /**
     * Shares the source's item, model and the same bounds object with another ModelInstance; only
     * the unfiltered provider is built, so providerTransparent and providerOpaque are null on such
     * copies.
     */
    public Model3DInstance(Model3DInstance source, ModelInstance instance) {
        this.isGrid = source.isGrid;
        this.isObject = source.isObject;
        this.zOffset = source.zOffset;
        this.placeholder = source.placeholder;
        this.item = source.item;
        this.instance = instance;
        this.model = source.model;
        this.bounds = source.bounds;
        this.providerTransparent = null;
        this.providerOpaque = null;
        this.provider = new RenderableProviderInternal(this, null);
    }

    /**
     * Placeholders get bounds derived by the helper from the item and the model bounds; other
     * instances copy the untransformed model bounds into out.
     */
    public BoundingBox getModelBounds(BoundingBox out) {
        return out.set(placeholder ? ItemLayout3DHelper.placeholderBounds(item, model.bounds, new BoundingBox()) : model.bounds);
    }

    /**
     * Needs a non-null item; the transform and bounds are rebuilt at once from the new layout.
     */
    public void setLayout(ItemLayout layout) {
        item.setLayout(layout);
        resetLayout(this, zOffset);
    }

    private void setInstanceMaterials(AssetManager3D manager, ItemMaterial[] modelItemMaterials) {

        boolean doubleSided = ((ItemNs) item).getModelDoubleSided();
        boolean isWindow = item instanceof ItemWindow;

        if (modelItemMaterials != null) {
            // Item materials address materials by their index in this id-sorted order, not the
            // instance's own order; positions past the end are skipped.
            Material[] materials = getMaterials(instance.materials);
            for (ItemMaterial itemMaterial : modelItemMaterials) {
                if (itemMaterial.position < materials.length) {
                    Material material = materials[itemMaterial.position];
                    if (material != null) {
                        manager.setMaterial(item, material, itemMaterial);
                    }
                }
            }
        }

        for (int i = 0; i < instance.materials.size; i++) {
            Material material = instance.materials.get(i);

            if (material.id != null) {
                String id = material.id.toLowerCase();

                // Foliage and grid materials switch from blending to an alpha test at 0.7, so
                // low-alpha pixels are discarded instead of blended.
                if (id.contains("__leaf") || id.contains("__leaves") || id.contains("__flower") || id.contains("__grid")) {
                    material.remove(BlendingAttribute.Type);
                    material.set(FloatAttribute.createAlphaTest(0.7f));
                }
                // Chrome, and blended window materials, lose the diffuse texture and get high
                // shininess with white ambient; the environment cubemap is added only if the
                // manager returns one.
                if (id.contains("__chrome") || (isWindow && material.has(BlendingAttribute.Type))) {
                    material.remove(TextureAttribute.Diffuse);
                    material.set(FloatAttribute.createShininess(200f));
                    material.set(ColorAttribute.createAmbient(Color.WHITE));
                    Cubemap environmentMap = manager.getEnvironmentMap();
                    if (environmentMap != null) {
                        material.set(new CubemapAttribute(CubemapAttribute.EnvironmentMap, environmentMap));
                    }
                }
            }

            // Plain diffuse textures are wrapped in TextureAttributeExtended once; attributes that
            // are already extended are left alone.
            if (material.has(TextureAttribute.Diffuse)) {
                TextureAttribute attribute = (TextureAttribute) material.get(TextureAttribute.Diffuse);
                if (attribute != null && !(attribute instanceof TextureAttributeExtended)) {
                    material.set(new TextureAttributeExtended(attribute));
                }
            }

            // Double-sided models draw both faces, others cull back faces; blended materials then
            // get a depth attribute with a false depth mask, so they do not write depth.
            material.set(IntAttribute.createCullFace(doubleSided ? GL20.GL_NONE : GL20.GL_BACK));
            if (material.has(BlendingAttribute.Type)) {
                material.set(new DepthTestAttribute(false));
            }
        }
    }

    /**
     * Example: "2__wood" against "10__metal" gives 2 - 10 = -8. A prefix before "__" that is not
     * an integer makes Integer.valueOf throw NumberFormatException.
     */
    private static int compare(String leftId, String rightId) {
        int left = leftId != null && leftId.contains("__") ? Integer.valueOf(leftId.split("__")[0]) : 0;
        int right = rightId != null && rightId.contains("__") ? Integer.valueOf(rightId.split("__")[0]) : 0;
        return left - right;
    }

    /**
     * Returns a sorted copy; the instance's own material array keeps its order.
     */
    private static Material[] getMaterials(Array<Material> sourceArray) {
        List<Material> source = new ArrayList<Material>();
        Collections.addAll(source, sourceArray.toArray(Material.class));
        Collections.sort(source, comparator);
        return source.toArray(new Material[source.size()]);
    }

    /**
     * Sorts the given array in place and returns that same array.
     */
    public static ModelMaterial[] getModelMaterials(ModelMaterial[] materials) {
        Arrays.sort(materials, comparatorModel);
        return materials;
    }

    /**
     * Builds the matrix as translation × rotation × scale × (placeholder transform or identity),
     * using mulLeft, so the placeholder transform is applied first and the translation last.
     */
    private static void resetLayout(Model3DInstance data, float zOffset) {
        synchronized (lock) {
            ItemLayout3DHelper.item(data.item, layout);
            // Swaps y and z to move from the layout's axes to the Y-up 3D axes.
            layout.getScale(vector).set(vector.x, vector.z, vector.y);
            // A horizontal flip mirrors along z and a vertical flip mirrors along x, by negating
            // that scale component.
            if (layout.isFlippedHorizontally()) vector.z *= -1;
            if (layout.isFlippedVertically()) vector.x *= -1;

            if (data.placeholder) {
                ItemLayout3DHelper.transformPlaceholder(data.item, matrix, matrixTemp);
            } else {
                matrix.idt();
            }
            matrix.mulLeft(matrixTemp.setToScaling(vector));

            layout.getRotation(vector);
            // Rotates about x, then about -y, then about z; exactly one flip adds 180 degrees to
            // the y angle, e.g. a horizontal flip only with y rotation 30 rotates by 210.
            matrix.mulLeft(matrixTemp.setToRotation(1, 0, 0, vector.x).rotate(0, -1, 0, vector.y + ((layout.isFlippedHorizontally() ^ layout.isFlippedVertically()) ? 180 : 0)).rotate(0, 0, 1, vector.z));
            // Position uses the same y/z swap; the floor offset is then added to the height before
            // conversion to 3D units.
            layout.getPosition(vector).set(vector.x, vector.z, vector.y);
            vector.y += zOffset;
            matrix.mulLeft(matrixTemp.setToTranslation(ItemLayout.to3DScale(vector)));

            // Exactly one flip reverses triangle winding, so front faces are culled instead of
            // back faces; ground items and double-sided ItemNs keep their cull face. This
            // overwrites the cull face set in setInstanceMaterials.
            if (!(data.item instanceof ItemGround) && (!(data.item instanceof ItemNs) || !((ItemNs) data.item).getModelDoubleSided())) {
                IntAttribute attribute = IntAttribute.createCullFace(layout.isFlippedHorizontally() ^ layout.isFlippedVertically() ? GL20.GL_FRONT : GL20.GL_BACK);
                for (Material material : data.instance.materials) {
                    material.set(attribute);
                }
            }
            data.instance.transform.set(matrix);
            // World bounds are the model bounds transformed by the final matrix; copies built with
            // the second constructor see the same result because they share this object.
            data.bounds.set(data.model.bounds).mul(matrix);
        }
    }

    /**
     * A null transparent flag passes every enabled part with a material; true passes only blended
     * parts; false passes only unblended ones.
     */
    private static class RenderableProviderInternal implements RenderableProvider {
        private final Model3DInstance instance;
        private final Boolean transparent;

        private RenderableProviderInternal(Model3DInstance instance, Boolean transparent) {
            this.instance = instance;
            this.transparent = transparent;
        }

        @Override
        public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
            // Reads the backing array of nodes directly, bounded by size rather than the array
            // length.
            Object[] nodes = instance.instance.nodes.items;
            for (int i = 0; i < instance.instance.nodes.size; i++) {
                getRenderables((Node) nodes[i], renderables, pool);
            }
        }

        private void getRenderables(Node node, Array<Renderable> renderables, Pool<Renderable> pool) {
            if (node != null) {
                for (int i = 0; i < node.parts.size; i++) {
                    NodePart part = node.parts.get(i);
                    if (part != null && part.enabled && part.material != null) {
                        if (transparent == null) {
                            renderables.add(instance.instance.getRenderable(pool.obtain(), node, part));
                        } else {
                            // A part counts as blended only if its BlendingAttribute exists and
                            // has its blended flag set.
                            boolean blended = part.material.has(BlendingAttribute.Type) && ((BlendingAttribute)part.material.get(BlendingAttribute.Type)).blended;
                            if ((transparent && blended) || (!transparent && !blended)) {
                                renderables.add(instance.instance.getRenderable(pool.obtain(), node, part));
                            }
                        }
                    }
                }
                // Recurses into children so nested nodes contribute their parts too.
                Iterable<Node> list = node.getChildren();
                for (Node child : list) {
                    getRenderables(child, renderables, pool);
                }
            }
        }
    }
}
