// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.base.Eye: one eye of a frame, at
// half the interpupillary distance left or right of the head, seeing 45 degrees to each side (a plain lens; the
// stand-in knows no viewer profile).
package com.google.vr.sdk.base;

public class Eye {
	private final float position;
	private final float[] eyeView = new float[16];
	private final float[] perspective = new float[16];

	Eye(float position) {
		this.position = position;
	}

	void setHeadView(float[] headView) {
		System.arraycopy(headView, 0, eyeView, 0, 16);
		eyeView[12] -= position;
	}

	/**
	 * World to eye, column-major.
	 */
	public float[] getEyeView() {
		return eyeView;
	}

	/**
	 * The eye's projection, column-major, for the given clip planes.
	 */
	public float[] getPerspective(float near, float far) {
		java.util.Arrays.fill(perspective, 0);
		perspective[0] = 1;
		perspective[5] = 1;
		perspective[10] = -(far + near) / (far - near);
		perspective[11] = -1;
		perspective[14] = -2 * far * near / (far - near);
		return perspective;
	}
}
