/*
 * The setting is fixed at construction. canScrollVertically also needs the parent's answer, so a
 * horizontal grid stays unscrollable either way.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager whose vertical scrolling can be turned off, so a short grid does not scroll.
 */
public class GridLayoutManagerWithScrollDisable extends GridLayoutManager {

	private final boolean scrollEnabled;

	public GridLayoutManagerWithScrollDisable(Context context, int spanCount, boolean scrollEnabled) {
		super(context, spanCount);
		this.scrollEnabled = scrollEnabled;
	}

	@Override
	public boolean canScrollVertically() {
		return scrollEnabled && super.canScrollVertically();
	}
}
