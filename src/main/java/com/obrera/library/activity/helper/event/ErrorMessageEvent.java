/*
 * Immutable bus message that wraps a single ErrorMessageException.
 */
package com.obrera.library.activity.helper.event;

import com.obrera.library.services.utility.ErrorMessageException;

/**
 * An error that the resumed activity shows to the user.
 */
public class ErrorMessageEvent {
    /**
     * The receiver turns it into the text shown to the user.
     */
    public final ErrorMessageException exception;

    public ErrorMessageEvent(ErrorMessageException exception) {
        this.exception = exception;
    }
}
