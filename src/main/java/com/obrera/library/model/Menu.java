/*
 * Describes a menu entry: the fragment controller class it opens, plus an icon resource and its
 * tint. getIcon builds the tinted drawable once and reuses it, while createIcon builds a fresh
 * untinted one on every call.
 */
package com.obrera.library.model;

import static com.obrera.library.widget.drawable.Drawable.vector;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obrera.library.activity.fragment.FragmentController;

public class Menu {
    public final Class<? extends FragmentController> fragmentClass;
    public final int icon;
    public final int iconColor;
    public final Integer customTitle;
    private Drawable iconDrawable;

    /**
     * Entries made through this constructor get a null custom title.
     */
    public Menu(Class<? extends FragmentController> fragmentClass, int icon, int iconColor) {
        this(fragmentClass, icon, iconColor, null);
    }

    private Menu(Class<? extends FragmentController> fragmentClass, int icon, int iconColor, Integer customTitle) {
        this.fragmentClass = fragmentClass;
        this.icon = icon;
        this.iconColor = iconColor;
        this.customTitle = customTitle;
    }

    public Drawable getIcon(Context context) {
        // The first context passed decides the cached drawable; later calls ignore their context.
        if (iconDrawable == null)
            iconDrawable = vector(context, icon, iconColor);
        return iconDrawable;
    }

    public Drawable createIcon(Context context) {
        return vector(context, icon, null);
    }
}
