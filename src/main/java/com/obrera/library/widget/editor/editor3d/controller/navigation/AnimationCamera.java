/*
 * Animates camera position and target from one navigation state to another over a fixed time,
 * slowing down towards the end. The constructor copies the raw position and target of both states.
 * Each animate call turns the time elapsed since construction into a fraction and writes the
 * blended pair into the given state. After the fraction reaches 1 the animation is marked ended,
 * and later calls return false without touching the state.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.animation.FloatEvaluator;
import android.view.animation.DecelerateInterpolator;

import com.badlogic.gdx.math.Vector3;

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
class AnimationCamera {
	private final float duration;
	// The clock starts at construction, not at the first animate call, so any delay before the
	// first tick is skipped over.
	private final long start = System.currentTimeMillis();
	private final FloatEvaluator evaluator = new FloatEvaluator();
	private final DecelerateInterpolator interpolator = new DecelerateInterpolator();

	private final Vector3 tempPosition = new Vector3();
	private final Vector3 tempTarget = new Vector3();

	// Index 0 holds the start values and index 1 the end values; both are filled once in the
	// constructor.
	private Vector3[] position, target;

	private boolean ended = false;

	AnimationCamera(long duration, NavigationState from, NavigationState to) {
		this.duration = duration;
		
		position = new Vector3[] {new Vector3(), new Vector3()};
		target = new Vector3[] {new Vector3(), new Vector3()};

		from.getRawPositionAndTarget(position[0], target[0]);
		to.getRawPositionAndTarget(position[1], target[1]);
	}
	
	private boolean animate(NavigationState state, float fraction) {
		// A fraction above 1 ends the animation and returns false without writing any values.
		if (ended || fraction > 1) {
			ended = true;
			return false;
		}
		// Exactly 1 still writes the final frame, and only then is the animation marked ended.
		if (fraction == 1) ended = true;

		float interpolation = interpolator.getInterpolation(fraction);

		state.setRawPositionAndTarget(
				tempPosition.set(
						evaluator.evaluate(interpolation, position[0].x, position[1].x),
						evaluator.evaluate(interpolation, position[0].y, position[1].y),
						evaluator.evaluate(interpolation, position[0].z, position[1].z)
				),
				tempTarget.set(
						evaluator.evaluate(interpolation, target[0].x, target[1].x),
						evaluator.evaluate(interpolation, target[0].y, target[1].y),
						evaluator.evaluate(interpolation, target[0].z, target[1].z)
				));

		return true;
	}

	boolean animate(NavigationState state) {
		// For example, with a duration of 1000 and 500 ms elapsed the fraction is 0.5, which the
		// default decelerate curve 1-(1-t)^2 maps to 0.75.
		return animate(state, (float)(System.currentTimeMillis() - start) / duration);
	}

	boolean animateEndNow(NavigationState state) {
		return animate(state, 1);
	}
}
