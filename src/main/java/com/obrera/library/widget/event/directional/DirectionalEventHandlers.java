/*
 * Chains the joystick, d-pad, key and virtual-joystick handlers and turns their output into a
 * repeating stream. Each event is offered to the handlers in array order until one claims it, and
 * the claiming handler reports through a proxy into onDirectionalEvent. A non-zero direction
 * starts a RepeatThread that re-sends the latest directions about every 24 ms. Later non-zero
 * events only update those directions, and an all-zero event stops the thread, which then sends
 * one final zero pair.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.VirtualJoystickView;

public class DirectionalEventHandlers extends DirectionalEventHandler {

	private final Object lock = new Object();
	private final DirectionalEventHandler[] handlers;
	private final OnDirectionalEventListener listener;
	private RepeatThread thread = null;

	public DirectionalEventHandlers(final OnDirectionalEventListener listener) {
		// The superclass listener stays null because all three entry points are overridden; output
		// goes through listenerProxy instead.
		super(null);

		this.listener = listener;

		final OnDirectionalEventListener listenerProxy = this::onDirectionalEvent;

		// Order matters: the first handler returning true wins, so the joystick handler claims a
		// joystick ACTION_MOVE before the d-pad handler can see it.
		handlers = new DirectionalEventHandler[] {
				new DirectionalEventHandlerJoystick(listenerProxy),
				new DirectionalEventHandlerDPad(listenerProxy),
				new DirectionalEventHandlerKey(listenerProxy),
				new DirectionalEventHandlerJoystickVirtual(listenerProxy)};
	}

	@Override
	public boolean onGenericMotion(final View v, final MotionEvent event) {
		boolean handled = false;
		for (final DirectionalEventHandler handler : handlers) {
			if (handler.onGenericMotion(v, event)) {
				handled = true;
				break;
			}
		}
		return handled;
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean handled = false;
		// Only the key handler accepts keys, and it accepts every key event, so this always
		// returns true.
		for (final DirectionalEventHandler handler : handlers) {
			if (handler.onKey(v, keyCode, event)) {
				handled = true;
				break;
			}
		}
		return handled;
	}

	@Override
	public boolean onVirtualJoysticks(final int direction0Angle, final int direction0Strength, final int direction1Angle, final int direction1Strength) {
		boolean handled = false;
		for (final DirectionalEventHandler handler : handlers) {
			if (handler.onVirtualJoysticks(direction0Angle, direction0Strength, direction1Angle, direction1Strength)) {
				handled = true;
				break;
			}
		}
		return handled;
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
		return false;
	}

	public void setVirtualJoystick(int index, final VirtualJoystickView joystickView) {
		for (final DirectionalEventHandler handler : handlers) {
			if (handler instanceof DirectionalEventHandlerJoystickVirtual) {
				((DirectionalEventHandlerJoystickVirtual)(handler)).getVirtualJoysticksListener().setEnabled(index, joystickView);
			}
		}
	}

	private void onDirectionalEvent(final Vector2 direction0, final Vector2 direction1) {
		if (listener == null) return;

		synchronized (lock) {
			// Create repeatable thread for joystick repeating
			if (direction0.isZero() && direction1.isZero()) {
				if (thread != null) {
					thread.setDirections(direction0, direction1);
					thread.interrupt();
					thread = null;
				} else {
					// With no repeat running, a lone zero pair is sent once, as fresh copies.
					listener.onDirectionalEvent(new Vector2(direction0), new Vector2(direction1));
				}
			} else if (thread == null) {
				thread = new RepeatThread(listener);
				thread.start();
				thread.setDirections(direction0, direction1);
				// This first repeat runs on the calling thread, so the listener gets the new
				// direction at once; after that the listener is also called from the repeat
				// thread, each call under that thread's lock.
				thread.repeat();
			} else {
				thread.setDirections(direction0, direction1);
			}
		}
	}

	private class RepeatThread extends Thread {

		private final Object lock = new Object();
		private final Vector2 direction0 = new Vector2();
		private final Vector2 direction1 = new Vector2();
		private final Vector2 direction0Temp = new Vector2();
		private final Vector2 direction1Temp = new Vector2();
		private final OnDirectionalEventListener listener;

		private RepeatThread(final OnDirectionalEventListener listener) {
			this.listener = listener;
		}

		private void setDirections(final Vector2 direction0, final Vector2 direction1) {
			synchronized (lock) {
				this.direction0.set(direction0);
				this.direction1.set(direction1);
			}
		}

		private void repeat() {
			synchronized (lock) {
				direction0Temp.set(direction0);
				direction1Temp.set(direction1);
				if (isInterrupted()) {
					direction0Temp.setZero();
					direction1Temp.setZero();
				}
				// The same two temp vectors are passed every time, so a listener must copy them to
				// keep the values.
				listener.onDirectionalEvent(direction0Temp, direction1Temp);
			}
		}

		@Override
		public void run() {
			while (true) {
				repeat();
				try {
					sleep(24);
					if (isInterrupted()) break;
				} catch (InterruptedException e) {
					break;
				}
			}
			// The stop path in onDirectionalEvent sets zero directions before interrupting, so
			// this last call sends a zero pair.
			repeat();
		}
	}
}
