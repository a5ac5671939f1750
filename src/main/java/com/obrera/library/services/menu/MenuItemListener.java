/*
 * Called with an activity and the menu item that was clicked.
 */
package com.obrera.library.services.menu;

import android.app.Activity;
import android.view.MenuItem;

public interface MenuItemListener {

    void onMenuItemClick(Activity activity, MenuItem item);
}
