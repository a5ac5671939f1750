/*
 * The single method gets the receiving activity at handling time.
 */
package com.obrera.library.activity.helper.event;

import android.app.Activity;

/**
 * A bus event that carries out its own work on the activity that receives it.
 */
public interface EventWithHandler {
    void handle(Activity activity);
}
