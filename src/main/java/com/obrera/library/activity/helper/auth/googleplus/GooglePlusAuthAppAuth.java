/*
 * Runs Google sign-in through AppAuth in an external browser. signIn creates one static
 * AuthRequest under lock and starts the authorization request. The redirect reaches
 * GooglePlusAppAuthResponse, and its onResponse stores the Intent on that request. The next
 * onResume exchanges the authorization code for tokens on a background thread and loads the
 * profile, and finish then delivers the result. Starting a new sign-in cancels the pending one, so
 * at most one subscriber waits at a time.
 */
package com.obrera.library.activity.helper.auth.googleplus;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.obrera.library.R;
import com.obrera.library.activity.GooglePlusAppAuthResponse;
import com.obrera.library.services.utility.RxUtils;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GooglePlusAuthAppAuth extends GooglePlusAuth {

    /**
     * Guards the static request and each AuthRequest's disposed flag, and is shared by all
     * instances because request is static.
     */
    private final static Object lock = new Object();
    private static AuthRequest request = null;

    /**
     * One sign-in attempt: it owns the AuthorizationService and the subscriber, and it holds the
     * redirect Intent once that arrives.
     */
    private static class AuthRequest {
        private final AuthorizationService service;
        private final Subscriber<? super GooglePlusAuthResult> subscriber;
        private Intent result = null;
        private boolean disposed = false;

        private AuthRequest(Activity activity, Subscriber<? super GooglePlusAuthResult> subscriber) {
            this.service = new AuthorizationService(activity);
            this.subscriber = subscriber;
        }

        /**
         * Gives exactly one terminal event: once disposed is set, later calls do nothing, so a
         * cancel racing a completion cannot notify the subscriber twice. A null result with no
         * error becomes an error. The static request is cleared only if it still points here, so
         * finishing a cancelled request leaves its replacement in place.
         */
        private void finish(GooglePlusAuthResult googleAuth, Throwable error) {
            synchronized (lock) {
                if (!disposed) {
                    disposed = true;
                    service.dispose();

                    if (error != null) {
                        subscriber.onError(error);
                    } else {
                        if (googleAuth == null) {
                            subscriber.onError(new Exception("Could not load auth result"));
                        } else {
                            subscriber.onNext(googleAuth);
                            subscriber.onCompleted();
                        }
                    }
                    if (request == this) {
                        request = null;
                    }
                }
            }
        }

        private void setResult(Intent data) {
            this.result = data;
        }

        /**
         * Called while the outer onResume holds lock, so the work moves to a new thread. Any
         * exception thrown while reading result or starting the token request ends the attempt
         * through finish with that error.
         */
        private void onResume() {
            RxUtils.backgroundNewThread(subscriber -> {
                try {
                    AuthorizationResponse response = AuthorizationResponse.fromIntent(result);
                    AuthorizationException authorizationError = AuthorizationException.fromIntent(result);
                    AuthState state = new AuthState(response, authorizationError);
                    if (response != null) {
                        // The code-for-token exchange runs asynchronously; its callback loads the
                        // profile with the new access token and carries the id token through
                        // unchanged.
                        service.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, tokenException) -> {
                            state.update(tokenResponse, tokenException);
                            if (tokenResponse != null) {
                                GooglePlusAuth.loadBackground(state.getAccessToken(), state.getIdToken()).subscribe(auth -> {
                                    finish(auth, null);
                                }, error -> {
                                    finish(null, error);
                                });
                            } else {
                                finish(null, authorizationError);
                            }
                        });
                    } else {
                        // No authorization response, so the error from the Intent is reported if
                        // it has one, and a generic error otherwise.
                        finish(null, authorizationError != null ? authorizationError : new Exception("Empty auth result or no service"));
                    }
                } catch (Throwable error) {
                    finish(null, error);
                } finally {
                    // Completes only the inner background observable; the sign-in subscriber hears
                    // solely through finish.
                    subscriber.onCompleted();
                }
            }).subscribe();
        }
    }

    /**
     * Google's OAuth 2.0 authorization and token endpoints, used for every request this instance
     * makes.
     */
    private final AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
            Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
            Uri.parse("https://www.googleapis.com/oauth2/v4/token")
    );

    @Override
    public Observable<GooglePlusAuthResult> signIn(Activity activity) {
        // subscribeOn and observeOn put both the create body and the delivered results on the main
        // thread.
        return Observable.<GooglePlusAuthResult>create(subscriber -> {
            // Cancels any earlier attempt, whose subscriber gets "Authorization canceled", before
            // registering the new one.
            synchronized (lock) {
                if (request != null) {
                    request.finish(null, new Exception("Authorization canceled"));
                }
                request = new AuthRequest(activity, subscriber);
            }

            // Authorization-code flow whose redirect URI uses the app's package name as its
            // scheme.
            AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                    configuration, activity.getString(R.string.google_app_auth_client_id),
                    "code",
                    Uri.parse(activity.getPackageName() + ":/oauth2redirect"));
            authRequestBuilder.setScopes("email", "profile");//OpenID Connect
            Intent activityResponse = new Intent(activity, GooglePlusAppAuthResponse.class);

            // Both the completion and the cancellation PendingIntent open
            // GooglePlusAppAuthResponse, so that activity receives the outcome either way.
            request.service.performAuthorizationRequest(authRequestBuilder.build(),
                    PendingIntent.getActivity(activity, 18, activityResponse, 0),
                    PendingIntent.getActivity(activity, 18, activityResponse, 0)
            );
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Hands off to the pending request and does nothing when no sign-in is in progress.
     */
    @Override
    public void onResume() {
        synchronized (lock) {
            if (request != null) {
                request.onResume();
            }
        }
    }

    /**
     * Called by the redirect activity; it stores the Intent for the next onResume to process and
     * then closes the activity. With no pending request the data is dropped.
     */
    public static void onResponse(GooglePlusAppAuthResponse activity, Intent data) {
        synchronized (lock) {
            if (request != null) {
                request.setResult(data);
            }
        }
        activity.finish();
    }
}
