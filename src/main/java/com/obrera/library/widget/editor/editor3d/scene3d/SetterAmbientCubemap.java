/*
 * Passes the config's directional and point light counts to libGDX's ACubemap setter as offsets.
 * The lights past those counts are folded into the ambient cube.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/**
 * Sets the ambient cube from the environment's ambient light and the lights the shader doesn't
 * light with one by one.
 */
class SetterAmbientCubemap extends DefaultShader.Setters.ACubemap {
    SetterAmbientCubemap(DefaultShader.Config config) {
        super(config.numDirectionalLights, config.numPointLights);
    }
}
