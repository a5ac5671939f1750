/*
 * Creates one plain View that fills its container and adds or removes it on demand. The touch
 * listener consumes every event, so touches never reach the views beneath, and it calls the
 * listener only on ACTION_DOWN.
 */
package com.obrera.library.widget;

import android.support.annotation.ColorInt;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-size cover put into a container under a popup: a touch on it, outside the popup,
 * reports onCloseCover once per touch.
 */
public class CloseCover {

	public interface OnCloseCoverListener {
		void onCloseCover();
	}

	private final ViewGroup container;
	private final View cover;

	/**
	 * A null color leaves the cover transparent.
	 */
	public CloseCover(ViewGroup container, @ColorInt Integer color, final OnCloseCoverListener listener) {
		this.container = container;
		this.cover = new View(container.getContext());
		if (color != null) {
			cover.setBackgroundColor(color);
		}
		cover.setOnTouchListener((view, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				listener.onCloseCover();
			}
			// Returning true for every action also claims the rest of the gesture, so moves and
			// lifts after the down stay on the cover.
			return true;
		});
	}

	/**
	 * Enabling adds the cover on top of the container's current children; disabling removes it.
	 */
	public void setEnabled(boolean enabled) {
		// The parent checks make repeated calls with the same value do nothing. addView appends
		// the cover last, so it draws over children added before it.
		if (enabled && cover.getParent() == null) {
			container.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else if (!enabled && cover.getParent() != null) {
			container.removeView(cover);
		}
	}
}
