/*
 * A TextView styled as a toolbar menu entry: every constructor applies the same icon-to-text
 * padding, right-side padding, large text size and centred gravity, all read from dimension
 * resources.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.obrera.library.R;

public class MenuItemView extends android.widget.TextView {

    public MenuItemView(Context context) {
        super(context);
        this.initialize(context);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize(context);
    }

    private void initialize(Context context) {

        setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.toolbar_icon_padding));
        setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.toolbar_icon_margin), 0);
        // The unit is raw pixels because getDimensionPixelSize has already converted the
        // dimension; passing it as sp would scale it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_big));
        setGravity(Gravity.CENTER);
    }
}
