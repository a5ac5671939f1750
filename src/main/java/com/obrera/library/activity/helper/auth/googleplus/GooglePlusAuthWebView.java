/*
 * Shows Google's OAuth page in a WebView inside a dialog and reads the tokens straight out of the
 * redirect URL. signIn builds the authorization URL and a Client that both owns the dialog and
 * acts as its WebViewClient. onPageStarted checks each navigation for error or token parameters
 * and loads the profile on a background thread. finished dismisses the dialog and emits the single
 * result. Each instance keeps at most one active Client, and a new signIn cancels the old one.
 */
package com.obrera.library.activity.helper.auth.googleplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.obrera.library.R;
import com.obrera.library.services.utility.RxUtils;

import java.util.Arrays;
import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Deprecated
public class GooglePlusAuthWebView extends GooglePlusAuth {

    /**
     * One dialog session. lock and finished ensure the subscriber gets one terminal event, even
     * though dismissal, errors and the background load can all call finished.
     */
    private static class Client extends WebViewClient {
        private final Object lock = new Object();
        private boolean finished = false;
        private GooglePlusAuthResult tokens = null;
        private final GooglePlusAuthWebView auth;
        private final Subscriber<? super GooglePlusAuthResult> subscriber;
        private final Dialog dialog;

        private Client(Activity context, GooglePlusAuthWebView auth, Subscriber<? super GooglePlusAuthResult> subscriber, String data) {
            this.auth = auth;
            this.subscriber = subscriber;
            this.dialog = new Dialog(context);
            setupDialog(data);
        }

        private void setupDialog(String data) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Closing the dialog by hand ends the flow with an error; the dismiss inside finished
            // also fires this listener, but by then the finished flag makes the call return at
            // once.
            dialog.setOnDismissListener(dialog -> finished("Sign in dismissed"));
            dialog.setContentView(R.layout.dialog_google_plus_auth);
            setupWebView().loadUrl(data);
            dialog.show();
        }

        /**
         * Registering this Client as the WebViewClient routes every navigation through
         * onPageStarted.
         */
        @SuppressLint("SetJavaScriptEnabled") private WebView setupWebView() {
            WebView webView = (WebView) dialog.findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(this);
            return webView;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Checking at page start catches the redirect before its page loads, and any "error"
            // parameter ends the flow.
            String error = getUriParameter(url, "error");
            if (error != null) {
                finished("Sign in error");
            } else if (url.contains("id_token=") || url.contains("access_token=")) {
                synchronized (lock) {
                    if (!finished) {

                        String id_token = getUriParameter(url, "id_token");
                        String access_token = getUriParameter(url, "access_token");

                        if (id_token != null && access_token != null) {
                            // The profile request runs off the UI thread. tokens is set only when
                            // load succeeds, and finished emits tokens when present, so the
                            // "missing data" message is used only when load returned null.
                            RxUtils.backgroundNewThread(subscriber -> {
                                GooglePlusAuthResult tokens = load(access_token, id_token);
                                if (tokens != null) {
                                    this.tokens = tokens;
                                }
                                subscriber.onCompleted();
                                finished("Sign in is missing data");
                            }).subscribe();

                        } else {
                            finished("Sign in is missing token");
                        }
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dialog.findViewById(R.id.loading_label).setVisibility(View.INVISIBLE);
        }

        private String getUriParameter(String string, String name) {
            String out = null;
            if (string.contains(name + "=")) {
                Uri uri = Uri.parse(string);
                try {
                    out = uri.getQueryParameter(name);
                } catch (Throwable ex) {
                }
                if (out == null) {
                    try {
                        out = Uri.parse(uri.getHost() + "?" + uri.getFragment()).getQueryParameter(name);
                    } catch (Throwable ex) {
                    }
                }
            }
            return out;
        }

        /**
         * The first caller wins: the flag is set under the Client lock and the rest runs outside
         * it. It removes this Client from auth.clientActive only if it is still active, then emits
         * tokens if the load succeeded, or otherwise an error carrying message.
         */
        private void finished(String message) {
            synchronized (lock) {
                if (finished) {
                    return;
                }
                finished = true;
            }
            dialog.dismiss();
            synchronized (auth.lock) {
                if (this == auth.clientActive) {
                    auth.clientActive = null;
                }
            }
            if (tokens != null) {
                subscriber.onNext(tokens);
                subscriber.onCompleted();
            } else {
                subscriber.onError(new Exception(message));
            }
        }
    }

    /**
     * Client of the sign-in in progress, read and replaced under lock.
     */
    private Client clientActive = null;
    private final Object lock = new Object();

    @Override
    public Observable<GooglePlusAuthResult> signIn(Activity activity) {
        return Observable.<GooglePlusAuthResult>create(subscriber -> {
            // Cancels the earlier session, whose subscriber gets "Sign in canceled", before
            // creating the new one. The Client constructor shows the dialog immediately, which
            // must happen on the main thread that subscribeOn provides.
            synchronized (lock) {
                if (clientActive != null) {
                    clientActive.finished("Sign in canceled");
                }
                clientActive = new Client(activity, this, subscriber, createUri(activity.getString(R.string.google_web_client_id), activity.getString(R.string.google_web_client_redirect_uri)));
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Builds Google's authorization URL asking for id_token and token in the response, so tokens
     * arrive in the redirect with no code exchange. The nonce is "android_id_" plus the current
     * time in milliseconds, so it differs per call.
     */
    private String createUri(String clientId, String redirectUri) {
        return new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(), new JacksonFactory(), clientId, null, Arrays.asList("email", "profile", "openid")).build()
                .newAuthorizationUrl()
                .setRedirectUri(redirectUri)
                .setAccessType("online")
                .setResponseTypes(Arrays.asList("id_token", "token"))
                .set("nonce", "android_id_" + new Date().getTime())
                .toString()
                ;
    }
}
