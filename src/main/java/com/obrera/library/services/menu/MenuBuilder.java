/*
 * Inflates a menu resource and collects click listeners through a fluent chain. item(id) opens a
 * MenuBuilderItem, whose build(listener) records the listener and returns here, and build() hands
 * back the collected MenuItemListeners.
 */
package com.obrera.library.services.menu;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.view.Menu;
import android.view.MenuInflater;

import java.lang.ref.WeakReference;

public class MenuBuilder {

    final MenuItemListeners handlers = new MenuItemListeners();
    final WeakReference<Menu> menu;

    public MenuBuilder(final MenuInflater inflater, final Menu menu, final @MenuRes int menuRes) {
        this.menu = new WeakReference<>(menu);

        if (menu != null) {
            inflater.inflate(menuRes, menu);
        }
    }

    public MenuBuilderItem item(@IdRes final int id) {
        return new MenuBuilderItem(this, id);
    }

    public MenuItemListeners build() {
        return handlers;
    }
}
