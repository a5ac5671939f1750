/*
 * Turns Message's single-button frame into a Yes/No choice by overriding setup without calling
 * super.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.squareup.otto.Bus;

/**
 * Yes/No question: Yes gives true, No or closing gives false.
 */
public class ConfirmMessage extends Message {

    @Override
    protected void setup(ViewGroup root) {
        TextView buttonYes = root.findViewById(R.id.button_save);
        TextView buttonNo = root.findViewById(R.id.button_cancel);
        // Message.setup would hide the save button, so it is made visible here and relabelled Yes.
        buttonYes.setVisibility(android.view.View.VISIBLE);
        buttonYes.setText(R.string.message_yes);
        // Both buttons send through sendResultOnce, the same path that Message.onDismiss uses for
        // its later false.
        buttonYes.setOnClickListener(v -> sendResultOnce(true));
        buttonNo.setText(R.string.message_no);
        buttonNo.setOnClickListener(v -> sendResultOnce(false));
    }

    public static void show(Bus bus, String message, OnDialogResultListener<Boolean> listener) {
        bus.post(new DialogEvent<>(ConfirmMessage.class, createArguments(message), listener, null));
    }
}
