/*
 * Makes a ViewPager wrap its pages. Unless the height is EXACTLY, each child is measured at the
 * pager's width with unlimited height, and the tallest becomes an exact height for the normal
 * measure pass.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * ViewPager that wraps its height to the tallest page when the height is not fixed.
 */
public class ViewPagerCompat extends ViewPager {

	public ViewPagerCompat(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = Math.max(height, child.getMeasuredHeight());
			}
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				// AT_MOST caps the result: a tallest page of 620 px with a 500 px limit gives 500.
				// With no children the height is 0.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
