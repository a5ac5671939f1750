/*
 * Consent dialog built on Message that changes the layout, text and buttons, and stores acceptance
 * in the injected SharedPreferences under PREFERENCE_KEY. show builds the fragment through
 * DialogEvent.createDialogFragment instead of posting on a bus. It reads the preference from that
 * instance and then either answers at once or shows the dialog with the tag "dialog". Only Accept
 * writes the preference, so after Decline or Remove the dialog is shown again on the next show
 * call.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.event.DialogEvent;

import javax.inject.Inject;

/**
 * Privacy consent asked until accepted: Accept gives true (and is remembered), Decline false,
 * Remove personal data null. It cannot be dismissed without an answer.
 */
public class PrivacyMessage extends Message {

    static final String PREFERENCE_KEY = "privacy_accepted";

    @Inject protected SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable: back and outside touches do not close it, so no answer arises from
        // those.
        setCancelable(false);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_large;
    }

    @Override
    protected CharSequence getMessage(ViewGroup root) {
        // The app name is the format argument, and Html.fromHtml turns the string's markup into
        // spans.
        return Html.fromHtml(getString(R.string.privacy_message_text, getString(R.string.app_name)));
    }

    @Override
    protected void setup(ViewGroup root) {
        TextView buttonAccept = root.findViewById(R.id.button_save);
        TextView buttonDecline = root.findViewById(R.id.button_cancel);
        TextView buttonRemove = root.findViewById(R.id.button_additional);
        buttonAccept.setText(R.string.privacy_accept);
        buttonAccept.setOnClickListener(v -> {
            // apply writes to disk in the background, but the in-memory value is already true for
            // a show call right after.
            preferences.edit().putBoolean(PREFERENCE_KEY, true).apply();
            sendResultOnce(true);
        });
        buttonDecline.setText(R.string.privacy_decline);
        buttonDecline.setOnClickListener(v -> sendResultOnce(false));
        buttonRemove.setVisibility(View.VISIBLE);
        buttonRemove.setText(R.string.privacy_remove_data);
        // null is a third answer besides true and false, so listeners must handle a null Boolean.
        buttonRemove.setOnClickListener(v -> sendResultOnce(null));
    }

    /**
     * Once accepted, the listener gets true at once and nothing is shown.
     */
    public static void show(FragmentManager manager, Dialog.OnDialogResultListener<Boolean> listener) throws Exception {
        // This relies on createDialogFragment returning an injected fragment, since preferences is
        // read on the next line.
        PrivacyMessage dialog = (PrivacyMessage) new DialogEvent<>(PrivacyMessage.class, null, listener, null).createDialogFragment();
        if (dialog.preferences.getBoolean(PREFERENCE_KEY, false)) {
            // The fragment just created is dropped without being shown.
            listener.onDialogResult(true);
            return;
        }
        // Shown directly on the given manager rather than through the bus.
        dialog.show(manager, "dialog");
    }
}
