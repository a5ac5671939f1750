/*
 * Tints an image button on press. Whenever its drawable state changes, it recolors both the
 * background and the icon, using an active color when HelperViewState reports the view active and
 * neutral colors otherwise.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.obrera.library.R;
import com.obrera.library.widget.HelperViewState;

public class PropertiesButtonView extends ImageButton {

	/**
	 * The icon is kept here so setPressedUi can tint it again on every state change.
	 */
	private Drawable drawable;

	public PropertiesButtonView(Context context) {
		super(context);
	}

	public PropertiesButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PropertiesButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setImageResource(@DrawableRes int resId) {
		// Resource IDs are loaded through the library's Drawable class and then take the same path
		// as setImageDrawable.
		setImageDrawable(new com.obrera.library.widget.drawable.Drawable(getContext(), resId, null));
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		this.drawable = drawable;
		// The idle colors are applied before super receives the drawable.
		setPressedUi(false);
		super.setImageDrawable(this.drawable);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setPressedUi(HelperViewState.getStateActive(this));
	}

	private void setPressedUi(boolean pressed) {
		int colorBackground = pressed ? ContextCompat.getColor(getContext(), R.color.catalog_icon_active) : 0xFFEFF1F1;

		// A plain color, or no background at all, is replaced with a color. Other backgrounds,
		// such as the circle drawable the bar installs, are tinted instead, so their shape and
		// border stay.
		if (getBackground() == null || getBackground() instanceof ColorDrawable) {
			setBackgroundColor(colorBackground);
		} else {
			com.obrera.library.widget.drawable.Drawable.tint(getBackground(), colorBackground);
		}
		// The icon turns white on the active background and uses the drawer text color otherwise.
		com.obrera.library.widget.drawable.Drawable.tint(drawable, pressed ? 0xffFFFFFF : ContextCompat.getColor(getContext(), R.color.drawer_text));
	}
}
