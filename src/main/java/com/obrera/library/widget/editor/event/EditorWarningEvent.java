/*
 * Wraps one ErrorMessageException so that a problem the editor can recover from travels as an
 * event rather than being thrown.
 */
package com.obrera.library.widget.editor.event;

import com.obrera.library.services.utility.ErrorMessageException;

/**
 * A problem the editor can go on with; it is shown to the user.
 */
public class EditorWarningEvent extends EditorEvent {
    public final ErrorMessageException warning;

    public EditorWarningEvent(ErrorMessageException warning) {
        this.warning = warning;
    }
}
