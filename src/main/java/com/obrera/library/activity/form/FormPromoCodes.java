/*
 * Form for redeeming a promo code for the logged-in user. Input is valid when it is non-empty and
 * not equal to the last code the server rejected as invalid or expired. The submit button is shown
 * only while the input is valid. Success clears the input and shows a success message. Failure
 * records a rejected code and shows the error.
 */
package com.obrera.library.activity.form;

import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.preloader.PreloaderContainer;

import rx.Observable;

public class FormPromoCodes extends Form {

    private final UserManager userManager;
    private final EditTextWithValidator input;
    private final View buttonSubmit;
    /**
     * The last code rejected as invalid or expired, or null.
     */
    private String codeInvalid = null;

    public FormPromoCodes(View container, PreloaderContainer preloader, UserManager userManager) {
        super(preloader);
        this.userManager = userManager;
        this.input = container.findViewById(R.id.input_promo_code);
        setupEditText(input);
        this.buttonSubmit = container.findViewById(R.id.button_save_promo_code);
        setupButtonSubmit(buttonSubmit);

        container.findViewById(R.id.promo_input_container).setVisibility(View.VISIBLE);
        container.findViewById(R.id.promo_buttons_container).setVisibility(View.VISIBLE);

        isValid();
    }

    @Override
    protected Observable<?> submit() {
        // The text is sent untrimmed.
        return userManager.consumePromoCode(userManager.getLoggedIn(), input.getText().toString());
    }


    @Override
    protected boolean isValid() {
        boolean valid = input.getText().length() > 0;

        // For example, after "ABC" is rejected, typing "ABC" again is invalid, while "ABCD" is
        // valid.
        if (codeInvalid != null && !codeInvalid.isEmpty() && codeInvalid.equals(input.getText().toString())) {
            valid = false;
        }

        input.setError(!valid);

        // The button is hidden instead of disabled when the input is invalid.
        buttonSubmit.setVisibility(valid ? View.VISIBLE : View.GONE);

        return valid;
    }

    @Override
    protected void handleSubmitSuccess() {
        input.setText("");
        showSuccessMessage(R.string.promo_code_success);
    }

    @Override
    protected void handleSubmitFailed(Throwable e) {
        // Reset on every failure, so only invalid or expired codes are remembered. Form validates
        // before this runs, so the mark appears at the next validation, such as the next edit.
        codeInvalid = null;

        if (ErrorMessageException.isWithCode(e, R.string.error_promo_code_invalid) || ErrorMessageException.isWithCode(e, R.string.error_promo_code_expired)) {
            codeInvalid = input.getText().toString();
        }

        HelperMessage.showManagerError(buttonSubmit.getContext(), e);
    }
}
