/*
 * Inflates the menu resource only to read its items, then builds one vertical LinearLayout with a
 * row for each visible item and hands it to PopupView as content. The styling is fixed here: dark
 * grey 16sp text, grey-tinted icons at the start of each row, a 48dp minimum row height and 8dp of
 * padding under the list.
 */
package com.obrera.library.widget.popupview;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;

/**
 * Popup listing the visible items of a menu resource, one row each with its icon and title; a tap
 * on a row goes to the listener.
 */
public class PopupViewMenu extends PopupView {

	public PopupViewMenu(Activity activity, @MenuRes int menuRes, final MenuItem.OnMenuItemClickListener listener) {
		super(activity);

		// The PopupMenu is never shown; it only supplies an empty Menu that the activity's
		// inflater can fill.
		Menu menu = new PopupMenu(activity, this).getMenu();
		activity.getMenuInflater().inflate(menuRes, menu);

		TypedValue background = new TypedValue();
		// Resolving references makes resourceId name the theme's drawable for selectable items,
		// which every row takes as its background for touch feedback.
		activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(0, 0, 0, dp(8));
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			// Hidden items get no row, so a row's place in the list can differ from its item's
			// index in the menu.
			if (!item.isVisible()) {
				continue;
			}
			TextView row = new TextView(activity);
			row.setText(item.getTitle());
			row.setTextColor(0xFF424242);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinHeight(dp(48));
			row.setPadding(dp(16), 0, dp(24), 0);
			row.setCompoundDrawablePadding(dp(16));
			row.setBackgroundResource(background.resourceId);
			TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(row, Drawable.tint(item.getIcon(), 0xFF616161), null, null, null);
			row.setOnClickListener(view -> listener.onMenuItemClick(item));
			list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setContentView(list, false);
	}
}
