/*
 * Shows the snackbar at once from the constructor and reports its outcome to the subscriber only
 * through the dismiss callback.
 */
package com.obrera.library.widget.rate;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.obrera.library.R;

import rx.Subscriber;

/**
 * Rate-us snackbar: emits true when the user takes the rate action and false when it goes away
 * otherwise, then completes.
 */
class SnackbarRate {

    /**
     * In milliseconds, so the snackbar stays up for 15 seconds unless it is dismissed sooner.
     */
    private static final int DURATION = 15000;

    SnackbarRate(View view, final Subscriber<? super Boolean> subscriber) {
        Snackbar.make(view, R.string.rate_us_message, DURATION)
                .setAction(R.string.rate_us_action, v -> {})
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // A timeout, a swipe or replacement by another snackbar gives false.
                        subscriber.onNext(event == DISMISS_EVENT_ACTION);
                        subscriber.onCompleted();
                    }
                })
                .show();
    }
}
