/*
 * Holds a render camera and converts it to and from a Bundle under the keys position, target and
 * nearclip.
 */
package com.obrera.library.services.renderrealistic;

import android.os.Bundle;

import com.badlogic.gdx.math.Vector3;

/**
 * Camera of a realistic render in plan units (cm): position, the point it looks at, and the near
 * clip distance. It travels between screens as a Bundle.
 */
public class RenderCamera {
	/**
	 * The vectors are mutable and the getters return them as they are, so changes made through
	 * them move this camera.
	 */
	private final Vector3 position;
	private final Vector3 target;
	public final float nearClip;

	public RenderCamera(Vector3 position, Vector3 target, float nearClip) {
		this.position = position;
		this.target = target;
		this.nearClip = nearClip;
	}

	public RenderCamera(Bundle bundle) {
		// A missing array key fails with a NullPointerException in toVector; a missing nearclip
		// reads as 0.
		this(toVector(bundle.getFloatArray("position")), toVector(bundle.getFloatArray("target")), bundle.getFloat("nearclip"));
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putFloatArray("position", new float[]{position.x, position.y, position.z});
		bundle.putFloatArray("target", new float[]{target.x, target.y, target.z});
		bundle.putFloat("nearclip", nearClip);
		return bundle;
	}

	public Vector3 getPosition() {
		return position;
	}

	public Vector3 getTarget() {
		return target;
	}

	private static Vector3 toVector(float[] values) {
		return new Vector3(values[0], values[1], values[2]);
	}
}
