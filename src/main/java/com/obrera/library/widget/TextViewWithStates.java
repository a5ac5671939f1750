/*
 * TextView that notifies a single optional listener each time its drawable state changes, such as
 * pressed or focused; setting null stops the calls.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewWithStates extends android.widget.TextView{

	public interface OnDrawableStateChangedListener {
		void onStateChanged();
	}

	private OnDrawableStateChangedListener listener = null;

	public TextViewWithStates(Context context) {
		super(context);
	}

	public TextViewWithStates(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewWithStates(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnDrawableStateChangedListener(OnDrawableStateChangedListener listener){
		this.listener = listener;
	}

	@Override
	protected void drawableStateChanged() {
		// Super runs first, so the new state is already applied when the listener reads it.
		super.drawableStateChanged();

		if(listener != null){
			listener.onStateChanged();
		}
	}
}
