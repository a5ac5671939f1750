/*
 * Wraps a libGDX Model with its bounds and render plane, and creates instances whose materials are
 * fresh Material3D copies matched by id against the model's own materials.
 */
package com.obrera.library.widget.editor.editor3d.model;

import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public class Model3D implements Disposable {

    public final BoundingBox bounds;
    /**
     * dispose() releases the model only when this is true. The copy constructor shares the same
     * Model and flag.
     */
    private final boolean disposable;
    public final RenderPlane plane;
    private final Model model;

    public Model3D(@NonNull Model model, BoundingBox bounds, boolean disposable, RenderPlane plane) {
        this.model = model;
        this.disposable = disposable;
        this.bounds = bounds;
        this.plane = plane;
    }

    public Model3D(Model3D model) {
        this(model.model, model.bounds, model.disposable, model.plane);
    }

    @Override
    public void dispose() {
        if (disposable) {
            model.dispose();
        }
    }

    /**
     * Each instance gets new Material3D objects, so changing one instance's materials leaves the
     * model and other instances unchanged.
     */
    ModelInstance createModelInstance() {
        ModelInstance instance = new ModelInstance(model);
        Material3D.createMaterials3D(instance, model.materials);
        return instance;
    }
}
