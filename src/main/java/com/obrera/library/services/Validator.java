/*
 * Provides validation predicates for form fields that read a TextView's current text; the String
 * overload of required checks plain values.
 */
package com.obrera.library.services;

import android.util.Patterns;
import android.widget.TextView;

/**
 * Checks on the text of input fields.
 */
public class Validator {

    public static boolean required(TextView view) {
        return required(view.getText().toString());
    }

    public static boolean required(String value) {
        // Whitespace alone fails, e.g. "  " trims to length 0.
        return value != null && value.trim().length() > 0;
    }

    public static boolean email(TextView view) {
        // Matches Android's email pattern against the untrimmed text, so surrounding spaces or an
        // empty field fail.
        return Patterns.EMAIL_ADDRESS.matcher(view.getText().toString()).matches();
    }

    public static boolean minLength(TextView view, int length) {
        // Counts raw characters, spaces included.
        return view.getText().length() >= length;
    }

    /**
     * True when the text differs from the value; a null value is never equal.
     */
    public static boolean notEquals(TextView view, String value) {
        return value == null || !value.equals(view.getText().toString());
    }
}
