/*
 * Isometric-style orbit mode. Pan orbits around the target with the spherical x angle capped at 85
 * degrees. Pinches go through PinchGestureHandler to move the target or to zoom between 250 and
 * 3000. When a gesture ends, through cancel or through directional input going idle,
 * startAnimation eases the camera back to a resting view: target at the provided center, x angle
 * at most 70 degrees, distance 500 to 1000. tick runs the opening animation first and the
 * spring-back after it.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;

import javax.inject.Provider;

public class Editor3DNavigationIsometric extends Editor3DNavigation implements PinchGestureHandler.PinchListener {
	private static final long ANIMATION_DURATION = 1000;
	/**
	 * x is the smallest resting distance, and y is both the largest resting distance and the
	 * opening distance.
	 */
	private static final Vector2 DISTANCE_FROM_TARGET = new Vector2(500, 1000f);
	private static final Vector2 DISTANCE_FROM_TARGET_LIMITS = new Vector2(250f, 3000f);
	/**
	 * The angle limits are in degrees and are converted to radians where they are used.
	 */
	private static final Integer ANGLE_LIMIT = 70;
	private static final Integer ANGLE_LIMIT_MAX = 85;

	private float zoomOld = 0;
	private boolean inGesture = false;
	private Vector2 center = null;
	private AnimationCamera animation = null;

	private final PinchGestureHandler pinchHandler;
	private final Provider<PointF> providerCenter;

	public Editor3DNavigationIsometric(NavigationState state, Context context, Provider<PointF> providerCenter) {
		super(state);
		this.providerCenter = providerCenter;
		pinchHandler = new PinchGestureHandler(context, this);
	}

	@Override
	public void initialize(float positionVisibleFloorY, boolean animated) {
		NavigationState to = new NavigationState(state);
		Vector2 center = getCenter();

		to.setTarget(center.x, center.y);
		// Sets the x angle to 70 degrees and keeps the current y angle.
		to.setDirectionFromSphericalCoordinates(new Vector2((float) Math.toRadians(ANGLE_LIMIT), state.getSphericalAngles(new Vector2()).y));
		to.setDistanceFromTarget(DISTANCE_FROM_TARGET.y);
		to.clampDirectionSphericalCoordinates();

		animationInitialize.start(state, to, animated);
	}

	@Override
	public void resetCamera(float positionVisibleFloorY, @NonNull Camera camera) {
		state.setToCamera(camera, positionVisibleFloorY);
	}

	@Override
	public boolean tick() {
		// The opening animation comes first; the spring-back only advances once it has finished.
		if (super.tick()) return true;

		if (this.animation != null) {
			// A gesture in progress throws away the spring-back rather than pausing it.
			if (inGesture || !animation.animate(state)) {
				this.animation = null;
			} else {
				return true;
			}
		}

		return false;
	}

	@Override
	public void cancel() {
		zoomOld = 0;
		pinchHandler.cancel();
		inGesture = false;
		animationInitialize.end();
		// cancel marks the gesture as over before startAnimation, so the spring-back can start.
		startAnimation();
	}

	private Vector2 getCenter() {
		if (this.center == null) {
			PointF center = providerCenter.get();
			// The center is read from the provider once and reused until setPosition clears it.
			this.center = new Vector2(center.x, center.y);
		}

		return this.center;
	}

	private void startAnimation() {
		if (inGesture) {
			this.animation = null;
			return;
		}

		final Vector2 angles = state.getSphericalAngles(new Vector2());
		final Vector3 target = state.getTarget(new Vector3());
		final Vector2 position = new Vector2(target.x, target.z);
		final Vector2 center = getCenter();
		final float distance = state.getDistanceFromTarget();

		angles.x = (float) Math.toDegrees(angles.x);

		// Returns early when the camera is already at rest: x angle at most 70, target exactly
		// equal to the center, and distance between 500 and 1000.
		if (!(angles.x > ANGLE_LIMIT || !position.equals(center) || distance < DISTANCE_FROM_TARGET.x || distance > DISTANCE_FROM_TARGET.y))
			return;

		float distanceNew = distance;

		// For example, a distance of 1500 becomes 1000, 300 becomes 500, and 800 stays as it is.
		if (distance < DISTANCE_FROM_TARGET.x) {
			distanceNew = DISTANCE_FROM_TARGET.x;
		} else if (distance > DISTANCE_FROM_TARGET.y) {
			distanceNew = DISTANCE_FROM_TARGET.y;
		}

		NavigationState to = new NavigationState(state);
		to.setTarget(center.x, center.y);
		// For example, an x angle of 80 degrees comes back to 70, while 40 stays as it is; the y
		// angle is kept.
		to.setDirectionFromSphericalCoordinates(new Vector2((float) Math.toRadians(Math.min(angles.x, ANGLE_LIMIT)), angles.y));
		to.setDistanceFromTarget(distanceNew);

		this.animation = new AnimationCamera(ANIMATION_DURATION, state, to);
	}

	private void startGesture() {
        inGesture = true;
        animation = null;
        animationInitialize.end();
	}

	@Override
	public void pan(float positionVisibleFloorY, double distanceX, double distanceY) {
        startGesture();
		// Screen distance is scaled by 0.01, so a 100-pixel drag changes the angles by 1.0.
		state.rotateAroundTargetWithSphericalCoordinates(new Vector2((float)distanceX, (float)distanceY).scl(0.01f), null, ANGLE_LIMIT_MAX);
	}

	@Override
	public void setPosition(float x, float y) {
		animationInitialize.end();
		state.setTarget(x, y);
		// Clearing center makes the next getCenter read the provider again.
		center = null;
	}

	@Override
	public void pinch(Vector2 pointer1Old, Vector2 pointer2Old, Vector2 pointer1, Vector2 pointer2) {
        startGesture();
		pinchHandler.pinch(pointer1Old, pointer2Old, pointer1, pointer2);
	}

	@Override
	public void onPinchMove(float dx, float dy) {
		state.moveTarget(dx, dy);
	}

	@Override
	public void onPinchZoom(float dZoom) {
		animationInitialize.end();
		// zoomOld keeps the last cumulative zoom, so only the change is applied. For example, a
		// scaled change of 0.2 divides the distance by 1.3, and the result is clamped to 250 to
		// 3000.
		state.setDistanceFromTarget(MathUtils.clamp(
				state.getDistanceFromTarget() / (1f + ItemLayout.to3DScale(dZoom - zoomOld) * 1.5f),
				DISTANCE_FROM_TARGET_LIMITS.x, DISTANCE_FROM_TARGET_LIMITS.y));
		zoomOld = dZoom;
	}

	@Override
	public void onDirectionalEvent(float positionVisibleFloorY, Vector2 dPad, Vector2 dPadR) {
		if (!dPad.isZero() && !dPadR.isZero()) {
			animationInitialize.end();
		}

		if (!dPad.isZero()) {
			state.moveTarget(ItemLayout.to3DScale(dPad.scl(-1, 1).scl(DIRECTIONAL_EVENT_MOVEMENT_SCALE)).x, dPad.y);
		}

		if (!dPadR.isZero()) {
			state.rotateAroundTargetWithSphericalCoordinates(dPadR.scl(-1, 1).scl(0.015f), null, ANGLE_LIMIT_MAX);
		}

		final boolean idle = dPad.isZero() && dPadR.isZero();

		// Input that goes idle after activity ends the gesture and starts the spring-back; any
		// input marks a gesture as active.
		if (inGesture && idle) {
			inGesture = false;
			startAnimation();
		} else if (!idle) {
			inGesture = true;
		}
	}
}
