/*
 * Base class for a form with input validation and an asynchronous submit. setupEditText and
 * setupButtonSubmit connect the keyboard Done action and button clicks to submitStart. submitStart
 * shows the preloader with the submit message and then validates. It runs the subclass's submit
 * observable on the main thread. Completion hides the preloader and calls handleSubmitSuccess. An
 * error hides it, validates again and calls handleSubmitFailed. isValid also runs on every text
 * change.
 */
package com.obrera.library.activity.form;

import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.preloader.PreloaderContainer;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

abstract public class Form {

    @StringRes
    private final int submitMessage;
    private final PreloaderContainer preloader;

    Form(PreloaderContainer preloader) {
        // Uses the default submitting-form message.
        this(preloader, R.string.submitting_form);
    }

    Form(PreloaderContainer preloader, @StringRes int submitMessage) {
        // A null preloader is replaced with a new container, so later preloader.get() calls have a
        // target.
        this.preloader = preloader == null ? new PreloaderContainer() : preloader;
        this.submitMessage = submitMessage;
    }

    private void submitStart() {
        handleSubmitProgress(true);
        // isValid and submit() run at once when this chain is built. Only the subscription is
        // delayed by one second, and results are delivered on the main thread.
        submitInternal()
                .observeOn(AndroidSchedulers.mainThread())
                .delaySubscription(1, TimeUnit.SECONDS)
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        handleSubmitProgress(false);
                        handleSubmitSuccess();
                    }
                    @Override
                    public void onError(Throwable e) {
                        handleSubmitProgress(false);
                        // The fields are validated again before the subclass handles the failure.
                        isValid();
                        handleSubmitFailed(e);
                    }
                    @Override
                    public void onNext(Object dummy) {
                    }
                });
    }

    private Observable<?> submitInternal() {
        // An invalid form becomes an error. The onError path then hides the preloader and passes
        // the "Form is invalid" exception to handleSubmitFailed.
        return isValid() ? submit() : Observable.error(new Exception("Form is invalid"));
    }

    private void handleSubmitProgress(boolean inProgress) {
        if (inProgress) {
            preloader.get().show(submitMessage, true);
        } else {
            preloader.get().hide();
        }
    }

    void setupEditText(EditTextWithValidator editText) {

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits. Other actions return false, so the default
                // handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitStart();
                    handled = true;
                }
                return handled;
            }
        });

        editText.setValidated(new EditTextWithValidator.Validated() {
            @Override
            public boolean validate() {
                return isValid();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The form is validated after every edit.
                isValid();
            }
        };

        editText.addTextChangedListener(textWatcher);
    }

    void setupButtonSubmit(View view) {
        view.setOnClickListener(v -> submitStart());
    }

    void showSuccessMessage(@StringRes int message) {
        // The subscriber ignores every event from the countdown.
        showSuccessMessage(message, new Subscriber<Void>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    void showSuccessMessage(@StringRes int message, Subscriber<Void> subscriber) {
        // The subscriber receives the preloader countdown's events.
        preloader.get().showWithCountdown(message, false).subscribe(subscriber);
    }

    abstract Observable<?> submit();

    /**
     * Called after each edit, before each submit and after each failure.
     */
    abstract boolean isValid();

    abstract void handleSubmitFailed(Throwable e);

    abstract void handleSubmitSuccess();

}
