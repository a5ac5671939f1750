/*
 * Configures one menu item within a MenuBuilder chain. The constructor looks the item up in the
 * builder's weakly held menu. If the menu is gone or the id is absent, item stays null, and every
 * setter and build then only return the chain. build(listener) copies the title onto any custom
 * action view and registers the listener under the item id.
 */
package com.obrera.library.services.menu;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.widget.MenuItemView;
import com.obrera.library.widget.drawable.Drawable;

public class MenuBuilderItem {

    private final MenuBuilder menuBuilder;
    private final MenuItem item;
    private MenuItemView menuItemView = null;

    MenuBuilderItem(final MenuBuilder menuBuilder, @IdRes final int id) {
        final Menu menu = menuBuilder.menu.get();

        this.menuBuilder = menuBuilder;
        // MenuBuilder holds the menu weakly, so it may already be gone.
        this.item = menu != null ? menu.findItem(id) : null;
    }

    public MenuBuilderItem setIcon(final Context context, final @DrawableRes int icon, final @ColorInt int colorTint) {
        if (item != null && context != null) {
            item.setIcon(Drawable.vector(context, icon, colorTint));
        }
        return this;
    }

    public MenuBuilderItem setVisible(final boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
        return this;
    }

    public MenuBuilderItem setEnabled(final boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);
        }
        return this;
    }

    public MenuBuilderItem setTitle(final Context context, @StringRes int title, final Object ... args) {
        if (item != null) {
            // context must be non-null whenever the item exists; args fill the string's format
            // placeholders.
            item.setTitle(context.getString(title, args));
        }
        return this;
    }

    public MenuBuilderItem setMenuItemView(final FragmentController fragment, final @DrawableRes int icon, final @ColorInt int colorTint) {
        if (item != null) {
            final MenuItemView menuItemView = new MenuItemView(fragment.getActivity());
            menuItemView.setCompoundDrawablesWithIntrinsicBounds(Drawable.vector(fragment.getActivity(), icon, colorTint), null, null, null);
            menuItemView.setTextColor(colorTint);
            menuItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the custom view reach the fragment as a selection of this item, so
                    // the usual options handling runs.
                    fragment.onOptionsItemSelected(item);
                }
            });
            // The view is kept so build can set its text from the item title, which a later
            // setTitle in the chain may still change.
            item.setActionView(this.menuItemView = menuItemView);
        }
        return this;
    }

    public MenuBuilder build(final MenuItemListener listener) {
        if (item != null) {
            if (menuItemView != null) {
                menuItemView.setText(item.getTitle());
            }
            // A second build for the same id replaces the earlier listener.
            menuBuilder.handlers.set(item.getItemId(), listener);
        }
        return menuBuilder;
    }
}
