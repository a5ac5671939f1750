/*
 * Holds the scene's lights plus at most one ShadowMapBatch, which it creates, disposes and
 * exposes. The same object is set as the Environment's shadowMap, so the shaders read it. The
 * shadows flag is fixed at construction, and when it is false setShadow never creates a map.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

/**
 * Lights of the scene with the shadow map of the chosen shadow type, if the scene has shadows.
 */
class Scene3DEnvironmentWithShadow extends Environment {
    private final boolean shadows;
    private ShadowMapBatch shadowMapBatch = null;

    Scene3DEnvironmentWithShadow(boolean shadows) {
        this.shadows = shadows;
    }

    /**
     * "NONE" releases the shadow map; a type the device can't draw leaves the scene without one.
     */
    void setShadow(Context context, @ShadowMapBatch.ShadowType String type) throws ErrorMessageException {
        if (shadowMapBatch != null) {
            // Asking again for the current type keeps the existing map.
            if (shadowMapBatch.getShadowType().equals(type)) {
                return;
            }
            shadowMapBatch.dispose();
            shadowMapBatch = null;
            // The Environment's reference is cleared with the batch, so no shader reads a disposed
            // map.
            shadowMap = null;
        }
        // Null or NONE leaves both references null; if the constructor throws, the old map is
        // already released and both stay null.
        if (shadows && type != null && !ShadowMapBatch.SHADOW_TYPE_NONE.equals(type)) {
            shadowMapBatch = new ShadowMapBatch(context, type);
            shadowMap = shadowMapBatch;
        }
    }

    ShadowMapBatch getShadowMapRenderer() {
        return shadowMapBatch;
    }
}
