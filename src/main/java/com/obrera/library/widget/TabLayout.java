/*
 * Subclasses the support design TabLayout without changes, passing each constructor's arguments
 * straight to the superclass so it can be created in code or inflated from layouts.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The design TabLayout under the app's own name, as popups hand it out.
 */
public class TabLayout extends android.support.design.widget.TabLayout {

	public TabLayout(Context context) {
		super(context);
	}

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
