/*
 * A text button that switches its background, text colour and compound-drawable tint between a
 * highlighted look and a plain look as its drawable state changes. Each constructor runs
 * initialize, which sets gravity, alignment and padding and then applies the plain look.
 * drawableStateChanged applies the look again on every state change, based on
 * HelperViewState.getStateActive.
 */
package com.obrera.library.widget.editor.popup.floors.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;

import com.obrera.library.R;
import com.obrera.library.services.utility.System;
import com.obrera.library.widget.HelperViewState;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;

public class FloorButtonView extends TextView {

	public FloorButtonView(final Context context) {
		super(context);
		initialize();
	}

	public FloorButtonView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public FloorButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		final Resources resources = getResources();

		// setTextAlignment and setLayoutDirection exist only from API 17, so older devices skip
		// both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setTextAlignment(TEXT_ALIGNMENT_VIEW_START);

			// On API 17 alone, the layout direction is forced from System.isRTL; later versions
			// keep the direction they inherit.
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				setLayoutDirection(System.isRTL(getContext()) ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
			}
		}

		// Only horizontal padding is set, and vertical padding is zero; the float dimensions are
		// truncated by the int cast.
		setPadding((int) resources.getDimension(R.dimen.drawer_button_padding_left), 0, (int) resources.getDimension(R.dimen.drawer_button_padding_right), 0);
		setCompoundDrawablePadding((int) resources.getDimension(R.dimen.drawer_button_padding_drawable));

		// Applies the plain look at once, before the first state change.
		setPressedUi(false);
	}

	private void setPressedUi(final boolean pressed) {
		setBackgroundColor(pressed ? ContextCompat.getColor(getContext(), R.color.catalog_icon_active) : Color.TRANSPARENT);
		setTextColor(pressed? Color.WHITE : ContextCompat.getColor(getContext(), R.color.item_properties_label));

		// Compound drawables set after this call keep their old tint until the next
		// drawableStateChanged.
		Drawable.tint(getCompoundDrawables(), pressed ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.item_properties_label));
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setPressedUi(HelperViewState.getStateActive(this));
	}
}
