/*
 * Base class for the camera navigation modes. Each subclass changes a shared NavigationState in
 * response to pan, pinch, position and directional input. Each also owns an
 * AnimationInitializeController for its opening transition. tick reports whether an animation
 * changed the state on this frame, so the caller knows whether to keep drawing.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Editor3DNavigation {
	/**
	 * Scale applied to the left pad before it goes through ItemLayout.to3DScale.
	 */
	static final float DIRECTIONAL_EVENT_MOVEMENT_SCALE = 500f;

	public static final int NAVIGATION_SPHERICAL = 0;
	public static final int NAVIGATION_SIMPLE = 1;
	public static final int NAVIGATION_FIRST_PERSON = 2;
	public static final int NAVIGATION_ISOMETRIC = 3;

	protected final AnimationInitializeController animationInitialize;
	protected final NavigationState state;
	private final Vector3 temp = new Vector3();

	Editor3DNavigation(NavigationState state) {
		this.state = state;
		animationInitialize = new AnimationInitializeController(state);
	}

	public abstract void initialize(float positionVisibleFloorY, boolean animated);
	public abstract void resetCamera(float positionVisibleFloorY, @NonNull Camera camera);
	public abstract void setPosition(float x, float y);
	public abstract void pan(float positionVisibleFloorY, double distanceX, double distanceY);
	public abstract void pinch(Vector2 pointer1Old, Vector2 pointer2Old, Vector2 pointer1, Vector2 pointer2);
	public abstract void cancel();

	public void onDirectionalEvent(float positionVisibleFloorY, Vector2 dPad, Vector2 dPadR) {
		// A running opening animation is ended here only when both pads have input.
		if (!dPad.isZero() && !dPadR.isZero()) {
			animationInitialize.end();
		}

		if (!dPad.isZero()) {
			// scl changes dPad in place, and Java evaluates arguments left to right, so the dPad.y
			// passed as the second argument has already been scaled by 500.
			state.moveTarget(ItemLayout.to3DScale(dPad.scl(-1, 1).scl(DIRECTIONAL_EVENT_MOVEMENT_SCALE)).x, dPad.y);
		}

		if (!dPadR.isZero()) {
			// The right pad's x turns the view around the vertical axis through the position, and
			// its y moves the position along z ten times over.
			state.rotateAroundPosition(-dPadR.x, temp.set(0, 1, 0));
			state.movePositionZ(-dPadR.y * 10);
		}
	}

	public boolean tick() {
		return animationInitialize.tick();
	}

	/**
	 * Restricts an annotated int to the four navigation constants; it is checked only at compile
	 * time.
	 */
	@IntDef({NAVIGATION_SPHERICAL, NAVIGATION_FIRST_PERSON, NAVIGATION_ISOMETRIC, NAVIGATION_SIMPLE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Navigation {}
}
