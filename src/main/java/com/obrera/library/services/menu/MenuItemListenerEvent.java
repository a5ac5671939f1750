/*
 * Posts the same event object on every click and ignores the activity and item, so one listener
 * can serve several items.
 */
package com.obrera.library.services.menu;

import android.app.Activity;
import android.view.MenuItem;

import com.squareup.otto.Bus;

/**
 * Posts the given event on the bus when the item is clicked.
 */
public class MenuItemListenerEvent implements MenuItemListener {

    private final Bus bus;
    private final Object event;

    public MenuItemListenerEvent(Bus bus, Object event) {
        this.bus = bus;
        this.event = event;
    }

    @Override
    public void onMenuItemClick(Activity activity, MenuItem item) {
        bus.post(event);
    }
}
