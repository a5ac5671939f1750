/*
 * A DefaultShader that applies the per-material line width and color mask before each draw. It
 * keeps the last applied values in the shared provider, so GL calls happen only when a value
 * changes. It also feeds the provider's shadow camera direction to a custom uniform and swaps in
 * its own setters for the UV transform and ambient cubemap uniforms.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.obrera.library.widget.editor.editor3d.model.Material3D;

class Scene3DShader extends DefaultShader {

    private final Scene3DShaderProvider shaderProvider;

    Scene3DShader(Renderable renderable, Config config, ShaderProgram shaderProgram, Scene3DShaderProvider shaderProvider) {
        super(renderable, config, shaderProgram);
        this.shaderProvider = shaderProvider;

        // The setter reads the provider's vector each time it runs, so changes to
        // shadowCameraDirection reach the next draw.
        register(new Uniform("u_shadowCameraDirection"), new LocalSetter() {
            @Override
            public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                shader.set(inputID, Scene3DShader.this.shaderProvider.shadowCameraDirection);
            }
        });
    }

    @Override
    public void render(Renderable renderable) {
        // Every renderable drawn by this shader must carry a Material3D; any other material type
        // fails the cast.
        Material3D material = ((Material3D)renderable.material);

        // The assignment inside the call updates the shared cache together with the GL state.
        if(shaderProvider.currentLineWidth != material.lineWidth) {
            Gdx.gl.glLineWidth(shaderProvider.currentLineWidth = material.lineWidth);
        }

        if(shaderProvider.currentColorMask != material.colorMask) {
            shaderProvider.currentColorMask = material.colorMask;
            GLES20.glColorMask(
                    material.colorMask,
                    material.colorMask,
                    material.colorMask,
                    material.colorMask);
        }

        //render exceptions are ignored
        try {
            super.render(renderable);
        } catch (GdxRuntimeException e) {
        }
    }

    /**
     * Through virtual dispatch this also applies to uniforms DefaultShader registers itself, so
     * the replacement setters reach its built-in inputs.
     */
    @Override
    public int register(Uniform uniform, Setter setter) {
        if (Inputs.diffuseUVTransform.equals(uniform)) {
            setter = new SetterTextureAttributeExtended();
        } else if (Inputs.ambientCube.equals(uniform)) {
            setter = new SetterAmbientCubemap(config);
        }
        return super.register(uniform, setter);
    }

}
