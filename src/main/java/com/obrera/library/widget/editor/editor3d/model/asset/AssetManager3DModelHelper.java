/*
 * Loads 3D models in two steps. loadModelBackground parses a model's data, queues its textures and
 * keeps the data pending with its bounds. loadModel later builds the libGDX Model from that data
 * and caches it by id. Textures the model refers to are looked up by file base name and created
 * through AssetManager3D, and separately registered models are tracked so clear can dispose them
 * along with the cached ones.
 */
package com.obrera.library.widget.editor.editor3d.model.asset;

import android.util.Pair;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor3d.Editor3DInterface;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.AssetManager3DModelLoader;

import dagger.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetManager3DModelHelper {
    /**
     * AssetManager3D itself injects this helper; Lazy defers resolving it until the first get().
     */
    @Inject
    protected Lazy<AssetManager3D> manager3D;
    @Inject
    protected AssetManager3DModelLoader model3DLoader;
    @Inject
    protected BuiltInDataManager builtInDataManager;
    @Inject
    protected TextureManager textureManager;

    private final Map<String, Model3D> map = new HashMap<>();
    private final List<Model3D> listModels = new ArrayList<>();
    private final Map<String, ModelDataLoad> mapLoadData = new HashMap<>();
    /**
     * Called while a Model is built: "textures/wood.png" is looked up as "wood.png", then
     * AssetManager3D creates the GDX texture.
     */
    private final TextureProvider textureProvider = new TextureProvider() {
        @Override
        public Texture load(final String fileName) {
            return manager3D.get().createTexture(getTexture(fileName));
        }
    };

    public void setEditor(final Editor3DInterface editor) {
        model3DLoader.setEditor(editor);
    }

    public void loadModelBackground(final String modelId, final int[] bounds) throws Throwable {
        // Skips ids already pending or built. Parsed data is kept even when an error is returned
        // too, and that error is rethrown only afterwards.
        if (!mapLoadData.containsKey(modelId) && !map.containsKey(modelId)) {
            final Pair<ModelData, Throwable> result = model3DLoader.loadModelData(modelId, null);
            if (result.first != null) {
                for (int i = 0; i < result.first.materials.size; i++) {
                    final ModelMaterial material = result.first.materials.get(i);
                    if (material.textures != null) {
                        for (final ModelTexture texture : material.textures) {
                            manager3D.get().loadTexture(getTexture(texture.fileName));
                        }
                    }
                }
                mapLoadData.put(modelId, new ModelDataLoad(result.first, bounds));
            }
            if (result.second != null) {
                throw result.second;
            }
        }
    }

    public Model3D loadModel(final String modelId) throws Throwable {
        // Needs a pending entry from loadModelBackground, since data.data is read unchecked.
        // Removing the entry consumes the data once, and later calls return the cached model.
        if (!map.containsKey(modelId)) {
            final ModelDataLoad data = mapLoadData.remove(modelId);
            map.put(modelId, new Model3D(new Model(data.data, textureProvider), ItemLayout3DHelper.boundingBox(data.bounds, new BoundingBox()), false, null));
        }
        return map.get(modelId);
    }

    Model3D register(final Model3D model3D) {
        // Ignores null, duplicates and models already cached by id, so clear never disposes one
        // model through both collections.
        if (model3D != null && !listModels.contains(model3D) && !map.containsValue(model3D)) {
            listModels.add(model3D);
        }
        return model3D;
    }

    /**
     * Only stops tracking; the model is not disposed.
     */
    void unregister(final Model3D model3D) {
        if (model3D != null && listModels.contains(model3D) && !map.containsValue(model3D)) {
            listModels.remove(model3D);
        }
    }

    /**
     * Registered models are always disposed, and cached and pending ones only when disposeModels
     * is true. For example, with two registered and three cached models, clear(false) disposes two
     * and keeps three. Both collections are emptied before disposal, so a failure, which is
     * rethrown as a RuntimeException, leaves the remaining models untracked.
     */
    void clear(final boolean disposeModels) {
        final List<Model3D> list = new ArrayList<>();
        if (disposeModels) {
            list.addAll(map.values());
            map.clear();
        }
        list.addAll(listModels);
        listModels.clear();
        try {
            for (final Model3D model3D : list) {
                model3D.dispose();
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
        if (disposeModels) {
            mapLoadData.clear();
        }
    }

    private com.obrera.library.model.Texture getTexture(final String name) {
        return textureManager.get(new File(name).getName());
    }

    /**
     * Parsed model data paired with the bounds given at background load, which loadModel turns
     * into a BoundingBox.
     */
    private class ModelDataLoad {
        private final ModelData data;
        private final int[] bounds;

        private ModelDataLoad(final ModelData data, final int[] bounds) {
            this.data = data;
            this.bounds = bounds;
        }
    }
}
