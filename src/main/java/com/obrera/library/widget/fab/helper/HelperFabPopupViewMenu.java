/*
 * Builds a HelperFab from the activity's action_button_container, action_button and
 * action_button_preloader views, with a wrap-height PopupViewMenu as its content.
 */
package com.obrera.library.widget.fab.helper;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.widget.popupview.PopupViewMenu;

import rx.Observable;

public class HelperFabPopupViewMenu {
	private final HelperFab helper;

	/**
	 * For each tapped item, onMenuItemClick fires right away, then onMenuItemClickAfterClosed
	 * fires with the same id once the close animation ends.
	 */
	public interface OnMenuItemClickListener {
		void onMenuItemClick(@IdRes int id);

		void onMenuItemClickAfterClosed(@IdRes int id);
	}

	public HelperFabPopupViewMenu(Activity activity, @MenuRes int menu, OnMenuItemClickListener listener) {
		helper = new HelperFab((ViewGroup) activity.findViewById(R.id.action_button_container), (FloatingActionButton) activity.findViewById(R.id.action_button), (FloatingActionButton) activity.findViewById(R.id.action_button_preloader), false, new PopupViewMenu(activity, menu, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				listener.onMenuItemClick(item.getItemId());
				// helper is read at click time, by which point the constructor has assigned it.
				helper.close(() -> listener.onMenuItemClickAfterClosed(item.getItemId()));
				return false;
			}
		}));
	}

	public void open() {
		helper.open(false);
	}

	public Observable<Void> dispose() {
		return helper.dispose(false);
	}
}
