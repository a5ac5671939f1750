/*
 * Creates a SwitchCompat already set to a given state, and sets spanned text with the SPANNABLE
 * buffer type so the view keeps it as a Spannable whose spans can be changed later.
 */
package com.obrera.library.services;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.widget.TextView;

public class Compatibility {

    public static SwitchCompat createSwitchCompat(Context context, boolean checked) {
        final SwitchCompat view = new SwitchCompat(context);
        view.setChecked(checked);
        return view;
    }

    public static void setTextSpanned(TextView textView, Spanned text) {
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }
}
