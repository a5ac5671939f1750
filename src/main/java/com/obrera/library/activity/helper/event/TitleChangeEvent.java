/*
 * Immutable bus message holding one title string.
 */
package com.obrera.library.activity.helper.event;

/**
 * A new title for the toolbar.
 */
public class TitleChangeEvent {
    public final String title;

    public TitleChangeEvent(String title) {
        this.title = title;
    }
}
