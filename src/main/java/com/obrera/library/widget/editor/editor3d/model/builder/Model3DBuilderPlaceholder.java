/*
 * Draws a grey wireframe cube of side 1 centred on the origin, reusing the selection-box drawing
 * of Model3DBuilderSelected with its own colour and material.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.widget.editor.editor3d.model.Material3D;

public class Model3DBuilderPlaceholder extends Model3DBuilderSelected {
    /**
     * Static, so every placeholder model shares this one material.
     */
    private final static Material material = new Material3D(4);

    public Model3DBuilderPlaceholder() {
        super(new BoundingBox(new Vector3(-.5f, -.5f, -.5f), new Vector3(.5f, .5f, .5f)));
    }

    @Override
    protected void setupColor(MeshPartBuilder partBuilder) {
        partBuilder.setColor(0.5f, 0.5f, 0.5f, 1);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }
}
