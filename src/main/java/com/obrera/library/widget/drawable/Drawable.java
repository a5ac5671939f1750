/*
 * Static helpers for drawables used across the widgets. vector loads a resource through
 * AppCompatResources, mutates it and optionally tints it. tint applies or clears a tint, with
 * setTint on Lollipop and later or an SRC_IN colour filter before that. The instance constructor
 * wraps one such loaded drawable as the only layer of a LayerDrawable.
 */
package com.obrera.library.widget.drawable;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;

/**
 * App drawable helpers: loads (vector) drawable resources with an optional tint, and tints
 * drawables in place. An instance is a one-layer drawable made the same way.
 */
public class Drawable extends LayerDrawable {

	public Drawable(Context context, @DrawableRes int res, Integer color) {
		super(new android.graphics.drawable.Drawable[]{vector(context, res, color)});
	}

	/**
	 * A null color leaves the drawable untinted. The result is a mutated copy, so tinting it does
	 * not change other users of the resource.
	 */
	public static android.graphics.drawable.Drawable vector(Context context, @DrawableRes int res, Integer color) {
		android.graphics.drawable.Drawable drawable = AppCompatResources.getDrawable(context, res);
		if (drawable == null) {
			return null;
		}
		// Without mutate, tinting would change the shared state that other drawables from the same
		// resource use.
		drawable = drawable.mutate();
		return color == null ? drawable : tint(drawable, color);
	}

	/**
	 * resRtl is used instead of res in right-to-left layouts.
	 */
	public static android.graphics.drawable.Drawable vector(Context context, @DrawableRes int res, @DrawableRes int resRtl, Integer color) {
		return vector(context, com.obrera.library.services.utility.System.isRTL(context) ? resRtl : res, color);
	}

	/**
	 * Tints the drawable in place and returns it; a null color removes the tint, null stays null.
	 */
	public static android.graphics.drawable.Drawable tint(android.graphics.drawable.Drawable drawable, @ColorInt Integer color) {
		if (drawable != null) {
			// Drawables that override setTint or setColorFilter, such as CircleWithBorderDrawable,
			// receive the colour through whichever path runs here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (color == null) drawable.setTintList(null);
				else drawable.setTint(color);
			} else {
				// SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint.
				if (color == null) drawable.clearColorFilter();
				else drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
		return drawable;
	}

	/**
	 * Each element goes through tint, so null entries are skipped.
	 */
	public static void tint(android.graphics.drawable.Drawable[] drawables, @ColorInt Integer color) {
		for (android.graphics.drawable.Drawable drawable : drawables) {
			tint(drawable, color);
		}
	}
}
