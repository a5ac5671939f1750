/*
 * Turns a model id into libGDX ModelData whose meshes and materials are extended subclasses.
 * loadModelData first decides whether to refresh the stored copy, then opens the file through
 * DataManager, falling back to the stored copy when the refresh fails. It then hands the stream to
 * a Parser. The parser lets the base G3D loader build meshes and materials, then walks the same
 * JSON arrays in step to swap in subclasses that carry extra light and surface values. The editor
 * from setEditor is the one piece of shared state, read once per call.
 */
package com.obrera.library.widget.editor.editor3d.model.asset.loader;

import android.util.Pair;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.widget.editor.editor3d.Editor3DInterface;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads catalog models (the G3D JSON files DataManager keeps) into model data, downloading a
 * model first when it is out of date and the download is allowed.
 */
@Singleton
public class AssetManager3DModelLoader {
    @Inject
    protected DataManager dataManager;

    /**
     * Volatile so a change from setEditor is seen by a load running on another thread;
     * loadModelData copies it to a local so the null check and the call use the same editor.
     */
    private volatile Editor3DInterface editor = null;

    /**
     * The editor asked before a download when loadModelData is not told whether to download.
     */
    public void setEditor(Editor3DInterface editor) {
        this.editor = editor;
    }

    /**
     * @param download true to download an out of date model without asking, false never to, null
     *                 to ask the editor
     * @return the model data or null, and the error met or null; when a download fails, the copy
     * already on the device is read and comes with the download's error
     */
    public Pair<ModelData, Throwable> loadModelData(String id, Boolean download) {
        boolean update = false;
        // Boolean.FALSE skips the staleness check entirely; TRUE and null both go on to ask
        // DataManager.
        if (!Boolean.FALSE.equals(download) && dataManager.isModelDownloadNeeded(id)) {
            final Editor3DInterface editor = this.editor;
            // && binds tighter than ||, so the editor is only consulted when download is null:
            // TRUE updates without asking, null with no editor means no update.
            update = download != null || editor != null && editor.requestModelDownload();
        }
        Throwable error = null;
        InputStream input = null;
        try {
            try {
                // update true asks DataManager for a fresh copy, false opens the stored one.
                input = dataManager.openFileItemModel(id, update);
            } catch (Throwable throwable) {
                // A plain open that fails has nothing to fall back on, so its error goes to the
                // outer catch.
                if (!update) {
                    throw throwable;
                }
                // The download error is kept and returned even when the stored copy parses fine,
                // so callers can report the failed refresh.
                error = throwable;
                input = dataManager.openFileItemModel(id, false);
            }
            return new Pair<>(new Parser().parse(input), error);
        } catch (Throwable throwable) {
            // If the download failed and the stored copy then failed too, the download's error is
            // returned, not the later one.
            return new Pair<>(null, error != null ? error : throwable);
        } finally {
            // input stays null when every open threw; a close failure is ignored because the
            // result is already decided.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * libGDX's G3D JSON reader, whose meshes carry "lights" and whose materials carry "emit",
     * "alpha", "useTransparency", "specularIntensity" and "translucency".
     */
    private static class Parser extends G3dModelLoader {
        private Parser() {
            // JsonReader makes the base loader read the JSON form of G3D rather than the binary
            // one.
            super(new JsonReader());
        }

        private ModelData parse(final InputStream input) {
            // parseModel reads the file through handle.read(), so overriding read lets the already
            // open stream stand in for a file.
            return parseModel(new FileHandle("model") {
                @Override
                public InputStream read() {
                    return input;
                }
            });
        }

        @Override
        protected void parseMeshes(ModelData model, JsonValue json) {
            // The base call fills model.meshes from the same "meshes" array in order, so index i
            // and the i-th JSON child describe the same mesh.
            super.parseMeshes(model, json);
            JsonValue value = json.has("meshes") ? json.get("meshes").child : null;
            // value advances with i through the JSON siblings, which holds only while there is one
            // model mesh per JSON entry.
            for (int i = 0; i < model.meshes.size; i++, value = value.next) {
                final ModelMesh mesh = model.meshes.get(i);
                final JsonValue lights = value.get("lights");
                // A mesh without "lights" gets an empty array, never null.
                final ModelMeshExtended.LightModelMesh[] list = new ModelMeshExtended.LightModelMesh[lights == null ? 0 : lights.size];
                for (int j = 0; j < list.length; j++) {
                    final JsonValue light = lights.get(j);
                    // Missing fields fall back to type 0, zero position and direction, size 0,0,
                    // energy 1, one sample and 1024 bounces.
                    list[j] = new ModelMeshExtended.LightModelMesh((byte) light.getInt("type", 0),
                            vector3(light.get("position")), vector3(light.get("direction")), readVector2(light.get("size"), 0, 0),
                            light.getFloat("energy", 1), light.getInt("samples", 1), light.getInt("maxBounces", 1024));
                }
                final ModelMeshExtended extended = new ModelMeshExtended(list);
                // The base fields are copied by reference, so vertex and part arrays are shared,
                // and the entry is replaced in place.
                extended.id = mesh.id;
                extended.attributes = mesh.attributes;
                extended.vertices = mesh.vertices;
                extended.parts = mesh.parts;
                model.meshes.set(i, extended);
            }
        }

        @Override
        protected void parseMaterials(ModelData model, JsonValue json, String materialDir) {
            super.parseMaterials(model, json, materialDir);
            // Walks the "materials" children in step with model.materials, as the mesh loop does.
            JsonValue value = json.has("materials") ? json.get("materials").child : null;
            for (int i = 0; i < model.materials.size; i++, value = value.next) {
                final ModelMaterial material = model.materials.get(i);
                // alpha defaults to the opacity the base loader read, and useTransparency defaults
                // to alpha below 1: alpha 0.5 with no flag turns transparency on, 1 leaves it off.
                final float alpha = value.getFloat("alpha", material.opacity);
                final ModelMaterialExtended extended = new ModelMaterialExtended(material.diffuse, value.getFloat("emit", 0),
                        alpha, value.getBoolean("useTransparency", alpha < 1), value.getFloat("specularIntensity", 0),
                        value.getFloat("translucency", 0));
                // diffuse went through the constructor; the remaining base fields are copied here
                // so nothing the base loader read is lost.
                extended.id = material.id;
                extended.type = material.type;
                extended.ambient = material.ambient;
                extended.specular = material.specular;
                extended.emissive = material.emissive;
                extended.reflection = material.reflection;
                extended.shininess = material.shininess;
                extended.opacity = material.opacity;
                extended.textures = material.textures;
                model.materials.set(i, extended);
            }
        }

        private static Vector3 vector3(JsonValue value) {
            // A missing vector becomes (0,0,0); a present one must hold at least three numbers.
            return value == null ? new Vector3() : new Vector3(value.getFloat(0), value.getFloat(1), value.getFloat(2));
        }
    }
}
