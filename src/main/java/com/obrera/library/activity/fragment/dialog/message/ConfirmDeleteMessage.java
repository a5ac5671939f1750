/*
 * ConfirmMessage whose text is a format string filled with the object name passed in the arguments
 * bundle.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.os.Bundle;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.squareup.otto.Bus;

/**
 * Asks whether to delete the named object ("project", "folder"…): Yes gives true.
 */
public class ConfirmDeleteMessage extends ConfirmMessage {

    private static final String ARGUMENT_OBJECT = "object";

    @Override
    protected CharSequence getMessage(ViewGroup root) {
        // Example: the object "folder" becomes the first format argument of
        // message_confirm_delete.
        return getString(R.string.message_confirm_delete, getArguments().getString(ARGUMENT_OBJECT));
    }

    public static void show(Bus bus, String object, OnDialogResultListener<Boolean> listener) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_OBJECT, object);
        // The listener travels with the event, and the Yes/No answer comes back through it.
        bus.post(new DialogEvent<>(ConfirmDeleteMessage.class, arguments, listener, null));
    }
}
