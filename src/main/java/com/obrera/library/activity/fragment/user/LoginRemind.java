/*
 * Fragment for requesting a password reminder by email. It shows one email field and a send
 * button, and on submit calls UserManager.remind while a preloader covers the view. On success it
 * shows a message and posts to the Otto bus the event two links back from the active menu event.
 * On failure it may remember the address as rejected. validate drives both the button's visibility
 * and the field's error state, so it runs once when the view is built and again after every failed
 * request.
 */
package com.obrera.library.activity.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Validator;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class LoginRemind extends FragmentController implements EditTextWithValidator.Validated, HasUiState {

    @Inject
    protected UserManager userManager;
    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;

    private EditTextWithValidator inputEmail = null;
    private Button button = null;
    /**
     * Address the server reported as not found; null means no address is blocked.
     */
    private String invalidEmail = null;
    private PreloaderContainer preloader = new PreloaderContainer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        // Fields are filled here when the fragment was created without the injector; bus alone is
        // tested for all three injected fields.
        if (bus == null) {
            Application.inject(this);
        }
        final View view = inflater.inflate(R.layout.fragment_login_remind, container, false);

        button = view.findViewById(R.id.remind);

        inputEmail = view.<EditTextWithValidator>findViewById(R.id.email).setValidated(this);
        // Returning false leaves the editor action unconsumed, so the default handling of the
        // action still runs after submit.
        inputEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) submit();
            return false;
        });

        button.setOnClickListener(v -> submit());

        preloader.get(view).hide();

        // Must follow the assignments above, since validate dereferences both button and
        // inputEmail.
        validate();

        return view;
    }

    private void submit() {

        if (validate()) {

            preloader.get(getView()).show(R.string.sending_recovery_request, false);

            userManager.remind(inputEmail.getText().toString()).subscribe(dummy -> {

                HelperMessage.show(getActivity(), R.string.password_reminder_success);

                bus.post(menuManager.getActiveEvent().previous.previous);

            }, throwable -> {

                invalidEmail = null;

                if (throwable instanceof ErrorMessageException) {
                    if (ErrorMessageException.isWithCode(throwable, R.string.error_remind_not_found)) {
                        invalidEmail = inputEmail.getText().toString();
                    }
                    HelperMessage.showManagerError(getActivity(), throwable);
                }

                validate();

                preloader.get(getView()).hide();
            });
        }
    }

    @Override
    public boolean validate() {

        // Checks short-circuit in order: required, then email format, then different from the
        // rejected address.
        boolean
                valid = Validator.required(inputEmail) &&
                Validator.email(inputEmail) &&
                Validator.notEquals(inputEmail, invalidEmail);

        button.setVisibility(valid ? View.VISIBLE : View.GONE);
        inputEmail.setError(!valid);

        return valid;
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }
}
