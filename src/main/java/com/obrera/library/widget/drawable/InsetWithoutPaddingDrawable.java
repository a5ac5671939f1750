/*
 * An InsetDrawable normally reports its inset as padding to the view it backs. This one reports
 * none and returns false, so the inset only shrinks the area where the inner drawable is drawn.
 */
package com.obrera.library.widget.drawable;

import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;

/**
 * Inset background that gives its view no padding, so the content keeps its place.
 */
public class InsetWithoutPaddingDrawable extends InsetDrawable {

	public InsetWithoutPaddingDrawable(android.graphics.drawable.Drawable drawable, int inset) {
		super(drawable, inset);
	}

	@Override
	public boolean getPadding(Rect padding) {
		padding.set(0, 0, 0, 0);
		return false;
	}
}
