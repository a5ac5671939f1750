/*
 * A PopupMenu that inflates a menu, installs a click listener, and can tint item icons with one
 * colour. When showIcons is set, it uses reflection to reach PopupMenu's private mPopup helper and
 * call its setForceShowIcon(true) so icons appear in the list. Any reflective failure is
 * swallowed, and the menu then shows without icons.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.MenuRes;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.obrera.library.widget.drawable.Drawable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PopupMenuTinted extends PopupMenu {

    /**
     * The colour is resolved once from the resource here, and setIcon tints every icon with it.
     */
    private final Integer color;

    public PopupMenuTinted(Context context, View anchor, @MenuRes int menu, @ColorRes int colorResource, OnMenuItemClickListener onMenuItemClickListener) {
        this(context, anchor, menu, colorResource, onMenuItemClickListener, true);
    }

    public PopupMenuTinted(Context context, View anchor, @MenuRes int menu, @ColorRes int colorResource, OnMenuItemClickListener onMenuItemClickListener, boolean showIcons) {
        super(context, anchor);

        color = ContextCompat.getColor(context, colorResource);

        if (showIcons) {
            try {
                Field field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object menuPopupHelper = field.get(this);
                Class<?> classPopupHelper = menuPopupHelper.getClass();
                Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
                setForceIcons.invoke(menuPopupHelper, true);
            } catch (Exception e) {
                // Ignore icons use
            }
        }

        // A menu id of 0 or less skips inflation and leaves the menu empty.
        if (menu > 0) {
            getMenuInflater().inflate(menu, getMenu());
        }

        setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Returns null when id is not in the menu, and in that case no icon is set.
     */
    public MenuItem setIcon(Context context, int id, @DrawableRes int icon) {

        final MenuItem item = getMenu().findItem(id);

        if (item != null) {
            item.setIcon(Drawable.vector(context, icon, color));
        }

        return item;
    }
}
