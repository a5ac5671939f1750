/*
 * Maps the d-pad arrow keys and the media previous, next, fast-forward and rewind keys to unit
 * steps in the first direction vector, with up as negative y.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

class DirectionalEventHandlerKey extends DirectionalEventHandler {
	
	DirectionalEventHandlerKey(final OnDirectionalEventListener listener) {
		super(listener);
	}
	
	@Override
	protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
		return false;
	}
	
	@Override
	protected boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1) {
		// Only presses set a direction; releases and unmapped keys leave both vectors at zero.
		if (event.getAction() == KeyEvent.ACTION_DOWN) switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				direction0.set(-1, 0);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				direction0.set(1, 0);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				direction0.set(0, -1);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				direction0.set(0, 1);
				break;
		}
		// Every key event is reported handled, so a release reaches the listener as a zero pair,
		// which lets DirectionalEventHandlers stop its repeat.
		return true;
	}
	
	@Override
	protected boolean handle(final int direction0Angle, final int direction0Strength, final int direction1Angle, final int direction1Strength, final Vector2 direction0, final Vector2 direction1) {
		return false;
	}
}
