/*
 * Handles Google sign-in on devices without Play services by delegating to a GooglePlusAuth
 * implementation, which receives the forwarded activity results and resume calls. A type 1 event
 * subscribes to its sign-in Observable. Each emitted result goes to HelperAuth as id, token and
 * name, and any error becomes a login error.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Intent;

import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuth;
import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuthAppAuth;
import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuthResult;
import com.squareup.otto.Subscribe;

import rx.Subscriber;

public class HelperAuthGooglePlusWithoutPlayServices implements HelperAuth.HelperAuthService {
    private final HelperAuth helper;
    private final GooglePlusAuth auth;

    HelperAuthGooglePlusWithoutPlayServices(HelperAuth helper) {
        this.helper = helper;
        auth = new GooglePlusAuthAppAuth();
    }

    @Subscribe
    public void subscribeLoginEvent(AuthExternalEvent event) {
        if (helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login request
        if (event.type == 1) {

            // Each login event starts a new, unstored subscription; a stream that completes
            // without emitting a result reports nothing to HelperAuth.
            auth.signIn(helper.getActivity()).subscribe(new Subscriber<GooglePlusAuthResult>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    helper.loginError(HelperAuthGooglePlusWithoutPlayServices.this);
                }

                @Override
                public void onNext(GooglePlusAuthResult result) {
                    helper.loginSuccess(HelperAuthGooglePlusWithoutPlayServices.this, result.id, result.token, result.name);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        auth.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        auth.onResume();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String getType() {
        // Shares its type with the Play services helper; HelperAuth creates only one of the two,
        // so events for this type reach just this instance.
        return "google+";
    }

    @Override
    public void clear() {

    }

}
