/*
 * Drives a floating button that opens a popup of 3D navigation modes, checks the current mode, and
 * passes the picked index to HelperEditor. At most one popup exists at a time. Dismissing it
 * clears the field and refreshes the options menu, which can ask isOpen. reset keeps the button's
 * content description in step with the mode. dispose hides the button and its container on the
 * main thread.
 */
package com.obrera.library.widget.editor.helper;

import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigation;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The second floating button of the 3D editor: it opens the list of navigation modes (0
 * spherical, 1 simple, 2 first person, 3 isometric) and sets the one picked.
 */
class HelperEditorModeSwitch {
	/**
	 * Indexed by navigation mode, so each mode's value must equal the position of its title.
	 */
	private static final int[] TITLES = {R.string.navigation_3d_spherical, R.string.navigation_3d_simple, R.string.navigation_3d_first_person, R.string.navigation_3d_isometric};
	private final HelperEditor helper;
	private final FloatingActionButton button;
	private final FrameLayout container;
	private PopupMenu popup = null;

	HelperEditorModeSwitch(HelperEditor helper, FloatingActionButton button, FrameLayout container) {
		this.helper = helper;
		this.button = button;
		this.container = container;
		container.setVisibility(View.VISIBLE);
		button.setOnClickListener(view -> open());
		reset();
	}

	private void open() {
		// A second click while the popup is showing opens nothing new.
		if (popup != null) {
			return;
		}
		final int mode = getMode();
		popup = new PopupMenu(button.getContext(), button);
		for (int i = 0; i < TITLES.length; i++) {
			// The item id and the order are both the mode index, so the click handler can pass
			// getItemId straight to setNavigationMode3D.
			popup.getMenu().add(0, i, i, TITLES[i]).setCheckable(true).setChecked(i == mode);
		}
		popup.setOnMenuItemClickListener((MenuItem item) -> {
			helper.setNavigationMode3D(item.getItemId());
			return true;
		});
		popup.setOnDismissListener(menu -> {
			popup = null;
			// Cleared before the menu refresh, so the menu sees isOpen as false.
			helper.invalidateOptionsMenu();
		});
		popup.show();
		helper.invalidateOptionsMenu();
	}

	private int getMode() {
		final ViewOptions viewOptions = helper.getViewOptions();
		// Without view options, the spherical mode counts as current.
		return viewOptions == null ? Editor3DNavigation.NAVIGATION_SPHERICAL : viewOptions.navigation3D;
	}

	boolean isOpen() {
		return popup != null;
	}

	void reset() {
		final int mode = getMode();
		// A mode out of range falls back to the first title; for example, mode 7 shows the
		// spherical title.
		button.setContentDescription(button.getContext().getString(TITLES[mode >= 0 && mode < TITLES.length ? mode : 0]));
		button.setVisibility(View.VISIBLE);
	}

	Observable<Void> dispose() {
		// The work runs only when subscribed, on the main thread that the views need. It dismisses
		// any open popup, then emits one null and completes.
		return Observable.<Void>create(subscriber -> {
			if (popup != null) {
				popup.dismiss();
			}
			button.setOnClickListener(null);
			button.setVisibility(View.GONE);
			container.setVisibility(View.GONE);
			subscriber.onNext(null);
			subscriber.onCompleted();
		}).subscribeOn(AndroidSchedulers.mainThread());
	}
}
