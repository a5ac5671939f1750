package com.obrera.library.activity.helper.event;

/**
 * Asks the activity to close its navigation drawer.
 */
public class RequestDrawerCloseEvent {
}
