/*
 * Immutable bus message carrying the floating action button that was tapped.
 */
package com.obrera.library.activity.helper.event;

import android.support.design.widget.FloatingActionButton;

/**
 * The main floating action button was tapped; the active screen opens its menu.
 */
public class FloatingActionButtonMenuEvent {
    /**
     * The button view itself, available to whichever screen handles the event.
     */
    public final FloatingActionButton button;

    public FloatingActionButtonMenuEvent(FloatingActionButton button) {
        this.button = button;
    }
}
