/*
 * Hands out shared Typeface objects: a sans-serif default created on first use, and asset fonts
 * created once per file name and kept for the life of the process. Every method locks on the
 * class, which guards both the map and the default.
 */
package com.obrera.library.services;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces are created once and shared; asset fonts are cached by file name.
 */
public class Fonts {

    private static final Map<String, Typeface> assets = new HashMap<>();
    private static Typeface typefaceDefault = null;

    public static synchronized void init() {
        if (typefaceDefault == null) {
            typefaceDefault = Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }

    public static synchronized Typeface getDefault() {
        init();
        return typefaceDefault;
    }

    /**
     * A font missing from the assets gives the default typeface.
     */
    public static synchronized Typeface get(Context context, String asset) {
        Typeface typeface = assets.get(asset);
        if (typeface == null) {
            try {
                // A failed load is not cached, so the same missing asset is tried again on every
                // call.
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
            } catch (RuntimeException e) {
                return getDefault();
            }
            assets.put(asset, typeface);
        }
        return typeface;
    }
}
