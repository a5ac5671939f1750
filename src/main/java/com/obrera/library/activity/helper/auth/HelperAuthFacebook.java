/*
 * Handles Facebook sign-in through the SDK's LoginManager, whose callback fires when this helper's
 * CallbackManager receives forwarded activity results. A type 1 event either reuses a current
 * access token that already grants the email permission or starts a read-permission login. Either
 * path ends in loginSuccess, which fetches the user id with a blocking Graph request on a thread
 * pool and hands the id and token to HelperAuth. Cancellation, a missing email permission or a
 * failed Graph lookup is reported as a login error, and other SDK errors as a network error.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obrera.library.R;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.SchedulersExtended;
import com.squareup.otto.Subscribe;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class HelperAuthFacebook implements HelperAuth.HelperAuthService {
    private final CallbackManager callbackManager;
    private final HelperAuth helper;
    private boolean requestInProgress = false;

    HelperAuthFacebook(HelperAuth helper) {
        this.helper = helper;

        // The callback registered below only fires once this manager receives the activity results
        // that HelperAuth forwards through onActivityResult.
        this.callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().setLoginBehavior(getLoginBehavior(helper.getActivity())).registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                requestInProgress = false;
                // A login can succeed while the email permission is declined, and that case is
                // treated as a failure.
                if (hasReadPermission()) {
                    loginSuccess();
                } else {
                    HelperAuthFacebook.this.helper.loginError(HelperAuthFacebook.this);
                }
            }

            @Override
            public void onCancel() {
                requestInProgress = false;
                HelperAuthFacebook.this.helper.loginError(HelperAuthFacebook.this);
            }

            @Override
            public void onError(FacebookException error) {
                requestInProgress = false;
                if (error != null && error instanceof FacebookOperationCanceledException) {
                    HelperAuthFacebook.this.helper.loginError(HelperAuthFacebook.this);
                } else {
                    HelperAuthFacebook.this.helper.loginNetworkError(HelperAuthFacebook.this);
                }
            }
        });
    }

    private LoginBehavior getLoginBehavior(Context context) {
        LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
        if (context.getString(R.string.facebook_app_login_protocol_scheme).isEmpty()) {
            // without a protocol scheme, custom tab auth is disabled; falls back to web view if that fails
            try {
                // LoginBehavior values are enum constants shared across the process, so this
                // reflective write changes NATIVE_WITH_FALLBACK for every later user, not just
                // this helper. Any failure, including a missing field, switches to WEB_VIEW_ONLY
                // instead.
                ReflectionSupport.setFieldValue(loginBehavior, LoginBehavior.class, "allowsCustomTabAuth", false);
            } catch (Throwable t) {
                loginBehavior = LoginBehavior.WEB_VIEW_ONLY;
            }
        }
        return loginBehavior;
    }

    private boolean hasReadPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A null token means there is no Facebook session; the permission checked is the same
        // email permission that requestReadPermission asks for.
        return accessToken != null && accessToken.getPermissions().contains("email");
    }

    private void requestReadPermission() {
        // Set before starting the login so that onActivityResult can tell whether a failure
        // belongs to a request this helper made.
        requestInProgress = true;
        LoginManager.getInstance().logInWithReadPermissions(helper.getActivity(), Collections.singletonList("email"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        } catch (NullPointerException e) {
            if (requestInProgress) {
                requestInProgress = false;
                helper.loginError(this);
            }
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String getType() {
        return "facebook";
    }

    @Subscribe
    public void subscribeLoginEvent(AuthExternalEvent event) {
        if (helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login request, 2: logout request
        if (event.type == 1) {
            if (hasReadPermission()) {
                // An existing token that already has the email permission skips the login dialog
                // entirely.
                loginSuccess();
            } else {
                requestReadPermission();
            }
        } else if (event.type == 2) {
            LoginManager.getInstance().logOut();
        }
    }

    private void loginSuccess() {
        // Runs on the thread pool because executeAndWait blocks until the Graph response arrives.
        Observable.<Void>create(subscriber -> {
            boolean success = false;

            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            if (accessToken != null) {

                GraphResponse graphResponse = GraphRequest.newMeRequest(accessToken, null).executeAndWait();
                try {
                    if (graphResponse.getError() == null) {
                        JSONObject userJson = graphResponse.getJSONObject();

                        if (userJson != null && userJson.has("id")) {
                            // Only the id field is read; the display name is passed as null, so
                            // UserManager gets no name from Facebook.
                            helper.loginSuccess(this, userJson.getString("id"), accessToken.getToken(), null);

                            success = true;
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            // Every failure path, whether no token, a Graph error, a missing id or a JSON parse
            // error, ends here with a single login error.
            if (!success) {
                helper.loginError(this);
            }

            subscriber.onCompleted();

        }).subscribeOn(SchedulersExtended.threadPool()).subscribe();

    }

    @Override
    public void clear() {
        // Logging out drops the stored token, so the next login request cannot reuse it through
        // hasReadPermission.
        LoginManager.getInstance().logOut();
    }
}
