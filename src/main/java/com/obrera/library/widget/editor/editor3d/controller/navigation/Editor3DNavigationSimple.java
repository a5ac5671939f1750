/*
 * Plain orbit mode with no opening animation and no limits. Pan orbits the camera around its
 * target, and pinches go through PinchGestureHandler, whose callbacks move the target or change
 * the distance. zoomOld keeps the last cumulative zoom so that each callback applies only the
 * change, and cancel resets it to 0.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;
import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemLayout;

public class Editor3DNavigationSimple extends Editor3DNavigation implements PinchGestureHandler.PinchListener {
	private float zoomOld = 0;
	private final PinchGestureHandler pinchHandler;

	public Editor3DNavigationSimple(NavigationState state, Context context) {
		super(state);
		pinchHandler = new PinchGestureHandler(context, this);
	}

	/**
	 * Does nothing here, so the inherited tick finds no animation and returns false.
	 */
	@Override
	public void initialize(float positionVisibleFloorY, boolean animated) {

	}

	@Override
	public void resetCamera(float positionVisibleFloorY, @NonNull Camera camera) {
		state.setToCamera(camera, positionVisibleFloorY);
	}

	@Override
	public void cancel() {
        zoomOld = 0;
        pinchHandler.cancel();
	}

	@Override
	public void setPosition(float x, float y) {
		state.setTarget(x, y);
	}

	@Override
	public void pan(float positionVisibleFloorY, double distanceX, double distanceY) {
		rotate((float) distanceX, (float) distanceY);
	}

	@Override
	public void pinch(Vector2 pointer1Old, Vector2 pointer2Old, Vector2 pointer1, Vector2 pointer2) {
		pinchHandler.pinch(pointer1Old, pointer2Old, pointer1, pointer2);
	}

	private void rotate(float distanceX, float distanceY) {
        // Scales screen distance by 0.01 and passes no angle limit.
        state.rotateAroundTargetWithSphericalCoordinates(new Vector2(distanceX, distanceY).scl(0.01f));
	}

	@Override
	public void onPinchMove(float dx, float dy) {
        state.moveTarget(dx, dy);
	}

	@Override
	public void onPinchZoom(float dZoom) {
        // For example, a scaled zoom change of 0.2 divides the distance by 1.3; no clamp is
        // applied.
        state.setDistanceFromTarget(state.getDistanceFromTarget() / (1f + ItemLayout.to3DScale(dZoom - zoomOld) * 1.5f));
        zoomOld = dZoom;
	}
}
