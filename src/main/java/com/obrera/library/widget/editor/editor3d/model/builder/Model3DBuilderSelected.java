/*
 * Builds a line wireframe box around the bounds of a selected model. The box has twelve edges:
 * four vertical sides plus a bottom and a top rectangle, all in one line part named selection.
 * Each half extent is widened by 0.01, so the lines sit just outside the bounds. Subclasses can
 * change the colour and material through setupColor and getMaterial.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

public class Model3DBuilderSelected extends Model3DBuilder {
    private final static Material material = new Material();
    /**
     * Full width, height and depth of the bounds, stored as x, y and z.
     */
    private final Vector3 vector = new Vector3();
    private final Vector3 vectorCenter = new Vector3();

    protected Model3DBuilderSelected(BoundingBox bb) {
        vector.set(bb.getWidth(), bb.getHeight(), bb.getDepth());
        vectorCenter.set(bb.getCenterX(), bb.getCenterY(), bb.getCenterZ());
    }

    public Model3DBuilderSelected(Model3DInstance[] selected) {
        // Only the first selected instance sets the bounds, so selected must hold at least one
        // element.
        this(selected[0].getModelBounds(new BoundingBox()));
    }

    protected Material getMaterial() {
        return material;
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    protected void setupColor(MeshPartBuilder partBuilder) {
        partBuilder.setColor(ItemMaterial.createColor3D(-16731288));
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        builderStart();

        MeshPartBuilder partBuilder = builder.part("selection", GL20.GL_LINES, 3, getMaterial());
        setupColor(partBuilder);

        // For bounds 2 wide centred at x = 0, w is 1.01, so the box spans x from -1.01 to 1.01.
        float w = (vector.x / 2) + .01f;
        float l = (vector.z / 2) + .01f;
        float h = (vector.y / 2) + .01f;

        createSides(
                vectorCenter.x - w,
                vectorCenter.y - h,
                vectorCenter.z - l,

                vectorCenter.x + w,
                vectorCenter.y + h,
                vectorCenter.z + l,

                partBuilder
        );

        // Bottom rectangle at the lowest y; createBox takes the x and z extents followed by the
        // height.
        createBox(
                vectorCenter.x - w,
                vectorCenter.z - l,

                vectorCenter.x + w,
                vectorCenter.z + l,

                vectorCenter.y - h,
                partBuilder);

        createBox(
                vectorCenter.x - w,
                vectorCenter.z - l,

                vectorCenter.x + w,
                vectorCenter.z + l,

                vectorCenter.y + h,
                partBuilder);

        return builderEnd();
    }

    /**
     * Draws the four vertical edges, one at each corner of the x/z footprint, running from y1 to
     * y2.
     */
    private void createSides(float x1, float y1, float z1, float x2, float y2, float z2, MeshPartBuilder partBuilder) {
        partBuilder.line(x1, y1, z1, x1, y2, z1);
        partBuilder.line(x2, y1, z2, x2, y2, z2);
        partBuilder.line(x2, y1, z1, x2, y2, z1);
        partBuilder.line(x1, y1, z2, x1, y2, z2);
    }

    /**
     * Despite the parameter names, y1 and y2 are z coordinates and z is the height. Each vertex is
     * placed as (x, z, y), so the rectangle lies flat at that height.
     */
    private void createBox(float x1, float y1, float x2, float y2, float z, MeshPartBuilder partBuilder) {
        partBuilder.line(x1, z, y1,  x2, z, y1); //t
        partBuilder.line(x2, z, y1,  x2, z, y2); //r
        partBuilder.line(x2, z, y2,  x1, z, y2); //b
        partBuilder.line(x1, z, y1,  x1, z, y2); //l
    }
}
