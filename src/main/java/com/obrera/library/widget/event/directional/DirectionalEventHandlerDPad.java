/*
 * Handles only motion events from d-pad sources, copying the hat axes into the first direction and
 * leaving the second at zero; key and virtual joystick input are declined.
 */
package com.obrera.library.widget.event.directional;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

class DirectionalEventHandlerDPad extends DirectionalEventHandler {
	
	DirectionalEventHandlerDPad(final OnDirectionalEventListener listener) {
		super(listener);
	}
	
	@Override
	protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
		// Returns early for events whose source lacks the d-pad bits; only d-pad sources reach
		// the hat read below.
		if (!isSourceDevice(event, InputDevice.SOURCE_DPAD)) return false;
		// Hat axes range from -1 to 1, so left on the hat gives (-1, 0) here, and a centered hat
		// gives (0, 0), which still counts as handled.
		direction0.set(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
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
}
