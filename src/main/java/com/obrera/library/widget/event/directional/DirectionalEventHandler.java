/*
 * Turns Android generic-motion events, key events and virtual joystick readings into a pair of 2D
 * direction vectors for an OnDirectionalEventListener. Each public entry point zeros the shared
 * vector pair and lets a subclass's handle overload fill it. Only when that overload returns true
 * is the pair passed to the listener and the event reported as consumed. Subclasses implement one
 * kind of input and return false for the others.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;

abstract class DirectionalEventHandler implements View.OnGenericMotionListener, View.OnKeyListener {
	
	private final OnDirectionalEventListener listener;
	/**
	 * Both entry points and the virtual path share these vectors, and the listener receives these
	 * same instances, so their contents are overwritten on the next event.
	 */
	private final Vector2 direction0 = new Vector2();
	private final Vector2 direction1 = new Vector2();
	
	DirectionalEventHandler(final OnDirectionalEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean onGenericMotion(final View v, final MotionEvent event) {
		return handle(event, direction0.setZero(), direction1.setZero()) && onHandled();
	}
	
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		return handle(keyCode, event, direction0.setZero(), direction1.setZero()) && onHandled();
	}
	
	/**
	 * A null listener is allowed, and the event still counts as handled.
	 */
	private boolean onHandled() {
		if (listener != null) listener.onDirectionalEvent(direction0, direction1);
		return true;
	}
	
	public boolean onVirtualJoysticks(final int direction0Angle, final int direction0Strength, final int direction1Angle, final int direction1Strength) {
		return handle(direction0Angle, direction0Strength, direction1Angle, direction1Strength, direction0.setZero(), direction1.setZero()) && onHandled();
	}
	
	protected abstract boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1);
	
	protected abstract boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1);
	
	protected abstract boolean handle(final int direction0Angle, final int direction0Strength, final int direction1Angle, final int direction1Strength, final Vector2 direction0, final Vector2 direction1);
	
	boolean isSourceDevice(final MotionEvent event, final int source) {
		return (event.getSource() & source) == source;
	}
}
