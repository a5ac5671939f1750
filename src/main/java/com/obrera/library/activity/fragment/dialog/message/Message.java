/*
 * Base message dialog. createContentView inflates the text layout, hides the frame title, fills
 * the text from getMessage and lets setup arrange the frame buttons, so subclasses change the text
 * and buttons by overriding these two hooks. Closing without an answer sends false through
 * sendResultOnce in onDismiss. The static show methods post a DialogEvent with the message stored
 * in the arguments bundle.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.squareup.otto.Bus;

/**
 * Plain message dialog with a Close button. The result is false when it closes without an answer.
 */
public class Message extends Dialog<Boolean> {

    /**
     * Package-visible so the subclasses in this package use the same arguments key.
     */
    static final String ARGUMENT_MESSAGE = "message";

    @Override
    protected View createContentView(ViewGroup root, Bundle savedInstanceState) {
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_message, root, false);
        // The title and buttons belong to root, the frame around the content, while the text view
        // is in the inflated layout.
        root.findViewById(R.id.title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.text)).setText(getMessage(root));
        // setup runs after the text is set, so an override can rely on the content already being
        // filled.
        setup(root);
        return view;
    }

    protected CharSequence getMessage(ViewGroup root) {
        Bundle arguments = getArguments();
        // With no arguments the text is null and the text view stays empty.
        return arguments == null ? null : arguments.getCharSequence(ARGUMENT_MESSAGE);
    }

    /**
     * Sets up the frame's buttons; by default only Close shows.
     */
    protected void setup(ViewGroup root) {
        root.findViewById(R.id.button_save).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.button_cancel)).setText(R.string.close);
    }

    /**
     * A dialog closed only because its activity is being recreated gives no result.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!isStateSaved()) {
            // isStateSaved is true while the fragment's state is being saved, which is the
            // recreation case named above.
            sendResultOnce(false);
        }
        super.onDismiss(dialog);
    }

    static Bundle createArguments(CharSequence message) {
        Bundle arguments = new Bundle();
        // putCharSequence keeps styled text spans, which putString would lose.
        arguments.putCharSequence(ARGUMENT_MESSAGE, message);
        return arguments;
    }

    public static void show(Bus bus, CharSequence message, OnDialogResultListener<Boolean> listener) {
        bus.post(new DialogEvent<>(Message.class, createArguments(message), listener, null));
    }
}
