/*
 * TextView subclass that applies the default typeface and keeps its own copy of the single-line
 * setting, taken from the XML attribute at construction and from every setSingleLine call. When
 * that flag, a movement method and the opt-in fix are all set, each pre-draw reflectively calls
 * the platform's bringTextIntoView. A static helper places start and end compound drawables on any
 * API level.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;

import com.obrera.library.services.Fonts;
import com.obrera.library.services.ReflectionSupport;

public class TextView extends android.widget.TextView{

	private boolean singleLine = false;
	private boolean singleLineFix = false;

	public TextView(final Context context) {
		super(context);
		initialize(context, null, 0);
	}

	public TextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0);
	}

	public TextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle);
	}

	private void initialize(Context context, AttributeSet attrs, int defStyle) {
		this.setTypeface(Fonts.getDefault());

		// Only android.R.attr.singleLine is requested, so it sits at index 0; a missing attribute
		// reads as false.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, new int[]{android.R.attr.singleLine}, defStyle, 0);
		singleLine = a.getBoolean(0, false);
		a.recycle();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
		super.setSingleLine(singleLine);
	}

	public static void setCompoundDrawablesRelativeWithIntrinsicBounds(@NonNull android.widget.TextView textView, @Nullable Drawable start, @Nullable Drawable top, @Nullable Drawable end, @Nullable Drawable bottom) {
		// Up to API 17 the relative variant is not used; instead start and end are swapped by hand
		// in RTL, so with rtl true the end drawable goes on the left and the start drawable on the
		// right.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			boolean rtl = com.obrera.library.services.utility.System.isRTL(textView.getContext());
			textView.setCompoundDrawablesWithIntrinsicBounds(rtl ? end : start, top, rtl ? start : end, bottom);
		} else {
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, start, top, end, bottom);
		}
	}

	@Override
	public boolean onPreDraw() {
		boolean result = super.onPreDraw();
		if(singleLine && getMovementMethod() != null && singleLineFix){
			try {
				ReflectionSupport.callMethod(this, android.widget.TextView.class, "bringTextIntoView");
			}catch(Throwable ex){}
		}
		return result;
	}

	public TextView setSingleLineFixEnabled(boolean enabled) {
		singleLineFix = enabled;
		return this;
	}
}
