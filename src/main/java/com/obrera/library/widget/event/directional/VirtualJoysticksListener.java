/*
 * Binds up to two VirtualJoystickView instances to a handler. Each view's moves update its angle
 * and strength slots, and then the latest values of both joysticks are forwarded together to
 * onVirtualJoysticks.
 */
package com.obrera.library.widget.event.directional;

import com.obrera.library.widget.VirtualJoystickView;

class VirtualJoysticksListener {
	
	private final DirectionalEventHandler handler;
	/**
	 * Holds the angle and strength of joystick 0, then the angle and strength of joystick 1;
	 * set(1, 45, 80) writes slots 2 and 3.
	 */
	private final int[] values = new int[] {0, 0, 0, 0};
	private VirtualJoystickView left = null, right = null;
	private VirtualJoystickView.OnMoveListener[] listeners = new VirtualJoystickView.OnMoveListener[] {
			new VirtualJoystickView.OnMoveListener() {
				
				@Override
				public void onMove(final int angle, final int strength) {
					VirtualJoysticksListener.this.set(0, angle, strength);
				}
			},
			new VirtualJoystickView.OnMoveListener() {
				
				@Override
				public void onMove(final int angle, final int strength) {
					VirtualJoysticksListener.this.set(1, angle, strength);
				}
			}};
	
	VirtualJoysticksListener(final DirectionalEventHandler handler) {
		this.handler = handler;
	}
	
	private void set(final int joystickId, final int angle, final int strength) {
		values[joystickId * 2] = angle;
		values[(joystickId * 2) + 1] = strength;
		handler.onVirtualJoysticks(values[0], values[1], values[2], values[3]);
	}
	
	public void setEnabled(final int index, final VirtualJoystickView joystickView) {
		// Indices other than 0 and 1 are ignored.
		if (index == 0) this.left = setJoystick(joystickView, this.left, 0);
		else if (index == 1) this.right = setJoystick(joystickView, this.right, 1);
	}
	
	private VirtualJoystickView setJoystick(final VirtualJoystickView joystickView, final VirtualJoystickView joystickViewOld, final int index) {
		// Replacing or removing a view first sends a zero reading for its slot and detaches the
		// old view, so its last direction is cleared; setting the same view again only re-attaches
		// the listener.
		if (joystickViewOld != null && joystickView != joystickViewOld) {
			set(index, 0, 0);
			joystickViewOld.setOnMoveListener(null);
		}
		if (joystickView != null) {
			joystickView.setOnMoveListener(listeners[index]);
		}
		return joystickView;
	}
}
