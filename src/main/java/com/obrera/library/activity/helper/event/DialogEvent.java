/*
 * Describes a dialog to show: its Dialog subclass, arguments, result listener, extra data and a
 * low-priority flag. createDialogFragment turns the description into a configured instance.
 */
package com.obrera.library.activity.helper.event;

import android.os.Bundle;

import com.obrera.library.activity.fragment.dialog.Dialog;

public class DialogEvent<T> {

    public final Class<? extends Dialog<T>> fragmentClass;
    public final Bundle fragmentArguments;
    public final Dialog.OnDialogResultListener<T> resultListener;
    public final Object customData;
    public final boolean lowPriority;

    /**
     * The shorter constructors chain down, filling null for the missing parts and false for
     * lowPriority.
     */
    public DialogEvent(Class<? extends Dialog<T>> fragmentClass) {
        this(fragmentClass, null);
    }

    public DialogEvent(Class<? extends Dialog<T>> fragmentClass, Bundle fragmentArguments) {
        this(fragmentClass, fragmentArguments, null, null);
    }

    public DialogEvent(Class<? extends Dialog<T>> fragmentClass, Bundle fragmentArguments, Dialog.OnDialogResultListener<T> resultListener, Object customData) {
        this(fragmentClass, fragmentArguments, resultListener, customData, false);
    }

    public DialogEvent(Class<? extends Dialog<T>> fragmentClass, Bundle fragmentArguments, Dialog.OnDialogResultListener<T> resultListener, Object customData, boolean showAsLowPriority) {
        this.fragmentClass = fragmentClass;
        this.fragmentArguments = fragmentArguments;
        this.resultListener = resultListener;
        this.customData = customData;
        this.lowPriority = showAsLowPriority;
    }

    /**
     * Needs an accessible no-argument constructor on fragmentClass, and reflection failures
     * surface as the declared exceptions. setup receives the stored values as they are.
     */
    public Dialog<T> createDialogFragment() throws IllegalAccessException, InstantiationException {
        Dialog<T> dialog = this.fragmentClass.newInstance();
        dialog.setup(this.fragmentArguments, this.resultListener, this.customData);
        return dialog;
    }
}
