/*
 * Keeps a single boolean under KEY in the private "ElteNix" preferences; it reads false until it
 * is first written.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Marks a change of the tracking choice in the preferences, written at once, until the users
 * storage that holds the change has been saved; a mark left by a run that ended first is seen at
 * the next init.
 */
public class TrackingAvailability {
    private static final String KEY = "tracking_changed";

    public static void setChanged(Context context, boolean changed) {
        // commit writes to disk before it returns, unlike apply, so the mark survives a process
        // that ends right after this call.
        preferences(context).edit().putBoolean(KEY, changed).commit();
    }

    public static boolean isChanged(Context context) {
        return preferences(context).getBoolean(KEY, false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ElteNix", Context.MODE_PRIVATE);
    }
}
