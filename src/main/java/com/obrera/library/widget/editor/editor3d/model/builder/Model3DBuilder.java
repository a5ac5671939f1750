/*
 * Base class for builders that turn an item into a Model3D with libGDX's ModelBuilder. A
 * subclass's build calls builderStart, adds mesh parts to the builder field, then calls
 * builderEnd, which clears the field, so builder is non-null only between those two calls.
 * builderEnd returns null when the model has no meshes or no nodes, and otherwise wraps it with
 * its bounding box and optional render plane.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

abstract public class Model3DBuilder {

    protected ModelBuilder builder = null;

    protected void builderStart() {
        builder = new ModelBuilder();
        builder.begin();
    }

    protected Model3D builderEnd() {
        return builderEnd(null);
    }

    protected Model3D builderEnd(RenderPlane relatedPlane) {
        Model model3D = builder.end();
        builder = null;

        return model3D == null || model3D.meshes.size <= 0 || model3D.nodes.size <= 0 ? null : new Model3D(
                model3D,
                model3D.calculateBoundingBox(new BoundingBox()),
                true,
                relatedPlane
        );
    }

    /**
     * buildBackground prepares resources such as textures ahead of build.
     */
    abstract public Model3D build(AssetManager3D manager);

    abstract public void buildBackground(AssetManager3D manager);
}
