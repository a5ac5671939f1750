/*
 * Coordinates external sign-in for one activity. It builds one helper per provider and registers
 * them on the Otto bus while the activity is resumed, and it forwards activity results, destroy
 * and clear calls to each of them. Helpers listen for AuthExternalEvent posts and use
 * cannotProcessEvent to drop events that are meant for other providers or that arrive while
 * offline. They report back through loginSuccess, loginError or loginNetworkError. A provider
 * login is passed to UserManager.login, and a type 3 event is posted only after that completes; a
 * failure there becomes a type 4 event.
 */
package com.obrera.library.activity.helper.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.SystemInformation;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class HelperAuth {

    /**
     * Contract that each provider helper fulfils; getType is the key matched against
     * AuthExternalEvent.service, so it decides which helper reacts to an event.
     */
    interface HelperAuthService {
        String getType();

        void onActivityResult(int requestCode, int resultCode, Intent intent);

        void onResume();

        void onDestroy();

        void clear();
    }

    private final Activity activity;
    private final HelperAuthService[] helpers;
    private final Bus bus;
    private final UserManager userManager;
    /**
     * Tracks bus registration so that repeated resume or pause calls never register or unregister
     * the helpers twice.
     */
    private boolean resumed = false;


    public HelperAuth(Activity activity, Bus bus, UserManager userManager, ApplicationConfiguration configuration) {
        this.bus = bus;
        this.activity = activity;
        this.userManager = userManager;

        List<HelperAuthService> helpers = new ArrayList<>();

        // Facebook is optional by configuration, while the Google and VK helpers are always added,
        // so the array holds two or three helpers in this order, which is also the order in which
        // results and lifecycle calls reach them.
        if (configuration.enableFacebook()) {
            helpers.add(new HelperAuthFacebook(this));
        }

        helpers.add(createAuthGooglePlus(activity));
        helpers.add(new HelperAuthVkontakte(this));

        this.helpers = helpers.toArray(new HelperAuthService[helpers.size()]);
    }

    private HelperAuthService createAuthGooglePlus(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        // Only one of the two Google helpers is created, chosen by whether Play services report
        // SUCCESS on this device; both use the same type, so events for it reach exactly one
        // helper.
        return availability.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
                ? new HelperAuthGooglePlus(this)
                : new HelperAuthGooglePlusWithoutPlayServices(this);
    }

    Activity getActivity() {
        return activity;
    }

    // event type 5: network error during login
    void loginNetworkError(HelperAuthService helper) {
        // The post is wrapped in an Observable subscribed on the main thread, so callers on
        // background threads, such as the helpers' thread-pool login work, still post from the
        // main thread.
        Observable.<Void>create(subscriber -> {
            bus.post(new AuthExternalEvent(5, helper.getType()));
            subscriber.onCompleted();
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    // event type 4: login failed
    void loginError(HelperAuthService helper) {
        Observable.<Void>create(subscriber -> {
            bus.post(new AuthExternalEvent(4, helper.getType()));
            subscriber.onCompleted();
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    // event type 3: login succeeded
    void loginSuccess(HelperAuthService helper, String id, String token, String displayName) {
        // Success is posted only after UserManager's login emits a user, observed on the main
        // thread; a failure there is reported as a plain login error, not a network error.
        userManager.login(helper.getType(), id, token, displayName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> bus.post(new AuthExternalEvent(3, helper.getType())),
                        throwable -> loginError(helper));
    }

    public void pause() {
        if (resumed) {
            resumed = false;
            for (HelperAuthService helper : helpers) {
                // While paused, helpers are off the bus and see no AuthExternalEvent at all.
                bus.unregister(helper);
            }
        }
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            for (HelperAuthService helper : helpers) {
                bus.register(helper);
                helper.onResume();
            }
        }
    }

    public void destroy() {
        for (HelperAuthService helper : helpers) {
            helper.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every helper sees every result; each one either filters by its own request code or hands
        // the result to its provider SDK.
        for (HelperAuthService helper : helpers) {
            helper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    boolean cannotProcessEvent(AuthExternalEvent event, HelperAuthService helper) {
        // Returns true to skip the event when it belongs to another provider or reports a failed
        // login. Type 5 is exempt from the online check because otherwise an offline network-error
        // event would post another one, repeating without end. For example, a type 1 event for
        // vkontakte arriving while offline posts type 5 and is skipped.
        if (!helper.getType().equals(event.service) || event.type == 4) {
            return true;
        } else if (event.type != 5 && !SystemInformation.isOnline(getActivity())) {
            loginNetworkError(helper);
            return true;
        }
        return false;
    }

    public void clear() {
        for (HelperAuthService helper : helpers) {
            helper.clear();
        }
    }
}
