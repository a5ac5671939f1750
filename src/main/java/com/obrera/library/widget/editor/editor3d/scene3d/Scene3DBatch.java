/*
 * A ModelBatch fixed to the scene's shader provider and renderable sorter. The casts in its
 * methods rely on those two being the objects given to the constructor.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;

import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

import com.badlogic.gdx.graphics.g3d.ModelBatch;

/**
 * The scene's model batch: scene shaders, and renderables in the order each pass asks for.
 */
class Scene3DBatch extends ModelBatch {

    Scene3DBatch(Context context, LogRecordManager logRecordManager) {
        super(new Scene3DShaderProvider(context, logRecordManager), new Scene3DRenderableSorter());
    }

    /**
     * Changes how the next render call orders its renderables.
     */
    void setSortType(@Scene3DRenderableSorter.RenderablesSortType int type) {
        ((Scene3DRenderableSorter) sorter).setSortType(type);
    }

    /**
     * Hands the direction of a shadow map that was just drawn again to the shaders.
     */
    void invalidate(ShadowMapBatch shadowMapBatch) {
        // Writes into the provider's shadowCameraDirection vector in place, so it belongs after
        // each shadow map draw and before the pass that reads it.
        shadowMapBatch.getShadowCameraDirection(((Scene3DShaderProvider) shaderProvider).shadowCameraDirection);
    }

    /**
     * Materials may switch colour writes off; the next pass and clear get them back.
     */
    @Override
    public void end() {
        // super.end flushes the queued renderables first, so the mask is reset only after the last
        // material has drawn.
        super.end();
        ((Scene3DShaderProvider) shaderProvider).clearColorMask();
    }
}
