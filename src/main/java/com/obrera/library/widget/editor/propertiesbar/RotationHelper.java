/*
 * Turns a drag on a rotate button into an angle in degrees around the bar anchor on screen. On
 * press it tells the bar that rotation starts, works out the anchor's screen position and records
 * the starting touch angle. Each move passes the angle change since the press to the bar and moves
 * the button under the finger. Release or cancel ends rotation, and the bar then puts the button
 * back. rotateAroundY picks which axis the bar passes on.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;

class RotationHelper {

	/**
	 * locationOnScreen is the bar view's screen origin, also used by setRotation; centerOnScreen
	 * is that origin plus the bar anchor.
	 */
	private int[] centerOnScreen = new int[2], locationOnScreen = new int[2];

	private final Vector2 vector = new Vector2();
	private final PropertiesBarView propertiesBar;

	private float angleStart = 0;
	private final float halfSize;

	private final PointF positionTemp = new PointF();

	@SuppressLint("ClickableViewAccessibility")
	RotationHelper(final View view, final PropertiesBarView propertiesBar, final boolean rotateAroundY) {
		this.propertiesBar = propertiesBar;
		halfSize = view.getResources().getDimension(R.dimen.properties_button) / 2;
		// Runs again on each press, because the bar's screen location and anchor can change
		// between gestures.
		reset();

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						propertiesBar.setRotating(rotateAroundY);
						reset();
						angleStart = getAngle(event);
						view.setPressed(true);
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						// Passes the angle relative to the press, so the item turns by how far the
						// finger has swept.
						propertiesBar.rotate(getAngle(event) - angleStart, rotateAroundY);
						setRotation(view, event);
						return true;
					}
					case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {
						view.setPressed(false);
						propertiesBar.setRotating(null);
						return true;
					}
				}
				return false;
			}
		});
	}

	// angle of the touch point around the bar center on screen
	private float getAngle(MotionEvent event) {
		// Example: a touch straight right of the center gives the vector (-d, 0), angle 180,
		// result 0; a touch straight below gives (0, -d), angle 270, result 90.
		return vector.set(centerOnScreen[0], centerOnScreen[1]).sub(event.getRawX(), event.getRawY()).angle() - 180;
	}

	private void reset() {
		propertiesBar.getLocationOnScreen(locationOnScreen);
		centerOnScreen[0] = locationOnScreen[0] + (int) propertiesBar.getBarPosition(positionTemp).x;
		centerOnScreen[1] = locationOnScreen[1] + (int) positionTemp.y;
	}

	private void setRotation(View view, MotionEvent event) {
		// Raw coordinates minus the bar's screen origin give a position inside the bar;
		// subtracting half a button size centers a properties_button-sized button on the finger.
		view.setX(event.getRawX() - locationOnScreen[0] - halfSize);
		view.setY(event.getRawY() - locationOnScreen[1] - halfSize);
	}
}
