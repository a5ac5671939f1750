/*
 * Shows a modal ListPopupWindow of DropdownItems and reports the pick through an Observable.
 * Nothing is shown until show is subscribed, and each subscription builds its own popup. A row
 * click emits that item and dismisses the popup, and the dismiss listener then completes, so a
 * pick arrives as onNext followed by onCompleted. The inner Adapter draws rows from the items
 * array, with separators as thin disabled lines and the row whose id matches selected in
 * colorSelected.
 */
package com.obrera.library.widget.dropdown;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;

/**
 * Dropdown list under a toolbar action. The picked entry is emitted once; closing without a pick
 * only completes.
 */
public class DropdownPopupWindow {

	private final Activity activity;
	private final DropdownItem[] items;
	private final int colorBackground;
	private final int colorSelected;
	/**
	 * The id text of the highlighted row, or null for none.
	 */
	private String selected = null;

	/**
	 * Entries get their position as id.
	 */
	public DropdownPopupWindow(Activity activity, String[] titles, @ColorInt int colorBackground, @ColorInt int colorSelected) {
		this(activity, toItems(titles), colorBackground, colorSelected);
	}

	public DropdownPopupWindow(Activity activity, DropdownItem[] items, @ColorInt int colorBackground, @ColorInt int colorSelected) {
		this.activity = activity;
		this.items = items;
		this.colorBackground = colorBackground;
		this.colorSelected = colorSelected;
	}

	private static DropdownItem[] toItems(String[] titles) {
		DropdownItem[] items = new DropdownItem[titles.length];
		for (int i = 0; i < titles.length; i++) {
			items[i] = new DropdownItem(i, titles[i]);
		}
		return items;
	}

	/**
	 * Marks the entry whose id is the given number.
	 */
	public DropdownPopupWindow setSelected(int id) {
		// Compared as text with each item's first, so setSelected(2) highlights the item with id
		// "2", which is the third title when the String[] constructor is used.
		selected = String.valueOf(id);
		return this;
	}

	public Observable<DropdownItem> show(Activity activity, @IdRes int anchor) {
		return Observable.create((Subscriber<? super DropdownItem> subscriber) -> {
			// The anchor and the popup use the activity passed here, while rows are built with the
			// constructor's activity.
			View viewAnchor = activity.findViewById(anchor);
			final ListPopupWindow popup = new ListPopupWindow(activity);
			// When no view has that id, the popup hangs from the window's decor view.
			popup.setAnchorView(viewAnchor != null ? viewAnchor : activity.getWindow().getDecorView());
			popup.setBackgroundDrawable(new ColorDrawable(colorBackground));
			// 240 dp converted to pixels, e.g. 480 px at density 2.
			popup.setContentWidth((int) (activity.getResources().getDisplayMetrics().density * 240));
			popup.setModal(true);
			popup.setAdapter(new Adapter());
			popup.setOnItemClickListener((parent, view, position, id) -> {
				subscriber.onNext(items[position]);
				popup.dismiss();
			});
			popup.setOnDismissListener(subscriber::onCompleted);
			popup.show();
		});
	}

	private class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public DropdownItem getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled rows cannot be clicked, so separators do not produce a pick.
			return items[position] != DropdownItem.DROPDOWN_SEPARATOR;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DropdownItem item = items[position];
			float density = activity.getResources().getDisplayMetrics().density;
			if (item == DropdownItem.DROPDOWN_SEPARATOR) {
				View view = new View(activity);
				view.setBackgroundColor(0x1F000000);
				// At least one pixel high: 1 px at density 0.75 and 3 px at density 3.
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));
				return view;
			}
			TextView view = new TextView(activity);
			int padding = (int) (16 * density);
			view.setPadding(padding, padding / 2, padding, padding / 2);
			view.setMinHeight((int) (48 * density));
			view.setGravity(android.view.Gravity.CENTER_VERTICAL);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			view.setText(item.second);
			// Items with a null id are never highlighted.
			view.setTextColor(item.first != null && item.first.equals(selected) ? colorSelected : 0xDE000000);
			return view;
		}
	}
}
