/*
 * Forwards every drawableStateChanged call to one optional listener. setDrawableColor tints the
 * current drawable through the Drawable helper.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.obrera.library.widget.drawable.Drawable;

/**
 * ImageButton that reports every drawable state change to a listener, like TextViewWithStates.
 */
public class ImageButtonWithStates extends ImageButton {

	public interface OnDrawableStateChangedListener {
		void onStateChanged();
	}

	private OnDrawableStateChangedListener listener = null;

	public ImageButtonWithStates(Context context) {
		super(context);
	}

	public ImageButtonWithStates(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonWithStates(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnDrawableStateChangedListener(OnDrawableStateChangedListener listener) {
		this.listener = listener;
	}

	public void setDrawableColor(int color) {
		Drawable.tint(getDrawable(), color);
	}

	@Override
	protected void drawableStateChanged() {
		// super runs first, so the listener reads the updated state.
		super.drawableStateChanged();
		// The null check also covers calls made during construction, before any listener can be
		// set.
		if (listener != null) {
			listener.onStateChanged();
		}
	}
}
