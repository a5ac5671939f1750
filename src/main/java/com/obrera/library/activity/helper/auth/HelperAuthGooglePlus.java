/*
 * Handles Google sign-in through Play services. A type 1 event launches the Google sign-in
 * activity with request code 2, and the matching activity result is checked on a thread pool
 * before the account id, ID token and display name go to HelperAuth. On logout, a connected client
 * clears its default account; otherwise clear connects, signs out and disconnects using blocking
 * calls.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.obrera.library.R;
import com.obrera.library.services.SchedulersExtended;
import com.squareup.otto.Subscribe;

import rx.Observable;

public class HelperAuthGooglePlus implements HelperAuth.HelperAuthService {
    private final GoogleApiClient mGoogleApiClient;
    private final HelperAuth helper;

    HelperAuthGooglePlus(HelperAuth helper) {
        this.helper = helper;

        // The ID token is requested for the web client id stored in resources; loginSuccess
        // rejects any result that lacks that token or an email.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.EMAIL), new Scope(Scopes.PROFILE))
                .requestIdToken(helper.getActivity().getString(R.string.google_web_client_id))
                .requestId().requestEmail().requestProfile().build();

        // The client is built but not connected here; clear connects it on demand and disconnects
        // it afterwards.
        this.mGoogleApiClient = new GoogleApiClient.Builder(helper.getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();
    }

    private void loginSuccess(GoogleSignInResult data) {
        Observable.<Void>create(subscriber -> {
            boolean success = false;

            if (data != null) {
                GoogleSignInAccount account = data.getSignInAccount();

                // All four checks must pass, so a successful result without an email or ID token
                // still counts as a failure. An exception from HelperAuth.loginSuccess is
                // swallowed and also ends as a login error.
                if (data.isSuccess() && account != null && account.getEmail() != null && account.getIdToken() != null) {
                    try {
                        helper.loginSuccess(this, account.getId(), account.getIdToken(), account.getDisplayName());
                        success = true;
                    } catch (Throwable ignored) {
                    }
                }
            }

            if (success) {
                subscriber.onCompleted();
            } else {
                helper.loginError(this);
            }

        }).subscribeOn(SchedulersExtended.threadPool()).subscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 2 matches the startActivityForResult call in subscribeLoginEvent; results for other
        // codes belong to other helpers and are ignored.
        if (requestCode == 2) {
            loginSuccess(Auth.GoogleSignInApi.getSignInResultFromIntent(intent));
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Subscribe
    public void subscribeLoginEvent(AuthExternalEvent event) {
        if (helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login request, 2: logout request
        if (event.type == 1 && !mGoogleApiClient.isConnecting()) {
            helper.getActivity().startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), 2);
        } else if (event.type == 2 && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        } else if (event.type == 2) {
            // clear blocks on connect and sign-out, so it runs on the thread pool rather than on
            // the thread that delivered the event.
            Observable.<Void>create(subscriber -> {
                clear();
                subscriber.onCompleted();
            }).subscribeOn(SchedulersExtended.threadPool()).subscribe();
        }
    }

    @Override
    public String getType() {
        return "google+";
    }

    @Override
    public void clear() {
        try {
            // blockingConnect throws IllegalStateException when called on the main thread. That
            // and any other IllegalStateException here is ignored, and the finally block
            // disconnects in every case.
            mGoogleApiClient.blockingConnect();
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).await();
        } catch (IllegalStateException ignored) {
        } finally {
            mGoogleApiClient.disconnect();
        }
    }
}
