/*
 * After every edit the field calls its owner's validate(), and the owner then calls setError to
 * recolour it. The normal text colour is recorded once, at construction, and the one-argument
 * setError switches between that colour and R.color.error.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obrera.library.R;

/**
 * EditText that asks its Validated owner to validate after every edit and shows an error state in
 * its text colour.
 */
public class EditTextWithValidator extends EditText {

	public interface Validated {
		boolean validate();
	}

	private Validated validated = null;
	private int colorText;

	public EditTextWithValidator(Context context) {
		super(context);
		initialize();
	}

	public EditTextWithValidator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public EditTextWithValidator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		// Read before any error colouring, so it holds the colour from the layout or theme.
		colorText = getCurrentTextColor();
		addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				if (validated != null) {
					// The return value is ignored; the owner has to apply the result itself
					// through setError.
					validated.validate();
				}
			}
		});
	}

	/**
	 * Does not validate at once: owners keep the returned field and read it in validate().
	 */
	public EditTextWithValidator setValidated(Validated validated) {
		this.validated = validated;
		return this;
	}

	public void setError(boolean error) {
		setError(error, colorText);
	}

	/**
	 * color is the text colour used while there is no error.
	 */
	public void setError(boolean error, @ColorInt int color) {
		// An error always shows R.color.error; otherwise the given colour is used, and the colour
		// recorded at construction is not changed.
		setTextColor(error ? ContextCompat.getColor(getContext(), R.color.error) : color);
	}
}
