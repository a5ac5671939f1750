/*
 * Keeps at most one camera animation that moves the shared navigation state to a start view. start
 * replaces any running animation, tick advances it until it reports the end, and end jumps
 * straight to its final frame.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

class AnimationInitializeController {
	private static final int DURATION = 1000;

	private final NavigationState state;
	private AnimationCamera animation = null;

	AnimationInitializeController(NavigationState state) {
        this.state = state;
	}

    void start(NavigationState from, NavigationState to, boolean animated) {
		// create the animation, then either keep it for ticking or finish it right away
		AnimationCamera animation = new AnimationCamera(DURATION, from, to);

		// A previous animation is dropped even when the new one is applied at once.
		this.animation = null;

		if (animated) {
			this.animation = animation;
		} else {
			animation.animateEndNow(state);
		}
	}

	boolean tick() {
		if (animation == null) return false;
		if (animation.animate(state)) return true;
		// Once animate returns false the animation is cleared, so later ticks return false without
		// doing any work.
		animation = null;
		return false;
	}

	void end() {
		if (animation != null) {
			animation.animateEndNow(state);
			animation = null;
		}
	}
}
