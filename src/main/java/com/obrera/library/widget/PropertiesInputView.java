/*
 * Combines a NumberPickerView with a label above it and an optional label below, all inflated from
 * one layout by every constructor. The setters return this so calls can be chained, and most of
 * them forward to the picker. The notify flag links setValue and changed(): while setValue runs
 * with notify false, values the picker emits are filtered out of the changed() stream, and then
 * the flag goes back to true.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Px;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.obrera.library.R;
import com.obrera.library.model.metricunit.MetricUnit;

import rx.Observable;

public class PropertiesInputView extends ConstraintLayout {
	
	private NumberPickerView input = null;
	private android.widget.TextView inputLabel = null;
	private android.widget.TextView inputLabelBottom = null;
	private boolean notify = true;

	public PropertiesInputView(Context context) {
		super(context);
		initialize(context, null);
	}

	public PropertiesInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public PropertiesInputView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		inflate(context, R.layout.view_properties_input, this);

		input = findViewById(R.id.input);
		inputLabel = findViewById(R.id.input_label);
		inputLabelBottom = findViewById(R.id.input_label_bottom);

		setupLabels(context, attrs, inputLabel, inputLabelBottom);
	}

	/**
	 * Reads the view's styled attributes once and gives each passed label the same text color and
	 * size, falling back to resource defaults when the XML sets neither.
	 */
	private void setupLabels(Context context, AttributeSet attrs, android.widget.TextView... labels) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PropertiesInputView);
		for(android.widget.TextView label : labels){
			label.setTextColor(ta.getColor(R.styleable.PropertiesInputView_android_textColor, ContextCompat.getColor(context, R.color.item_properties_label)));
			// getDimensionPixelSize already returns pixels, so the unit must be COMPLEX_UNIT_PX; a
			// scaled unit would scale the size a second time.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.PropertiesInputView_android_textSize, getResources().getDimensionPixelSize(R.dimen.font_size_small)));
		}
		ta.recycle();
	}

	public PropertiesInputView setLabelPadding(@Px int paddingLeft, @Px int paddingTop, @Px int paddingRight, @Px int paddingBottom) {
		inputLabel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		return this;
	}

	public PropertiesInputView setValue(int value, boolean notify) {
		// The flag is cleared before the picker update and restored after it, so only emissions
		// made during input.setValue are suppressed.
		this.notify = notify;
			input.setValue(value);
		this.notify = true;
		return this;
	}

	public int getValue() {
		return input.getValue();
	}

	/**
	 * The cast truncates toward zero, so 2.9f becomes 2 and -1.5f becomes -1.
	 */
	public PropertiesInputView setValue(float value, boolean notify) {
		return setValue((int) value, notify);
	}

	public Observable<Integer> changed() {
		// The filter checks notify as each value arrives, not when changed() is subscribed.
		return input.changed().filter(value -> notify);
	}

	public PropertiesInputView setRange(int min, int max) {
		input.setRange(min, max);
		return this;
	}

	public PropertiesInputView setSeekBarEnabled(boolean enabled) {
		input.setSeekBarEnabled(enabled);
		return this;
	}

	public PropertiesInputView setLabel(String label, MetricUnit value) {
		return setLabel(label, value == null ? null : value.getTitleForSize());
	}

	/**
	 * A non-empty unit is appended after a comma, so "Width" and "cm" give "Width, cm"; a null or
	 * empty unit leaves the label as it is. The result is used both as the label text and as the
	 * picker's hint.
	 */
	public PropertiesInputView setLabel(String label, String unit) {
		if (unit != null && !unit.isEmpty()) {
			label += ", " + unit;
		}
		this.inputLabel.setText(label);
		this.input.setHint(label);
		return this;
	}

	public PropertiesInputView setLabelBottom(CharSequence text) {
		// Null or empty text hides the bottom label with GONE, so it takes no layout space.
		inputLabelBottom.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
		inputLabelBottom.setText(text);
		return this;
	}
}
