/*
 * ArrayAdapter for spinners that uses a light or dark dropdown item layout and adds a down-arrow
 * icon, tinted with colorDown, at the end side of each item's text1. The List constructor always
 * uses the light layout and the light color.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obrera.library.R;
import com.obrera.library.widget.drawable.Drawable;

import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T>{

	@ColorInt
	private final int colorDown;

	public SpinnerAdapter(Context context, List<T> data) {
		super(context, R.layout.view_spinner_dropdown_item, data);
		colorDown = getColorDown(context, false);
	}

	public SpinnerAdapter(Context context, T[] data, boolean dark) {
		super(context, dark ? R.layout.view_spinner_dropdown_item_dark : R.layout.view_spinner_dropdown_item, data);
		colorDown = getColorDown(context, dark);
	}

	@ColorInt
	private int getColorDown(Context context, boolean dark){
		// Dark mode uses a fixed color constant; otherwise the color comes from the
		// item_properties_ui resource.
		return dark ? 0xff5d5d5d : ContextCompat.getColor(context, R.color.item_properties_ui);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Decoration is applied only to newly inflated rows; a recycled convertView already
		// carries the icon and the direction.
		if(convertView == null) {
			TextView.setCompoundDrawablesRelativeWithIntrinsicBounds((android.widget.TextView) view.findViewById(android.R.id.text1), null, null, Drawable.vector(getContext(), R.drawable.icon_down, colorDown), null);

			android.widget.TextView label = ((android.widget.TextView) view.findViewById(android.R.id.text1));

			// Fix RTL for spinners
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 && com.obrera.library.services.utility.System.isRTL(parent.getContext())) {
				label.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			}
		}

		return view;
	}
}
