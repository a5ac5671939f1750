/*
 * Turns a vertical drag on one button into an up/down move through the properties bar. On press it
 * records the finger's raw screen Y and the bar's Y. Each move turns the drag distance into a
 * scaled pixel value, passes it to the bar, and shifts the bar by that amount. Release or cancel
 * ends the move.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

class MoveUpDownHelper {

	private float yStart = 0, yStartBar = 0;

	private PointF position = new PointF();

	@SuppressLint("ClickableViewAccessibility")
	MoveUpDownHelper(final View view, final PropertiesBarView propertiesBar) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						propertiesBar.setMovingUpDown(true);
						yStartBar = propertiesBar.getBarPosition(position).y;
						yStart = event.getRawY();
						view.setPressed(true);
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						// An upward drag gives a positive value: a finger 40 px above its start
						// gives 40 × 0.25 = 10, read as 10 dp, which is 20 px at density 2.
						float moveY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (yStart - event.getRawY()) * .25f, view.getResources().getDisplayMetrics());
						propertiesBar.moveUpDown(moveY);
						// The bar keeps its X and moves up from the Y it had at press time, so
						// repeated moves never add up.
						propertiesBar.setBarXY(propertiesBar.getBarPosition(position).x, yStartBar - moveY);
						return true;
					}
					case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {
						view.setPressed(false);
						propertiesBar.setMovingUpDown(false);
						return true;
					}
				}
				return false;
			}
		});
	}
}
