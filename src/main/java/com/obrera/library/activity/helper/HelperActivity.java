/*
 * Singleton helper that an activity hands itself to on resume and drops on pause. While resumed it
 * is registered on the Otto bus: it shows error messages, starts activities on request and, after
 * login, payment or resume, may offer a models download dialog. The offer requires that the
 * request was not shown yet and that models are available. DataManager then checks asynchronously,
 * and the DialogEvent is posted only if nothing changed in the meantime. lock and
 * showingModelsDownload keep at most one check or dialog pending at a time.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.os.Bundle;

import com.obrera.library.activity.fragment.dialog.DownloadModels;
import com.obrera.library.activity.helper.event.ActivityChangeEvent;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.ErrorMessageEvent;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.utility.AndroidApplication;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Subscriber;

@Singleton
public class HelperActivity {

    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected UserManager userManager;
    @Inject
    protected DataManager dataManager;
    @Inject
    protected ApplicationConfiguration configuration;

    private Activity activity = null;
    /**
     * True from the start of a download check until the check ends negative or the dialog returns;
     * guarded by lock.
     */
    private boolean showingModelsDownload = false;
    private final Object lock = new Object();
    /**
     * Keeps bus register and unregister paired, since resume may run again without a pause in
     * between.
     */
    private boolean resumed = false;

    public void pause() {
        activity = null;

        if (resumed) {
            resumed = false;
            bus.unregister(this);
        }

        // Cleared on pause so the next resume can start a fresh check; a check still running then
        // finds activity null and posts no dialog.
        synchronized (lock) {
            showingModelsDownload = false;
        }
    }

    public void resume(Activity activity) {

        // The activity is replaced even when already resumed; registration happens only on the
        // first resume after a pause.
        this.activity = activity;

        if (!resumed) {

            resumed = true;

            bus.register(this);
        }

        showModelsDownloadIfNeeded();
    }

    @Subscribe
    public void onErrorMessageEvent(ErrorMessageEvent event) {
        HelperMessage.showManagerError(activity, event.exception);
    }

    @Subscribe
    public void onActivityChangeEvent(ActivityChangeEvent event) {
        if (activity != null) {
            AndroidApplication.startActivity(activity, event.activityClass, event.arguments);
        }
    }

    @Subscribe
    public void userPaid(UserManager.UserPaidEvent event) {
        showModelsDownloadIfNeeded();
    }

    @Subscribe
    public void userLoggedIn(UserManager.UserLoginEvent event) {
        showModelsDownloadIfNeeded();
    }

    /**
     * True when the user paid, has free models, or the configuration says purchases do not unlock
     * items, in which case every user qualifies.
     */
    private boolean hasPaidModels(User user) {
        return userManager.getIsPaidFromAnySource(user) ||
                userManager.getUserFreeModels(user).length > 0 ||
                !configuration.purchaseUnlocksItems();
    }

    private void showModelsDownloadIfNeeded() {

        final User user = userManager.getLoggedIn();

        if (
                !userManager.getRequestModelsDownloadShown() &&
                        hasPaidModels(user)
                ) {

            // Test-and-set under lock, so a second trigger while a check or dialog is pending
            // returns here.
            synchronized (lock) {
                if (showingModelsDownload) {
                    return;
                }
                showingModelsDownload = true;
            }

            dataManager.isModelsDownloadNeeded(user).subscribe(new Subscriber<Void>() {

                boolean hasNext = false;

                @Override
                public void onCompleted() {
                    // Completion without an emitted value means no download is needed; routing it
                    // to onError clears the flag with the same code.
                    if (!hasNext) {
                        onError(null);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    synchronized (lock) {
                        showingModelsDownload = false;
                    }
                }

                @Override
                public void onNext(Void dummy) {

                    hasNext = true;

                    synchronized (lock) {

                        // Checked again because time has passed: the user must be the same object,
                        // an activity must be attached, and the request must still be unshown.
                        if (
                                user == userManager.getLoggedIn() &&
                                        activity != null &&
                                        !userManager.getRequestModelsDownloadShown()
                                ) {

                            final Bundle arguments = new Bundle();
                            arguments.putInt(DownloadModels.KEY_TYPE, DownloadModels.TYPE_OUTSIDE_EDITOR);

                            bus.post(new DialogEvent<>(DownloadModels.class, arguments, value -> {
                                synchronized (lock) {
                                    showingModelsDownload = false;
                                }
                                // RESULT_NONE leaves the request unmarked, so the dialog can
                                // appear again on a later trigger.
                                if (value != DownloadModels.RESULT_NONE) {
                                    userManager.setRequestModelsDownloadShown(true);
                                }
                            }, null, true));

                        } else {
                            showingModelsDownload = false;
                        }
                    }
                }
            });
        }
    }
}
