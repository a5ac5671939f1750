/*
 * Shows a dialog built from a model UserMessage passed as custom data, with its text localized
 * through languageManager. When the model gives a URI, OK opens it with ACTION_VIEW and dismisses
 * the dialog, and a sticky model also hides Close. Without a URI, only Close is shown.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.manager.LanguageManager;

import javax.inject.Inject;

public class UserMessage extends Message {

    @Inject
    protected LanguageManager languageManager;

    /**
     * The model is null when the custom data is null or is not a model UserMessage.
     */
    private com.obrera.library.model.UserMessage getModel() {

        Object data = getCustomData();

        data = data instanceof com.obrera.library.model.UserMessage ?
                (com.obrera.library.model.UserMessage) data : null;

        return (com.obrera.library.model.UserMessage) data;
    }

    @Override
    protected CharSequence getMessage(ViewGroup root) {

        com.obrera.library.model.UserMessage model = getModel();

        // With no model, the message is null.
        return model == null ? null : model.getContent(getActivity(), languageManager);
    }

    @Override
    protected void setup(ViewGroup root) {

        com.obrera.library.model.UserMessage model = getModel();

        TextView buttonSave = root.findViewById(R.id.button_save);
        TextView buttonClose = root.findViewById(R.id.button_cancel);

        // Whether the model gives a URI decides which buttons appear.
        Uri uri = model.getUri(getContext());

        if (uri != null) {

            // Stickiness is checked only when there is a URI; then Close is hidden and OK is the
            // only button.
            if (model.isSticky()) {

                buttonClose.setVisibility(View.GONE);
            }

            buttonSave.setText(android.R.string.ok);

            buttonSave.setOnClickListener(v -> {

                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                dismiss();
            });

        } else {

            buttonClose.setText(R.string.close);
            buttonSave.setVisibility(View.GONE);
        }
    }
}
