/*
 * Depth-pass shader for the shadow map. It compiles the shadow-map vertex and fragment programs,
 * adding a VSM define to the fragment source for VSM types, and sets only the
 * projection-view-world matrix for each renderable. Each draw forces opaque, depth-writing state,
 * with culling taken from the material.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.obrera.library.R;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DShaderProvider;

class ShadowMapShader extends BaseShader {
	private Renderable renderable = null;
	private final Context contextAndroid;
	private final String shadowType;

	/**
	 * The renderable is kept only until init(), where BaseShader uses it to set up its inputs.
	 */
	ShadowMapShader(Context contextAndroid, Renderable renderable, @ShadowMapBatch.ShadowType String shadowType) {
		this.contextAndroid = contextAndroid;

		register(DefaultShader.Inputs.projViewWorldTrans, DefaultShader.Setters.projViewWorldTrans);

		this.renderable = renderable;
		this.shadowType = shadowType;
	}

	@Override
	public void init() {
		ShaderProgram shaderProgram = new ShaderProgram(
				Scene3DShaderProvider.readShader(contextAndroid, R.raw.shader_shadowmap_vertex),
				getPrefix() + Scene3DShaderProvider.readShader(contextAndroid, R.raw.shader_shadowmap_fragment));

		init(shaderProgram, renderable);

		renderable = null; // Release.
	}

	private String getPrefix() {
		// VSM_HARD, VSM_SOFT_1 and VSM_SOFT_2 all get the define; every other type gets none.
		return shadowType.startsWith("VSM_")
				? "#define VSM\n"
				: "";
	}

	/**
	 * All instances sort as equal; a null argument ranks after this one.
	 */
	@Override public int compareTo(Shader o) {return o == null ? -1 : 0;}

	@Override
	public void render(Renderable renderable, Attributes combinedAttributes) {
		// Clears any polygon offset left behind by earlier passes.
		Gdx.gl.glPolygonOffset(0, 0);
		// Front faces are culled only when the material asks for it; otherwise back faces are
		// culled.
		context.setCullFace(combinedAttributes.has(IntAttribute.CullFace)
				&& ((IntAttribute)combinedAttributes.get(IntAttribute.CullFace)).value == GL20.GL_FRONT
				? GL20.GL_FRONT : GL20.GL_BACK);

		context.setDepthTest(GL20.GL_LEQUAL, 0, 1);
		context.setDepthMask(true);
		context.setBlending(false, 0, 0);

		super.render(renderable, combinedAttributes);
	}

	@Override
	public boolean canRender(Renderable instance) {
		// Blended materials cast shadows only when the renderable has user data; alpha-tested ones
		// never do.
		return (!instance.material.has(BlendingAttribute.Type)
				|| instance.userData != null)
				&& !instance.material.has(FloatAttribute.AlphaTest);
	}
}
