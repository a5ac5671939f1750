/*
 * Turns two-finger touch into either zoom or pan, chosen once per gesture. Nothing is reported
 * until either finger has moved minPinchDistance from its start. The dot product of the two finger
 * displacements then picks the mode, which stays until cancel clears it. Zoom reports the change
 * in finger spacing since the mode was chosen, while pan reports the midpoint's movement since the
 * previous call.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;

// Handling pinch zoom and move while using multiple fingers
class PinchGestureHandler {
	private final PinchListener listener;
	private final float minPinchDistance;

	// Pinch mode: 3D like zoom in/out or 2D like pan around
	private Boolean pinchModeZoom = null;
	private Vector2[] pinchModeOld = new Vector2[]{new Vector2(), new Vector2()};
	private Vector2 pinchModeTemp = new Vector2();
	private Vector2 pinchModeTemp2 = new Vector2();

	PinchGestureHandler(final Context context, final PinchListener listener) {
		this.listener = listener;

		minPinchDistance = context.getResources().getDimensionPixelSize(R.dimen.minimum_pinch_distance);
	}

	void cancel() {
		pinchModeZoom = null;
	}

	// pointer1 and pointer2 are the initial positions, pointer1New and pointer2New the current ones
	void pinch(final Vector2 pointer1, final Vector2 pointer2, final Vector2 pointer1New, final Vector2 pointer2New) {
		if (pinchModeZoom == null) {
			if (pinchModeTemp.set(pointer1).sub(pointer1New).len() < minPinchDistance && pinchModeTemp.set(pointer2).sub(pointer2New).len() < minPinchDistance) {
				return;
			}
			pinchModeTemp.set(pointer1).sub(pointer1New);
			pinchModeTemp2.set(pointer2).sub(pointer2New);

			// Example: displacements (10,0) and (-10,0) give -100, so zoom; (10,0) for both gives
			// 100, so pan.
			pinchModeZoom = (pinchModeTemp.dot(pinchModeTemp2) < 40);

			pinchModeOld[0].set(pointer1New);
			pinchModeOld[1].set(pointer2New);
		}

		if (pinchModeZoom) {
			// Cumulative, because pinchModeOld is not updated in zoom mode.
			listener.onPinchZoom(pointer1New.dst(pointer2New) - pinchModeOld[0].dst(pinchModeOld[1]));
		} else {
			getPinchMoveDelta(pinchModeOld[0], pinchModeOld[1], pointer1New, pointer2New, pinchModeTemp);
			// The y delta is negated before it is reported; the old pointers are then advanced so
			// the next call gives only new movement.
			listener.onPinchMove(pinchModeTemp.x, -pinchModeTemp.y);
			pinchModeOld[0].set(pointer1New);
			pinchModeOld[1].set(pointer2New);
		}
	}

	private Vector2 getPinchMoveDelta(final Vector2 pointer1Old, final Vector2 pointer2Old, final Vector2 pointer1New, final Vector2 pointer2New, final Vector2 result) {
		// Midpoint x of the new and old pointer pairs; the result is the new midpoint minus the
		// old one, done the same way for y.
		Vector2 delta = new Vector2(pointer1New.x + pointer2New.x, pointer1Old.x + pointer2Old.x).scl(0.5f);
		result.x = delta.x - delta.y;
		delta.set(pointer1New.y + pointer2New.y, pointer1Old.y + pointer2Old.y).scl(0.5f);
		result.y = delta.x - delta.y;
		return result;
	}

	interface PinchListener {
		void onPinchZoom(float zoom);
		void onPinchMove(float moveX, float moveY);
	}
}
