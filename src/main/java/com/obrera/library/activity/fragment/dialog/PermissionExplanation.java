/*
 * Explains why a permission is needed and reports the user's answer as a Boolean result. The
 * arguments supply the explanation string resource, which is formatted with the full app name.
 * They also say whether the permission is required. A required permission hides cancel, makes the
 * dialog non-cancelable, and finishes the activity on back. OK sends true through sendResultOnce.
 * Cancel, dismissal and missing arguments send false.
 */
package com.obrera.library.activity.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;

public class PermissionExplanation extends Dialog<Boolean> {

    @Override
    protected boolean onBackPressed() {
        // Non-cancelable is set only for required permissions; back then dismisses, finishes the
        // hosting activity and consumes the event.
        if (!isCancelable()) {
            Activity activity = getActivity();
            dismiss();
            activity.finish();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected View createContentView(ViewGroup container, Bundle savedInstanceState) {
        View layout = LayoutInflater.from(container.getContext()).inflate(R.layout.dialog_permission_explanation, container, false);
        Bundle bundle = getArguments();

        if (bundle == null) {
            // Without arguments there is nothing to explain, so the answer is false and the bare
            // layout is returned.
            sendResultOnce(false);
            return layout;
        }

        TextView viewButtonSave = container.findViewById(R.id.button_save);
        TextView viewButtonCancel = container.findViewById(R.id.button_cancel);
        ((TextView)layout.findViewById(R.id.text)).setText(Html.fromHtml(getString(bundle.getInt("explanation"), getString(R.string.app_name_full))));

        container.findViewById(R.id.title).setVisibility(View.GONE);

        if (bundle.getBoolean("required")) {
            setCancelable(false);
            viewButtonCancel.setVisibility(View.GONE);
        } else {
            viewButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendResultOnce(false);
                }
            });
        }

        viewButtonSave.setText(android.R.string.ok);
        viewButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultOnce(true);
            }
        });

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the one after OK, so false is also passed to
        // sendResultOnce here.
        sendResultOnce(false);
    }
}
