/*
 * Works in two steps: buildBackground loads the model file and textures, and build then fetches
 * the loaded model from the manager. An error from either step is stored in loadException. Once it
 * is set, build returns null without trying again, so this builder keeps failing until a new one
 * is made.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

/**
 * A catalog model of an item, its closed variant when the item is closed. The file and the item's
 * textures are loaded in the background; a model that fails to load builds nothing, so the item
 * keeps its placeholder, and the failure is kept for the loaders to report.
 */
public class Model3DBuilderModel extends Model3DBuilder {
    private final String modelId;
    private final int[] bounds;
    private final ItemMaterial[] materials;
    private Throwable loadException = null;

    public Model3DBuilderModel(ItemNs item) {
        // The closed variant is a separate model whose id ends in "_0", and the bounds are taken
        // for the same variant.
        modelId = item.getModelId() + (item.getClosed() ? "_0" : "");
        bounds = item.getBounds(item.getClosed());
        materials = item.getMaterials();
    }

    public ItemMaterial[] getMaterials() {
        return materials;
    }

    public Throwable getLoadException() {
        return loadException;
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
        try {
            manager.loadModelBackground(modelId, bounds);
            manager.loadTextures(materials);
        } catch (Throwable throwable) {
            loadException = throwable;
        }
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        // A failure in the background step short-circuits, so loadModel never runs for a model
        // that did not load.
        if (loadException != null) {
            return null;
        }
        try {
            return manager.loadModel(modelId);
        } catch (Throwable throwable) {
            loadException = throwable;
            return null;
        }
    }
}
