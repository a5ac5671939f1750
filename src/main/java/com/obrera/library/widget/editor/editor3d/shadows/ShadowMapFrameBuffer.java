/*
 * Offscreen render target for the shadow map: an RGBA colour texture that is later sampled as the
 * depth map, plus a 16-bit depth renderbuffer used for depth testing while drawing. The
 * constructor attaches both and checks that the framebuffer is complete. If it is not, the
 * constructor releases every GL object and throws a user-facing error. begin binds the target and
 * sets the viewport to its size; end returns to the default framebuffer and the screen viewport.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.utils.Disposable;
import com.obrera.library.R;
import com.obrera.library.services.utility.ErrorMessageException;

class ShadowMapFrameBuffer implements Disposable {
	private final TextureDescriptor<GLTexture> textureDescriptor;
	private final int frameBuffer;
	private final int depthBuffer;
	private final int width, height;

	ShadowMapFrameBuffer(int width, int height) throws ErrorMessageException {
		this.textureDescriptor = new TextureDescriptor<>(new Texture(width, height));

		this.frameBuffer = Gdx.gl.glGenFramebuffer();

		this.width = width;
		this.height = height;

		// Attachments apply to the bound framebuffer, so it must be bound first.
		begin();

		Gdx.gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, textureDescriptor.texture.getTextureObjectHandle(), 0);

		depthBuffer = Gdx.gl.glGenRenderbuffer();
		Gdx.gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, depthBuffer);
		Gdx.gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER, GL20.GL_DEPTH_COMPONENT16, width, height);
		Gdx.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, depthBuffer);

		int result = Gdx.gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);

		// The status is read before end() unbinds, because the check applies to the currently
		// bound framebuffer.
		boolean isError = result != GL20.GL_FRAMEBUFFER_COMPLETE;

		end();

		if (isError) {
			// Frees the texture, renderbuffer and framebuffer before throwing, because the caller
			// never receives an object to dispose.
			dispose();

			throw new ErrorMessageException(R.string.error_shadows_does_not_work);
		}
	}

	void begin() {
		Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, frameBuffer);
		Gdx.gl.glViewport(0, 0, width, height);
	}

	void end() {
		Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);

		final Graphics graphics = Gdx.graphics;

		// When Gdx.graphics is null, the viewport is left unchanged.
		if (graphics != null) {
			Gdx.gl.glViewport(0, 0, graphics.getWidth(), graphics.getHeight());
		}
	}

	TextureDescriptor<GLTexture> getTextureDescriptor() {
		return textureDescriptor;
	}

	@Override
	public void dispose() {
		textureDescriptor.texture.dispose();
		Gdx.gl.glDeleteRenderbuffer(depthBuffer);
		Gdx.gl.glDeleteFramebuffer(frameBuffer);
	}

	/**
	 * Unmanaged texture with storage only; reload does nothing, so its contents are not restored
	 * after a context loss.
	 */
	private static class Texture extends GLTexture {
		private final int height, width;

		private Texture(int width, int height) {
			super(GL20.GL_TEXTURE_2D, Gdx.gl.glGenTexture());

			this.width = width;
			this.height = height;

			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, glHandle);
			Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
			Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
			// Edge clamping makes lookups outside the map return the border texel instead of
			// wrapping around.
			Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
			Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
			// Null data allocates width-by-height storage without uploading any pixels.
			Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, width, height, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, null);
			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
		}

		@Override protected void reload () {}
		@Override public int getDepth() {
			return 0;
		}
		@Override public boolean isManaged() {
			return false;
		}
		@Override public int getWidth() {
			return this.width;
		}
		@Override public int getHeight() {
			return this.height;
		}
	}
}
