/*
 * Builds a scrollable panel that edits a material's colour and its texture's rotation and scale,
 * and exposes each edit as an Rx stream. Values come in through setColor and
 * setTextureRotationAndScale without notifying. They go out through the changed observables, which
 * turn the integer inputs back into the model's Float form. The colour picker writes the shared
 * scrollable flag, which lets scrolling be switched off while the picker is in use.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.model.Texture;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.colorpicker.ColorPickerView;

import rx.Observable;
import rx.functions.Func1;

public class MaterialCustomizationView extends NestedScrollView {
	private final ColorPickerView viewColorPicker;
	private final View viewColorPickerLabel;
	private final PropertiesInputView viewInputRotation;
	private final PropertiesInputView viewInputScale;
	/**
	 * Written by the colour picker's scroll container callback; when false, both touch handlers
	 * return false, so the scroll view neither scrolls nor intercepts the gesture.
	 */
	private boolean scrollable = true;

	public MaterialCustomizationView(Context context) {
		super(context);

		inflate(context, R.layout.view_material_customization, this);
		viewColorPickerLabel = findViewById(R.id.input_color_label);
		viewColorPicker = (ColorPickerView) findViewById(R.id.customization_color_picker);
		// Rotation in degrees from -360 to 360, starting at 0, with a seek bar.
		viewInputRotation = createInput(
			R.id.input_texture_rotation,
			R.string.texture_rotation, "\u00B0", -360, 360, 0)
			.setSeekBarEnabled(true);
		// Scale is shown as a whole percentage, so 100 means the texture's natural size.
		viewInputScale = createInput(
			R.id.input_texture_scale,
			R.string.texture_scale, "%", -999, 999, 1);

		viewColorPicker.setScrollContainer(new ColorPickerView.ScrollContainer() {
			@Override
			public void setScrollingEnabled(boolean enabled) {
				scrollable = enabled;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	private PropertiesInputView createInput(@IdRes int id, @StringRes int label, String unit, int min, int max, float value) {
		return ((PropertiesInputView) findViewById(id))
			.setRange(min, max).setValue(value, false)
			.setLabel(getContext().getString(label), unit);
	}

	public void setTextureRotationAndScale(Texture texture) {
		if (texture != null) {
			// The model stores scale as a factor: 1.5 shows as 150, and a missing scale shows as
			// 100.
			viewInputScale.setValue((int)(texture.scale != null ? 100*texture.scale : 100), false);
			viewInputRotation.setValue(texture.rotate == null ? 0 : texture.rotate.intValue(), false).setVisibility(View.VISIBLE);
		}
		else {
			viewInputRotation.setVisibility(View.GONE);
		}
		// The label and the scale input copy the rotation input's visibility, so all three hide
		// together when there is no texture.
		viewColorPickerLabel.setVisibility(viewInputRotation.getVisibility());
		viewInputScale.setVisibility(viewInputRotation.getVisibility());
	}

	public void setColor(int color, boolean notify) {
		viewColorPicker.setColor(color, notify);
	}

	public Observable<Integer> changedColor() {
		return viewColorPicker.changed();
	}

	public Observable<Float> changedTextureRotation() {
		return viewInputRotation.changed().map(new Func1<Integer, Float>() {
			@Override
			public Float call(Integer integer) {
				// A rotation of zero is reported as null, meaning no rotation is stored.
				return integer == null || integer == 0 ? null : integer.floatValue();
			}
		});
	}

	public Observable<Float> changedTextureScale() {
		return viewInputScale.changed().map(new Func1<Integer, Float>() {
			@Override
			public Float call(Integer integer) {
				// 100 percent maps to null and other values are divided by 100, so 250 gives 2.5.
				return integer == null || integer == 100 ? null : integer / 100f;
			}
		});
	}
}
