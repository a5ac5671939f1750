/*
 * Builds a new grey oval GradientDrawable on each call, with an intrinsic size of 48, 24 or 96 dp
 * converted to pixels.
 */
package com.obrera.library.widget.drawable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Plain round placeholders shown while images load, in three sizes.
 */
public class Placeholder {

	private static final int COLOR = 0xFFD5D9DD;

	public static android.graphics.drawable.Drawable small(Context context) {
		return build(context, 48);
	}

	public static android.graphics.drawable.Drawable small24(Context context) {
		return build(context, 24);
	}

	public static android.graphics.drawable.Drawable average(Context context) {
		return build(context, 96);
	}

	private static android.graphics.drawable.Drawable build(Context context, int sizeDp) {
		// The product is truncated: at density 2.625, 48 dp gives 126 px and 24 dp gives 63 px.
		int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(COLOR);
		drawable.setSize(size, size);
		return drawable;
	}
}
