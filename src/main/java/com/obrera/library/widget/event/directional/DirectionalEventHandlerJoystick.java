/*
 * Reads game-controller stick motion into two direction vectors: the first from the X/Y axes with
 * the hat as fallback, the second from the Z/RZ axes. Only ACTION_MOVE events from joystick
 * sources are claimed, and every axis passes through a dead-zone filter before use.
 */
package com.obrera.library.widget.event.directional;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

class DirectionalEventHandlerJoystick extends DirectionalEventHandler {
	
	DirectionalEventHandlerJoystick(final OnDirectionalEventListener listener) {
		super(listener);
	}
	
	@Override
	protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
		// Other actions or sources return false, so the next handler in a chain can try them.
		if (isSourceDevice(event, InputDevice.SOURCE_JOYSTICK) == false || event.getAction() != MotionEvent.ACTION_MOVE) return false;
		processJoystickInput(event, event.getDevice(), direction0, direction1);
		return true;
	}
	
	@Override
	protected boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1) {
		return false;
	}
	
	@Override
	protected boolean handle(final int direction0Angle, final int direction0Strength, final int direction1Angle, final int direction1Strength, final Vector2 direction0, final Vector2 direction1) {
		return false;
	}
	
	private void processJoystickInput(final MotionEvent event, final InputDevice input, final Vector2 direction0, final Vector2 direction1) {
		// Left stick falls back to the hat when centered
		direction0.x = getCenteredAxis(event, input, MotionEvent.AXIS_X);
		if (direction0.x == 0) direction0.x = getCenteredAxis(event, input, MotionEvent.AXIS_HAT_X);
		direction1.x = getCenteredAxis(event, input, MotionEvent.AXIS_Z);
		direction0.y = getCenteredAxis(event, input, MotionEvent.AXIS_Y);
		if (direction0.y == 0) direction0.y = getCenteredAxis(event, input, MotionEvent.AXIS_HAT_Y);
		direction1.y = getCenteredAxis(event, input, MotionEvent.AXIS_RZ);
	}
	
	private static float getCenteredAxis(final MotionEvent event, final InputDevice input, final int axis) {
		// The range is looked up for this event's source; a device without the axis yields null,
		// and the axis then reads as zero.
		final InputDevice.MotionRange range = input.getMotionRange(axis, event.getSource());
		if (range != null) {
			final float value = event.getAxisValue(axis);
			// Values inside the flat band count as zero: with a flat of 0.1, a reading of 0.05
			// returns 0 and -0.3 returns -0.3.
			if (Math.abs(value) > range.getFlat()) return value;
		}
		return 0;
	}
}
