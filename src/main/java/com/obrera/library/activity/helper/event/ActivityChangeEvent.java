/*
 * Immutable bus message naming the activity to start and the bundle to give it.
 */
package com.obrera.library.activity.helper.event;

import android.os.Bundle;

/**
 * Asks the resumed activity to start another activity, named by its class name.
 */
public class ActivityChangeEvent {
    /**
     * Only the class name is stored, so the receiver has to resolve the class from the string.
     */
    public final String activityClass;
    public final Bundle arguments;

    public ActivityChangeEvent(String activityClass, Bundle arguments) {
        this.activityClass = activityClass;
        this.arguments = arguments;
    }
}
