/*
 * Adds no behaviour of its own: each constructor passes straight to PreviewImageView, so it draws
 * and acts exactly as that class does.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The background layer of a snapshot image (the processed, blurred picture behind the preview).
 */
public class BackgroundImageView extends PreviewImageView {

	public BackgroundImageView(Context context) {
		super(context);
	}

	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
