/*
 * Called with both directions at once, first then second, as libGDX Vector2 values.
 */
package com.obrera.library.widget.event.directional;

import com.badlogic.gdx.math.Vector2;

/**
 * Receives the two directions (left and right stick) that the directional handlers produce.
 */
public interface OnDirectionalEventListener {
	void onDirectionalEvent(Vector2 direction0, Vector2 direction1);
}
