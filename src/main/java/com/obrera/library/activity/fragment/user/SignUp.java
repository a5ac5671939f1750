/*
 * Sign-up screen built on Authentication. setup lays out the shared email and password form with
 * sign-up texts, a secondary button switches to Login, and submit sends both fields to
 * UserManager.signUp behind a progress indicator. validate sets each field's error state and the
 * submit button's visibility, and it runs at creation and after each failed request. An email the
 * server reports as already registered is remembered, and validation rejects it until the text
 * changes.
 */
package com.obrera.library.activity.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.services.Validator;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import rx.Subscriber;

public class SignUp extends Authentication {

    @Inject
    protected MenuManager menuManager;

    private String invalidEmail = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        // A null menuManager means the fragment bypassed the injector, so injection runs here
        // before any field is used.
        if (menuManager == null) {
            Application.inject(this);
        }

        View view = setup(inflater, container,
                R.string.sign_up,
                R.string.description_sign_in_up,
                R.string.sign_up_with
        );
        // The previous event is read inside the click handler, so it comes from the menu event
        // active at click time, not at view creation; Login receives this fragment's arguments
        // unchanged.
        setupButtonSecondary(view, R.string.login, v -> new ContentRequestBuilder(Login.class, getArguments())
                .setPrevious(menuManager.getActiveEvent().previous.previous).request());

        validate();

        return view;
    }

    @Override
    protected void submit() {
        if (validate()) {
            showProgress(getString(R.string.signing_up));
            userManager.signUp(getInputEmail().getText().toString(), getInputPassword().getText().toString()).subscribe(new Subscriber<User>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    // Reset so that only an email-exists error blocks an address; errors that are
                    // not ErrorMessageException show no message and leave the address usable.
                    invalidEmail = null;
                    if (e instanceof ErrorMessageException) {
                        if (ErrorMessageException.isWithCode(e, R.string.error_sign_up_email_exists)) {
                            invalidEmail = getInputEmail().getText().toString();
                        }
                        HelperMessage.showManagerError(getActivity(), e);
                    }
                    validate();
                    hideProgress();
                }

                @Override
                public void onNext(User user) {
                }
            });
        }
    }

    @Override
    public boolean validate() {

        EditTextWithValidator
                inputPassword = getInputPassword(),
                inputEmail = getInputEmail();

        // Password and email are judged separately, with no short-circuit across the two groups,
        // so each field gets its own error state even when the other is invalid.
        boolean
                validPassword = Validator.required(inputPassword) &&
                Validator.minLength(inputPassword, 3);

        boolean
                validEmail = Validator.required(inputEmail) &&
                Validator.email(inputEmail) &&
                Validator.notEquals(inputEmail, invalidEmail);

        boolean validAll = validPassword && validEmail;

        inputPassword.setError(!validPassword);
        inputEmail.setError(!validEmail);
        setButtonSubmitVisible(validAll);

        return validAll;
    }

    @Override
    @Subscribe
    public void subscribeAuthExternal(AuthExternalEvent event) {
        super.subscribeAuthExternal(event);
    }
}
