/*
 * A libGDX Material subclass that adds a line width and a colour-mask flag, plus helpers that swap
 * a ModelInstance's materials for Material3D objects. Each swap replaces the entry in
 * instance.materials and then walks the node tree, repointing node parts that referenced the old
 * object, so the list and the nodes stay consistent.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.utils.Array;

public class Material3D extends Material {
    /**
     * Gives each material built without a source a distinct id: the first is __m3d__0, the next
     * __m3d__1.
     */
    private static int counter = 0;

    public final float lineWidth;
    public final boolean colorMask;

    /**
     * Defaults are a line width of 1 and the colour mask on.
     */
    public Material3D() {
        this(1f);
    }

    public Material3D(boolean colorMask) {
        this(1f, colorMask);
    }

    public Material3D(float lineWidth) {
        this(lineWidth, true);
    }

    private Material3D(float lineWidth, boolean colorMask) {
        super("__m3d__" + counter++);
        this.lineWidth = lineWidth;
        this.colorMask = colorMask;
    }

    public Material3D(final Material material) {
        this(material, 1f);
    }

    public Material3D(final Material material, boolean colorMask) {
        this(material, 1f, colorMask);
    }

    public Material3D(final Material material, float lineWidth) {
        this(material, lineWidth, true);
    }

    /**
     * Attributes come from the given material through Material's copy constructor. Line width and
     * mask come only from the arguments.
     */
    private Material3D(final Material material, float lineWidth, boolean colorMask) {
        super(material);
        this.lineWidth = lineWidth;
        this.colorMask = colorMask;
    }

    /**
     * Replaces each material that has an id with a Material3D built from the source entry with the
     * same id. Materials with a null id are left as they are. Throws when an id has no match in
     * source.
     */
    public static void createMaterials3D(final ModelInstance instance, final Array<Material> source) {
        for (int i = 0; i < instance.materials.size; i++) {
            Material material = instance.materials.get(i);
            if (material.id == null) {
                continue;
            }
            final Material3D newMaterial = createMaterial3D(material, source);
            instance.materials.set(i, newMaterial);
            replaceMaterial(instance.nodes, material, newMaterial);
        }
    }

    public static void createMaterials3D(final ModelInstance instance) {
        createMaterials3D(instance, (Material3D) null);
    }

    /**
     * When material3D is null, each non-null material gets its own copy with defaults. Otherwise
     * every slot is set to the one given instance.
     */
    public static void createMaterials3D(final ModelInstance instance, final Material3D material3D) {
        for (int i = 0; i < instance.materials.size; i++) {
            Material material = instance.materials.get(i);
            if (material == null) {
                continue;
            }
            final Material3D newMaterial;
            if (material3D == null) {
                newMaterial = new Material3D(material);
            } else {
                newMaterial = material3D;
            }
            instance.materials.set(i, newMaterial);
            replaceMaterial(instance.nodes, material, newMaterial);
        }
    }

    /**
     * Compares by reference and recurses into child nodes, so nested nodes are covered.
     */
    private static void replaceMaterial(final Iterable<Node> list, final Material from, final Material to) {
        for (Node node : list) {
            for (int ii = 0; ii < node.parts.size; ii++) {
                final NodePart nodePart = node.parts.get(ii);
                if (nodePart.material == from) {
                    nodePart.material = to;
                }
            }
            replaceMaterial(node.getChildren(), from, to);
        }
    }

    /**
     * Linear search by id, and the first match wins. A Material3D match passes on its width and
     * mask, while a plain Material gets width 1 and mask true.
     */
    public static Material3D createMaterial3D(final Material target, final Array<Material> source) {
        for (int i = 0; i < source.size; i++) {
            if (target.id.equals(source.get(i).id)) {
                final Material material = source.get(i);
                final float width;

                if (material instanceof Material3D) {
                    width = ((Material3D)material).lineWidth;
                } else {
                    width = 1f;
                }

                return new Material3D(material, width, !(material instanceof Material3D) || ((Material3D)material).colorMask);
            }
        }
        throw new RuntimeException("Material not found");
    }
}
