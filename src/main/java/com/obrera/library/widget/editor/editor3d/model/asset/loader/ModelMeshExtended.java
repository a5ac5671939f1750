/*
 * Carries, next to the usual mesh data, the light sources parsed from a mesh's "lights" entry.
 * Each LightModelMesh is a record fixed at construction, and the parser fills in defaults for
 * fields the file leaves out.
 */
package com.obrera.library.widget.editor.editor3d.model.asset.loader;

import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * A model mesh with the lights (lamps, bulbs) its object gives off.
 */
public class ModelMeshExtended extends ModelMesh {
    /**
     * Empty when the mesh gives no light.
     */
    public final LightModelMesh[] lights;

    /**
     * Package-private: only the loader's parser builds these, copying the base mesh fields in
     * afterwards.
     */
    ModelMeshExtended(LightModelMesh[] lights) {
        this.lights = lights;
    }

    public static class LightModelMesh {
        /**
         * 0 point, 1 distant (sun), 3 area, 5 spot.
         */
        public final byte type;
        /**
         * The zero vector when the file gives none, as is direction.
         */
        public final Vector3 position;
        public final Vector3 direction;
        /**
         * Area size, or spot angle and smoothing.
         */
        public final Vector2 size;
        /**
         * 1 when the file gives none.
         */
        public final float energy;
        /**
         * samples defaults to 1 and maxBounces to 1024 when the file gives none.
         */
        public final int samples;
        public final int maxBounces;

        public LightModelMesh(byte type, Vector3 position, Vector3 direction, Vector2 size, float energy, int samples, int maxBounces) {
            this.type = type;
            this.position = position;
            this.direction = direction;
            this.size = size;
            this.energy = energy;
            this.samples = samples;
            this.maxBounces = maxBounces;
        }
    }
}
