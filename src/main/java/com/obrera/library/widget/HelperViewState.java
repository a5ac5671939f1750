/*
 * A pressed view always counts as highlighted; focus counts only outside touch mode, such as
 * during keyboard or D-pad navigation.
 */
package com.obrera.library.widget;

import android.view.View;

/**
 * Tells whether a view is shown highlighted: pressed, or focused while navigating without touch.
 */
public class HelperViewState {

	public static boolean getStateActive(View view) {
		return view.isPressed() || (view.isFocused() && !view.isInTouchMode());
	}
}
