/*
 * Supplies shaders for the shadow pass. One ShadowMapShader, created from the first renderable
 * handed to createShader, is shared by every renderable it accepts, and any other renderable gets
 * a no-op shader, so it casts no shadow.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import android.content.Context;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.utils.BaseShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;

public class ShadowMapShaderProvider extends BaseShaderProvider {
	private Shader shader = null;
	/**
	 * Draws nothing; it accepts blended or alpha-tested materials, which are the ones the depth
	 * shader mostly refuses.
	 */
	private final Shader dummy = new Shader() {
		@Override public void init() {}
		@Override public void render(Renderable renderable) {}
		@Override public void end() {}
		@Override public void dispose() {}
		@Override public void begin(Camera camera, RenderContext context) {}

		@Override public int compareTo(Shader other) {
			// Sorts before any other shader and equal only to itself.
			return other == this ? 0 : -1;
		}

		@Override public boolean canRender(Renderable renderable) {
			return renderable.material.has(BlendingAttribute.Type) || renderable.material.has(FloatAttribute.AlphaTest);
		}
	};
	private final Context context;
	/**
	 * Package-visible so that ShadowMapBatch can report the type.
	 */
	final String shadowType;

	ShadowMapShaderProvider(Context context, @ShadowMapBatch.ShadowType String shadowType) {
		this.context = context;
		this.shadowType = shadowType;
	}

	@Override
	protected Shader createShader(Renderable renderable) {
		Shader shader = this.shader;

		if (shader == null) {
			shader = new ShadowMapShader(context, renderable, shadowType);

			this.shader = shader;
		}

		return shader.canRender(renderable) ? shader : dummy;
	}
}
