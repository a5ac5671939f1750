/*
 * Renders scene depth into an offscreen shadow map from an orthographic light camera with a fixed
 * direction, and exposes that map and its projection-view matrix as a ShadowMap. The caller first
 * calls invalidate(Camera) with the view camera. It rebuilds the light camera only when the view
 * camera's position or direction changed since the last build, sizing the covered area from the
 * camera's height and pitch. begin and end then wrap rendering in the offscreen framebuffer, and
 * the shader provider picks which renderables cast shadows. The last built state is guarded by a
 * lock, so invalidate() can clear it from another thread.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.environment.ShadowMap;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.services.utility.ErrorMessageException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ShadowMapBatch extends ModelBatch implements ShadowMap {
	public static final String SHADOW_TYPE_NONE = "NONE";
	public static final String SHADOW_TYPE_SIMPLE = "SIMPLE";
	public static final String SHADOW_TYPE_SIMPLE_SOFT = "SIMPLE_SOFT";
	public static final String SHADOW_TYPE_VSM_HARD = "VSM_HARD";
	public static final String SHADOW_TYPE_VSM_SOFT_1 = "VSM_SOFT_1";
	public static final String SHADOW_TYPE_VSM_SOFT_2 = "VSM_SOFT_2";

	private final Vector3 temp = new Vector3();
	/**
	 * Pose the light camera was last built for; null forces the next invalidate(Camera) to
	 * rebuild.
	 */
	private ShadowMapState renderedState = null;
	private final Object lock = new Object();
	private final ShadowMapFrameBuffer shadowMapFrameBuffer;
	private final OrthographicCamera cameraOrtho;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ShadowType {
	}

	public ShadowMapBatch(Context context, @ShadowType String shadowType) throws ErrorMessageException {
		super(new ShadowMapShaderProvider(context, shadowType));

		// Eight ints in a direct, native-order buffer, because GL writes into native memory; only
		// the first value is read.
		final IntBuffer ints = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();

		Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, ints);

		// The shadow map is square, as large as the device allows, capped at 4096 texels per side.
		int maxTextureSize = Math.min(ints.get(0), 4096);

		shadowMapFrameBuffer = new ShadowMapFrameBuffer(maxTextureSize, maxTextureSize);

		this.cameraOrtho = new OrthographicCamera(maxTextureSize, maxTextureSize);
		this.cameraOrtho.near = 2f;
		this.cameraOrtho.far = 60f;

		// Clears any state so the first invalidate(Camera) always builds the light camera.
		invalidate();
	}

	public String getShadowType() {
		return ((ShadowMapShaderProvider)shaderProvider).shadowType;
	}

	/**
	 * Width of the square texture, which is the clamped size chosen in the constructor.
	 */
	public int getSize() {
		return shadowMapFrameBuffer.getTextureDescriptor().texture.getWidth();
	}

	@Override
	public Matrix4 getProjViewTrans() {
		return cameraOrtho.combined;
	}

	@Override
	public TextureDescriptor getDepthMap() {
		return shadowMapFrameBuffer.getTextureDescriptor();
	}

	private double angle(Vector3 v1, Vector3 v2) {
		double lengths = v1.len() * v2.len();
		// A zero-length vector has no direction; treat it as perpendicular (straight down or up).
		if (lengths == 0) return 90;
		// Angle in degrees, from the acos of the dot product divided by both lengths.
		return Math.acos(v1.dot(v2) / lengths) * (180 / Math.PI);
	}

	public void invalidate() {
		synchronized (lock) {
			renderedState = null;
		}
	}

	/**
	 * Returns false and keeps the map when the camera position and direction match the last build;
	 * the size is not compared. Example: height 12 looking level gives 20, then 20 + 1.5*1*4 = 26;
	 * height 25 gives 30, reaches the cap and becomes 40.
	 */
	public boolean invalidate(Camera camera) {
		synchronized (lock) {
			if (renderedState != null && renderedState.equals(camera)) return false;
		}

		// Pitch of the view: 0 looking level, 90 looking straight up or down, because the
		// horizontal projection then has zero length.
		double cameraAngleY = angle(
				camera.direction,
				temp.set(camera.direction.x, 0, camera.direction.z));

		// Looking down shrinks the extra margin: 45 degrees down gives (1 - 0.5)^2 = 0.25, and
		// straight down gives 0.
		double factorNegative = camera.direction.y >= 0 ? 1.0 : Math.pow((1 - cameraAngleY / 90), 2);

		// Height rounded up to a multiple of 10, at least 10; for example, 5 gives 10 and 12 gives
		// 20.
		float size = (float)(Math.ceil(Math.max(camera.position.y, 10) / 10f) * 10);

		size = Math.min(30f, size + (float)(1.5 * factorNegative * (size < 20f ? 1 : 4)));

		if (size >= 30f) size = 40;

		synchronized (lock) {
			renderedState = new ShadowMapState(camera, size);
			invalidateInternal(renderedState);
		}

		return true;
	}

	/**
	 * Normalized, because the stored light direction has length 40.
	 */
	public void getShadowCameraDirection(Vector3 out) {
		out.set(cameraOrtho.direction).nor();
	}

	private void invalidateInternal(ShadowMapState state) {
		// Half-extent is size on each side, so the map covers 2*size by 2*size world units; the
		// depth range is twice the light distance.
		cameraOrtho.projection.setToOrtho(-state.size, state.size, -state.size, state.size, 0, 2 * 40);

		// Fixed light direction, tilted around the X and Z axes.
		cameraOrtho.direction.set(0, -40, 0)
				.rotate(9, 1, 0, 0)
				.rotate(-7, 0, 0, 1);

		// Up is rotated the same way as the direction, so the two stay perpendicular.
		cameraOrtho.up.set(1, 0, 0)
				.rotate(9, 1, 0, 0)
				.rotate(-7, 0, 0, 1);

		// Size 40 covers a fixed region centred at (40, 0, 40) instead of following the camera.
		if (state.size == 40) {
			temp.set(40, 0f, 40);
		} else {
			// Target on the ground plane 10 units ahead of the camera; for example, a camera at
			// (0, 5, 0) looking along +z aims at (0, 0, 10).
			temp.set(state.cameraDirection.x, 0, state.cameraDirection.z)
					.nor().scl(10 /* FOCUS */)
					.add(state.cameraPosition.x, 0, state.cameraPosition.z);
		}

		// The direction has length 40, so the light camera sits 40 units back from the target
		// along the light ray.
		cameraOrtho.position.set(temp).sub(cameraOrtho.direction);

		cameraOrtho.view.setToLookAt(cameraOrtho.position, temp, cameraOrtho.up);
		// Projection times view is built by hand here, because the camera's update() would rebuild
		// the projection from its viewport and near/far.
		cameraOrtho.combined.set(cameraOrtho.projection);
		Matrix4.mul(cameraOrtho.combined.val, cameraOrtho.view.val);
	}

	@Override
	public void begin(Camera cam) {
		// Binds the framebuffer before the batch starts; the camera passed in is ignored in favour
		// of the light camera.
		shadowMapFrameBuffer.begin();
		super.begin(cameraOrtho);
	}

	@Override
	public void end() {
		super.end();
		// The batch flushes its renders in super.end(), so the framebuffer must stay bound until
		// afterwards.
		shadowMapFrameBuffer.end();
	}

	@Override
	public void dispose() {
		super.dispose();
		shadowMapFrameBuffer.dispose();
	}

	/**
	 * Copies the view camera's position and direction, so a later move of the same camera object
	 * is still detected.
	 */
	private static class ShadowMapState {
		private final Vector3 cameraPosition = new Vector3();
		private final Vector3 cameraDirection = new Vector3();
		private final float size;

		private ShadowMapState(Camera camera, float size) {
			this.cameraPosition.set(camera.position);
			this.cameraDirection.set(camera.direction);
			this.size = size;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ShadowMapState
					&& size == ((ShadowMapState)obj).size
					&& ((ShadowMapState)obj).cameraPosition.equals(cameraPosition)
					&& ((ShadowMapState)obj).cameraDirection.equals(cameraDirection);
		}

		public boolean equals(Camera camera) {
			return this.cameraPosition.equals(camera.position)  && this.cameraDirection.equals(camera.direction);
		}
	}
}
