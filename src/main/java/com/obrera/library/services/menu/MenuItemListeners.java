/*
 * Maps menu item ids to listeners and dispatches selections. onOptionsItemSelected returns true
 * only when a listener is registered for the item's id and has been called, so callers can fall
 * back to default handling otherwise.
 */
package com.obrera.library.services.menu;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.util.SparseArray;
import android.view.MenuItem;

public class MenuItemListeners {

    private final SparseArray<MenuItemListener> listeners = new SparseArray<>();

    void set(@IdRes final int id, MenuItemListener listener) {
        listeners.put(id, listener);
    }

    public boolean onOptionsItemSelected(final Activity activity, final MenuItem item) {
        if (activity != null && item != null) {
            final MenuItemListener listener = listeners.get(item.getItemId(), null);

            if (listener != null) {
                listener.onMenuItemClick(activity, item);
                return true;
            }
        }
        return false;
    }
}
