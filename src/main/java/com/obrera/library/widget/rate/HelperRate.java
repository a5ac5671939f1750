/*
 * Offers a one-time, delayed rate-the-app prompt. resume cancels any pending prompt, and if the
 * feature is enabled and the prompt was never shown, creates a SnackbarRate on the activity's
 * content view after three minutes; the answer is tracked and a positive one opens the store.
 * pause cancels a prompt that has not appeared yet.
 */
package com.obrera.library.widget.rate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.services.utility.AndroidApplication;
import com.squareup.otto.Bus;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class HelperRate {
    private static final String PREFERENCE_KEY = "__rate__";

    @Inject protected StatisticsManager statisticsManager;
    @Inject protected SharedPreferences preferences;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected MenuManager menuManager;
    @Inject protected Bus bus;

    private Subscription subscription = null;

    public void resume(final Activity activity) {
        final View view = activity.findViewById(R.id.content);

        // Drops the previous subscription first, so repeated resume calls never leave two timers
        // running.
        pause();

        if(canShow()) {
            subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override public void call(Subscriber<? super Boolean> subscriber) {
                    new SnackbarRate(view, subscriber);
                    // The flag is saved as soon as the snackbar is created, not when the user
                    // answers, so an ignored prompt still never returns.
                    setShown();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).delaySubscription(3, TimeUnit.MINUTES).subscribe(new Subscriber<Boolean>() {
                @Override public void onCompleted() {}
                @Override public void onError(Throwable e) {}
                @Override public void onNext(Boolean liked) {
                    statisticsManager.trackScreen(HelperRate.class, "like:" + (liked ? 1 : 0));
                    if(liked) {
                        AndroidApplication.openStore(activity);
                    }
                }
            });
        }
    }

    public void pause() {
        if(subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private boolean canShow() {
        // Only the presence of the key is checked, so once setShown has run the prompt is off
        // regardless of the stored value.
        return configuration.isRateUsEnabled()
                && !preferences.contains(PREFERENCE_KEY);
    }

    private void setShown() {
        preferences.edit().putBoolean(PREFERENCE_KEY, true).apply();
    }
}
