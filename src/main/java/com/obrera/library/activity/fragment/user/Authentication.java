/*
 * Base for email-and-password screens: a subclass builds its view through setup and implements
 * submit, which setup wires to the submit button and to the password field's done action. Field
 * validation calls go to the Validated implementation, and setButtonSubmitVisible lets it hide the
 * button until the form passes. While resumed, the fragment listens on the bus for
 * AuthExternalEvent and drives a shared preloader overlay and error messages from the event type.
 * When the activity is created it stores on UserManager which purchase, if any, should follow a
 * login.
 */
package com.obrera.library.activity.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public abstract class Authentication extends FragmentController implements EditTextWithValidator.Validated, HasUiState {

    /**
     * Argument key whose string value is resolved with ProductSkuType.getByName in
     * onActivityCreated.
     */
    public final static String ARGUMENT_AFTER_LOGIN = "afterLoginPurchaseType";

    @Inject
    protected Bus bus;
    @Inject
    protected UserManager userManager;
    @Inject
    protected OpenLink openLink;

    private Button buttonSubmit = null;
    private EditTextWithValidator inputPassword = null;
    private EditTextWithValidator inputEmail = null;
    /**
     * One container used by setup, showProgress, hideProgress and the bus handler; the last three
     * find the overlay through getView(), so they rely on the view already existing.
     */
    private PreloaderContainer preloader = new PreloaderContainer();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Injects lazily when the fields have not been filled yet, e.g. when the fragment was
        // created directly rather than through the graph.
        if (bus == null) Application.inject(this);
        Bundle bundle = getArguments();
        // Without arguments or without the key, the pending purchase is set to null rather than
        // left from an earlier screen.
        userManager.setAfterLoginPurchase(bundle != null && bundle.containsKey(ARGUMENT_AFTER_LOGIN)
                ? ProductSkuType.getByName(bundle.getString(ARGUMENT_AFTER_LOGIN))
                : null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so bus events reach this fragment only while it is
        // resumed.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void subscribeAuthExternal(AuthExternalEvent event) {
        // Types 1 and 3 show the sign-in preloader and every other type hides it; type 4 also
        // shows a login-failed error and type 5 a network error.
        if(event.type == 1 || event.type == 3) {
            preloader.get(getView()).show(getString(R.string.signing_in), false);
        } else {
            preloader.get(getView()).hide();
        }
        if (event.type == 4) {
            HelperMessage.showManagerError(getActivity(), new ErrorMessageException(R.string.error_login_failed));
        }
        if (event.type == 5) {
            HelperMessage.showNetworkError(getActivity());
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }

    protected View setup(LayoutInflater inflater, ViewGroup container, @StringRes int buttonSubmitTitle, @StringRes int description, @StringRes int singInWithTitle) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ((TextView) view.findViewById(R.id.description)).setText(description);
        ((TextView) view.findViewById(R.id.title_sign_in_with)).setText(singInWithTitle);
        SpanUtils.setHtmlWithLinks(getActivity(), (TextView) view.findViewById(R.id.message_privacy), openLink, R.string.login_privacy_message, true);
        // Starts with the overlay hidden so the screen never opens in a loading state.
        preloader.get(view).hide();
        inputEmail = ((EditTextWithValidator)view.findViewById(R.id.email)).setValidated(this);
        buttonSubmit = setupButton(view, R.id.button_submit, buttonSubmitTitle, v -> submit());
        inputPassword = ((EditTextWithValidator) view.findViewById(R.id.password)).setValidated(this);
        inputPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
            }
            // Returning false leaves the editor action unconsumed so the default handling still
            // runs.
            return false;
        });
        // These flags keep the keyboard from switching to full-screen extract mode over the form.
        inputPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        inputEmail.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        return view;
    }

    protected abstract void submit();

    protected void setupButtonSecondary(View view, @StringRes int title, OnClickListener listener){
        setupButton(view, R.id.button_secondary, title, listener);
    }

    protected void setupButtonRemind(View view, @StringRes int title, OnClickListener listener){
        setupButton(view, R.id.button_remind, title, listener);
        // The container's visibility is set only here, so screens that never call this leave it as
        // the layout has it.
        view.findViewById(R.id.button_remind_container).setVisibility(View.VISIBLE);
    }

    private Button setupButton(View view, @IdRes int id, @StringRes int title, OnClickListener listener){
        Button button = (Button) view.findViewById(id);
        button.setText(title);
        button.setOnClickListener(listener);
        return button;
    }

    protected void showProgress(@NonNull String label){
        preloader.get(getView()).show(label, false);
    }

    protected void hideProgress(){
        preloader.get(getView()).hide();
    }

    protected void setButtonSubmitVisible(boolean visible){
        // buttonSubmit is null until setup has run, so earlier calls are ignored.
        if (buttonSubmit != null) {
            buttonSubmit.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null before setup has run.
     */
    public EditTextWithValidator getInputEmail() {
        return inputEmail;
    }

    protected EditTextWithValidator getInputPassword() {
        return inputPassword;
    }

}
