/*
 * Builds a horizontal row of a 2D label, a switch and a 3D label, centred vertically. When created
 * disabled, the switch cannot be toggled and both labels use the disabled toolbar colour. The
 * switch itself is reached only through setChecked and setOnCheckedChangeListener.
 */
package com.obrera.library.widget.editor;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.services.Compatibility;

/**
 * The toolbar toggle between the 2D and the 3D editor: "2D", a switch, "3D".
 */
public class EditorDimensionSwitchView extends LinearLayout {
	private final SwitchCompat viewSwitch;

	public EditorDimensionSwitchView(Context context, boolean enabled) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final int color = ContextCompat.getColor(context, enabled ? R.color.toolbar : R.color.toolbar_disabled);
		viewSwitch = Compatibility.createSwitchCompat(context, false);
		viewSwitch.setEnabled(enabled);
		addView(createLabel(context, R.string.view_2d, color));
		addView(viewSwitch);
		addView(createLabel(context, R.string.view_3d, color));
	}

	private static TextView createLabel(Context context, int text, int color) {
		final TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(color);
		return view;
	}

	public void setChecked(boolean checked) {
		viewSwitch.setChecked(checked);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		// CompoundButton also calls this listener on setChecked when the state changes, so set the
		// initial state before attaching it to avoid a spurious switch.
		viewSwitch.setOnCheckedChangeListener(listener);
	}
}
