/*
 * Builds three coloured line segments from the origin along the x, y and z axes. Each goes in its
 * own node and line part, with ids axisX, axisY and axisZ, sized from a 2D size converted to 3D
 * scale.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.editor3d.model.Material3D;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

public class Model3DBuilderTargetLines extends Model3DBuilder {
    private final static Material material = new Material3D(2);
    private final Vector2 size;

    public Model3DBuilderTargetLines(Vector2 size) {
        // Converts a copy, so the caller's vector is left unchanged.
        this.size = ItemLayout.to3DScale(new Vector2(size));
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        builderStart();

        // The two vectors are reset before every axis, and each createAxis call draws its line
        // before they are reused. The Y and Z axes both take their length from size.y.
        Vector3[] vectors = new Vector3[]{new Vector3(), new Vector3()};

        createAxis("axisX", vectors[0].set(0, 0, 0), vectors[1].set(size.x, 0, 0), 1, 0, 0);
        createAxis("axisY", vectors[0].set(0, 0, 0), vectors[1].set(0, size.y, 0), 0, 1, 0);
        createAxis("axisZ", vectors[0].set(0, 0, 0), vectors[1].set(0, 0, size.y), 0, 0, 1);

        return builderEnd();
    }

    private MeshPartBuilder createAxis(String id, Vector3 start, Vector3 end, float r, float g, float b) {
        // Each axis gets its own node, named the same as its part.
        builder.node().id = id;
        MeshPartBuilder partBuilder = builder.part(id, GL20.GL_LINES, 3, material);
        // Red, green or blue to match the axis, at 0.75 alpha.
        partBuilder.setColor(r, g, b, 0.75f);
        partBuilder.line(start, end);
        return partBuilder;
    }
}
