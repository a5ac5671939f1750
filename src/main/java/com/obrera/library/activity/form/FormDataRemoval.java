/*
 * Form that asks for confirmation before removing a user's private data. With a user, any
 * non-empty masked input counts as valid. Without one, the input must be the exact phrase. A valid
 * submit passes the trimmed input to clearPrivateData. On success, shouldFinish is set and a
 * countdown message is shown. When the countdown ends or back is pressed, finishSuccess runs the
 * listener. A download button opens the data download link.
 */
package com.obrera.library.activity.form;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;

import rx.Observable;
import rx.Subscriber;

public class FormDataRemoval extends Form {

    /**
     * Matched case-sensitively against the trimmed input.
     */
    private static final String DELETE_MY_DATA = "DELETE MY DATA";

    private final Button buttonSubmit;
    private final User user;
    private final UserManager userManager;
    private final EditTextWithValidator input;
    private final Activity activity;
    private final Runnable listener;
    /**
     * Set by a successful removal and cleared once the listener has run.
     */
    private boolean shouldFinish = false;

    public FormDataRemoval(Activity activity, View container, PreloaderContainer preloader, UserManager userManager, User user, OpenLink openLink, Button buttonSubmit, Button buttonDownload, TextView viewTitle, Runnable listener) {
        super(preloader);
        this.activity = activity;
        this.listener = listener;
        this.userManager = userManager;
        this.input = container.findViewById(R.id.input_personal_data_removal);
        setupEditText(input);
        this.buttonSubmit = buttonSubmit;
        setupButtonSubmit(buttonSubmit);

        buttonDownload.setVisibility(View.VISIBLE);
        buttonDownload.setText(R.string.download);
        buttonDownload.setOnClickListener(dummy -> openLink.open(activity, activity.getString(R.string.link_download_data)));

        buttonSubmit.setText(R.string.request_personal_data_removal_button);
        viewTitle.setText(R.string.request_personal_data_removal_title);
        viewTitle.setVisibility(View.VISIBLE);

        SpanUtils.setHtmlWithLinks(activity, container.findViewById(R.id.request_personal_data_removal), openLink,
                R.string.request_personal_data_removal_summary);

        this.user = user;

        // Without a user, the label and hint name the quoted phrase; with a user, they name a
        // string resource.
        final String confirmation = user == null ? "\"" + DELETE_MY_DATA + "\"" : activity.getString(R.string.input_personal_data_removal_password);
        ((TextView) container.findViewById(R.id.input_personal_data_removal_label)).setText(activity.getString(R.string.input_personal_data_removal_label, confirmation));
        input.setHint(activity.getString(R.string.input_personal_data_removal_hint, confirmation));

        if (user != null)
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The button cannot be clicked until the first validation below enables it.
        buttonSubmit.setClickable(false);
        // Runs after user and buttonSubmit are assigned, since isValid reads both.
        isValid();
    }

    @Override
    protected Observable<?> submit() {
        return userManager.clearPrivateData(activity, user, input.getText().toString().trim());
    }

    @Override
    protected boolean isValid() {
        // For example, with no user, "  DELETE MY DATA " is valid and "delete my data" is not.
        // With a user, any non-empty text passes, even spaces.
        boolean valid = false;

        if (input.getText().length() > 0) {
            if (user != null || DELETE_MY_DATA.equals(input.getText().toString().trim())) {
                valid = true;
            }
        }

        // Validation also updates the error mark, whether the button can be clicked and its color.
        input.setError(!valid);
        buttonSubmit.setClickable(valid);
        buttonSubmit.setTextColor(ContextCompat.getColor(buttonSubmit.getContext(), valid ? R.color.main_theme_color : R.color.button_disabled));

        return valid;
    }

    @Override
    protected void handleSubmitSuccess() {
        // Set before the message appears, so pressing back during the countdown already finishes.
        shouldFinish = true;
        input.setText("");
        // The listener runs whether the countdown completes or fails.
        showSuccessMessage(R.string.data_removal_success, new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                finishSuccess();
            }

            @Override
            public void onError(Throwable e) {
                finishSuccess();
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    /**
     * Returns true only when the back press finished the form.
     */
    public boolean onBackPressed() {
        return finishSuccess();
    }

    private boolean finishSuccess() {
        boolean finished = false;
        if (shouldFinish) {
            // Cleared before the listener runs, so the countdown ending and a back press cannot
            // both trigger it.
            shouldFinish = false;
            listener.run();
            finished = true;
        }
        return finished;
    }

    @Override
    protected void handleSubmitFailed(Throwable e) {
        // Errors that are not an ErrorMessageException are wrapped in the generic removal error,
        // keeping their message.
        HelperMessage.showManagerError(buttonSubmit.getContext(), !(e instanceof ErrorMessageException) ? new ErrorMessageException(R.string.error_data_removal_unknown, e.getMessage()) : e);
    }
}
