// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.base.HeadTransform, the head pose of
// a frame. The stand-in has no head tracker: headView (world to head, column-major) stays the identity, a head looking
// along -z with +x to its right, and the getters derive the pose from it.
package com.google.vr.sdk.base;

public class HeadTransform {
	final float[] headView = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/**
	 * The head's orientation in the world as x, y, z, w.
	 */
	public void getQuaternion(float[] quaternion, int offset) {
		final float[] m = headView;
		// The orientation is the transpose of the view's rotation: r(i,j) = m[i*4+j].
		quaternion[offset] = part(1 + m[0] - m[5] - m[10], m[9] - m[6]);
		quaternion[offset + 1] = part(1 - m[0] + m[5] - m[10], m[2] - m[8]);
		quaternion[offset + 2] = part(1 - m[0] - m[5] + m[10], m[4] - m[1]);
		quaternion[offset + 3] = part(1 + m[0] + m[5] + m[10], 1);
	}

	public void getForwardVector(float[] forward, int offset) {
		for (int i = 0; i < 3; i++) {
			forward[offset + i] = -headView[i * 4 + 2];
		}
	}

	public void getRightVector(float[] right, int offset) {
		for (int i = 0; i < 3; i++) {
			right[offset + i] = headView[i * 4];
		}
	}

	private static float part(float square, float sign) {
		return Math.copySign((float) Math.sqrt(Math.max(0, square)) / 2, sign);
	}
}
