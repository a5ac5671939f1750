/*
 * Converts the angle and strength of two on-screen joysticks into direction vectors and declines
 * motion and key events; the joysticks reach it through the VirtualJoysticksListener it owns.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

class DirectionalEventHandlerJoystickVirtual extends DirectionalEventHandler {
	
	private final VirtualJoysticksListener virtualJoysticksListener = new VirtualJoysticksListener(this);
	
	DirectionalEventHandlerJoystickVirtual(final OnDirectionalEventListener listener) {
		super(listener);
	}
	
	@Override
	protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
		return false;
	}
	
	@Override
	protected boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1) {
		return false;
	}
	
	@Override
	protected boolean handle(final int direction0Angle, final int direction0Strength, final int direction1Angle, final int direction1Strength, final Vector2 direction0, final Vector2 direction1) {
		// Rotates a unit x vector by the angle in degrees, scales it by strength/100 and flips y
		// so up is negative, matching the key handler; angle 90 with strength 50 gives (0, 0.5)
		// and then (0, -0.5).
		direction0.set(1, 0).nor().rotate(direction0Angle).scl(direction0Strength / 100f).scl(1, -1);
		direction1.set(1, 0).nor().rotate(direction1Angle).scl(direction1Strength / 100f).scl(1, -1);
		return true;
	}
	
	VirtualJoysticksListener getVirtualJoysticksListener() {
		return virtualJoysticksListener;
	}
}
