/*
 * Login screen built on Authentication: submit sends the entered email and password to
 * UserManager, and on failure remembers a server-rejected pair so validate keeps the form invalid
 * until a field differs from it. Success needs no handling here. The secondary and remind buttons
 * open the sign-up and password-reminder screens with the same arguments, placing this login
 * screen as their previous step.
 */
package com.obrera.library.activity.fragment.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.services.Validator;
import com.obrera.library.widget.EditTextWithValidator;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class Login extends Authentication {

    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;

    private String invalidEmail = null;
    private String invalidPassword = null;

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        View view = setup(inflater, container, R.string.login, R.string.description_sign_in_up, R.string.sign_in_with);
        // The back chain becomes SignUp, then Login, then whatever preceded the current screen, so
        // leaving sign-up returns here with the same arguments.
        setupButtonSecondary(view, R.string.create_account, v -> new ContentRequestBuilder(SignUp.class, getArguments())
                .setPrevious(new ContentRequestBuilder(Login.class, getArguments())
                        .setPrevious(menuManager.getActiveEvent().previous))
                .request());
        setupButtonRemind(view, R.string.question_forgot_password, v -> new ContentRequestBuilder(LoginRemind.class, getArguments())
                .setPrevious(new ContentRequestBuilder(Login.class, getArguments())
                        .setPrevious(menuManager.getActiveEvent().previous))
                .request());
        // Runs once so the error marks and submit button match the initial field contents right
        // away.
        validate();
        return view;
    }

    @Override
    protected void submit() {
        if (!validate()) return;
        // The remembered rejected pair is dropped before the request, so only the new result
        // decides it.
        invalidPassword = null;
        invalidEmail = null;
        showProgress(getString(R.string.signing_in));
        userManager.login(getInputEmail().getText().toString(), getInputPassword().getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {}, throwable -> {
                    hideProgress();
                    // The server's refusal records the rejected input; any other error counts as a
                    // network failure.
                    boolean rejected = "Forbidden".equals(throwable.getMessage());
                    invalidEmail = rejected ? getInputEmail().getText().toString() : null;
                    invalidPassword = rejected ? getInputPassword().getText().toString() : null;
                    validate();
                    if (!rejected) {
                        HelperMessage.showNetworkError(getActivity());
                    }
                });
    }

    @Override
    public boolean validate(){
        EditTextWithValidator inputPassword = getInputPassword(), inputEmail = getInputEmail();
        // False only when both notEquals checks fail, which makes both fields invalid at once.
        boolean checkExists = Validator.notEquals(inputPassword, invalidPassword) || Validator.notEquals(inputEmail, invalidEmail);
        boolean validPassword = Validator.required(inputPassword) && checkExists;
        boolean validEmail = Validator.required(inputEmail) && Validator.email(inputEmail) && checkExists;
        boolean validateForm = validPassword && validEmail;
        inputPassword.setError(!validPassword);
        inputEmail.setError(!validEmail);
        // The button is shown only while the form is valid, so the validate call in submit chiefly
        // guards the keyboard done action.
        setButtonSubmitVisible(validateForm);
        return validateForm;
    }

    @Override
    @Subscribe
    public void subscribeAuthExternal(AuthExternalEvent event) {
        // Re-declared with @Subscribe on this class; it only delegates to the base handler.
        super.subscribeAuthExternal(event);
    }
}
