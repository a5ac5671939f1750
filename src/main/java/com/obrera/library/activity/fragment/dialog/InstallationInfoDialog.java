/*
 * Shows this installation's code, fetched from the installation manager, with a share button, and
 * lets the user type a code to redeem. The confirm button stays hidden until the input holds text.
 * The input field drives validate(), and validate() also runs once at creation. Submitting by
 * button or by the keyboard's done action sends the code to the manager. On success the dialog
 * shows a confirmation and closes. On failure it stays open and shows the error.
 */
package com.obrera.library.activity.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscriber;

/**
 * Acting as its own validator lets the code field call validate() when its text is checked.
 */
public class InstallationInfoDialog extends Dialog<Void> implements EditTextWithValidator.Validated {

    @Inject
    protected InstallationManager installationManager;

    @Inject
    protected Bus bus;

    private TextView viewTextCode = null;
    private EditTextWithValidator viewCode = null;
    private Button viewButton = null;
    private ImageButton viewButtonShare = null;

    @Override
    protected View createContentView(ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        View layout = layoutInflater.inflate(R.layout.dialog_installation_info, container, false);

        // These views belong to the surrounding dialog frame, so they are looked up in container
        // rather than in the inflated layout.
        container.findViewById(R.id.title).setVisibility(View.GONE);
        ((Button)container.findViewById(R.id.button_cancel)).setText(R.string.close);

        viewCode = layout.findViewById(R.id.input_code);
        // The confirm button also lives in the frame; the input, share button and code text come
        // from the inflated layout.
        viewButton = container.findViewById(R.id.button_save);
        viewButtonShare = layout.findViewById(R.id.button_share);
        viewTextCode = layout.findViewById(R.id.text_code);

        viewButtonShare.setVisibility(View.VISIBLE);
        viewButtonShare.setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_share, Color.BLACK));
        viewButton.setText(R.string.installation_use_code);
        viewButton.setVisibility(View.GONE);
        viewButton.setOnClickListener(v -> submit());
        ((TextView)layout.findViewById(R.id.text)).setText(Html.fromHtml(getString(R.string.installation_code_description)));

        // Progress stays up until the code arrives in onNext, or until an error dismisses the
        // dialog.
        setProgress(getString(R.string.loading_info));

        viewCode.setValidated(this);
        viewCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
            }
            // Returning false leaves the editor action to its default handling after submit has
            // started.
            return false;
        });
        // Aligns the confirm button with the current text; with an empty field it stays hidden.
        validate();

        installationManager.getInstallationCode().subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                HelperMessage.showNetworkError(getActivity());
                dismiss();
            }

            @Override
            public void onNext(String id) {
                hideProgress();

                // A null code is shown as empty text; any other code is shown in upper case.
                viewTextCode.setText(id == null ? "" : id.toUpperCase());
                viewTextCode.requestLayout();

                // The share handler is attached only once a code has arrived, so earlier taps on
                // the share button do nothing.
                viewButtonShare.setOnClickListener(v -> {
                    String subject = getString(R.string.subject_share_installation_code, id, getString(R.string.app_name));
                    Activity activity = getActivity();
                    // getActivity() returns null when the fragment is detached, and then no share
                    // event is posted.
                    if (activity != null) {
                        String content = subject + "\n" + getString(R.string.uri_play_store_app, activity.getPackageName());
                        bus.post(new ShareEvent(subject, content, null, getString(R.string.share_installation_code)));
                    }
                });
            }
        });

        return layout;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_360_280;
    }

    @Override
    public boolean validate() {
        viewButton.setVisibility(viewCode.getText().length() > 0 ? View.VISIBLE : View.GONE);
        // Always reports valid; its only effect is to show or hide the confirm button.
        return true;
    }

    private void submit() {
        setProgress(getString(R.string.confirming_code));

        installationManager.consumeInstallationCode(viewCode.getText().toString()).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                // Success is signalled by completion, because the stream carries only Void values.
                HelperMessage.show(getActivity(), R.string.installation_code_confirmed);
                dismiss();
            }

            @Override
            public void onError(Throwable e) {
                HelperMessage.showManagerError(getActivity(), e);
                // The progress is removed so the user can correct the code and try again.
                hideProgress();
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

}
