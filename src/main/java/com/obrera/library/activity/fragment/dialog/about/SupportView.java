/*
 * Builds the support tab's form: a request-type dropdown, a description field, an email field and
 * a send button that is shown only while validate passes. Sending reads the inputs in a background
 * task and posts a SupportRequest through SupportRequestManager. The result is handled on the main
 * thread, where About is dismissed on success or failure and a message is posted on the bus. The
 * email field is pre-filled for a logged-in user.
 */
package com.obrera.library.activity.fragment.dialog.about;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.library.model.SupportRequest;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.SupportRequestManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Validator;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.SpinnerAdapter;
import com.squareup.otto.Bus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SupportView extends LinearLayout implements EditTextWithValidator.Validated {

    private EditTextWithValidator inputDescription = null;
    private EditTextWithValidator inputEmail = null;
    private View buttonSend = null;

    public SupportView(
        About about,
        UserManager userManager,
        SupportRequestManager supportRequestManager,
        InstallationManager installationManager,
        Bus bus
    ) {
        super(about.getContext());
        setOrientation(VERTICAL);
        inflate(about.getContext(), R.layout.dialog_about_support, this);

        final Spinner dropdown = (Spinner) findViewById(R.id.dropdown);
        dropdown.setAdapter(new SpinnerAdapter(about.getContext(), supportRequestManager.getTypes(), false));
        inputDescription = ((EditTextWithValidator) findViewById(R.id.description)).setValidated(this);
        inputEmail = ((EditTextWithValidator) findViewById(R.id.email)).setValidated(this);

        User modelUser = userManager.getLoggedIn();

        buttonSend = findViewById(R.id.button_send);
        buttonSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The About dialog shows progress until the request finishes; either result then
                // dismisses it.
                about.setProgress(view.getContext().getString(R.string.sending_support_request));
                RxUtils.background(new Observable.OnSubscribe<Void>() {
                    @Override public void call(Subscriber<? super Void> subscriber) {
                        SupportRequest model = new SupportRequest();
                        // The installation details are HTML. Html.fromHtml turns them into styled
                        // text, whose plain string is appended after a blank line.
                        model.description = inputDescription.getText().toString() + "\n\n" + Html.fromHtml(installationManager.getInstallationInformation());
                        // Spinner positions start at 0 and request types at 1, so the first entry
                        // is sent as type 1.
                        model.type = dropdown.getSelectedItemPosition() + 1;
                        model.email = inputEmail.getText().toString();
                        supportRequestManager.saveAndPost(model)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Void>() {
                                @Override
                                public void onCompleted() {}

                                @Override
                                public void onError(Throwable e) {
                                    about.dismiss();
                                    // The failure message is a fixed English string, not a
                                    // resource.
                                    Message.show(bus, "Could not send support request", null);
                                }

                                @Override
                                public void onNext(Void aVoid) {
                                    about.dismiss();
                                    Context context = getContext();
                                    // The success message is shown only if the view still has a
                                    // context.
                                    if(context != null) Message.show(bus, context.getString(R.string.support_request_sent, context.getString(R.string.support_request_uri)), null);
                                }
                            });
                    }
                }).subscribe();

            }
        });

        // Without a logged-in user the email stays empty and focus is left where the layout puts
        // it.
        if(modelUser != null){
            inputEmail.setText(modelUser.email);
            inputDescription.requestFocus();
        }

        // Sets the button's first visibility; with no user, the empty fields hide it.
        validate();
    }

    @Override
    public boolean validate() {
        // Sending needs a non-empty description and an email that is filled and passes
        // Validator.email. An empty email is also flagged as an error, so the field shows the
        // error state until it is filled in correctly.
        boolean emailFilled = inputEmail.getText().length() > 0;
        boolean emailValid  = emailFilled && Validator.email(inputEmail);
        boolean valid       = inputDescription.getText().length() > 0 && emailValid;
        inputEmail.setError(!emailValid, ContextCompat.getColor(getContext(), R.color.settings_edit_text));

        buttonSend.setVisibility(valid ? View.VISIBLE : View.GONE);
        return valid;
    }

}
