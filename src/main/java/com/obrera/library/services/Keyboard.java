/*
 * Shows or hides the soft keyboard for an activity or a view; the activity version uses the
 * focused view and falls back to the window's decor view. A null activity, view or input manager
 * does nothing.
 */
package com.obrera.library.services;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    public static void setVisible(Activity activity, boolean visible) {
        if (activity != null) {
            final View focused = activity.getCurrentFocus();
            // The decor view still has a window token, so hiding works even when nothing has
            // focus.
            setVisible(focused != null ? focused : activity.getWindow().getDecorView(), visible);
        }
    }

    public static void setVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        final InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }
        if (visible) {
            // Focus is requested first because the input method shows only for a focused view.
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
