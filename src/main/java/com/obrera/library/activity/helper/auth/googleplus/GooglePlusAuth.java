/*
 * Base for Google sign-in flows: subclasses obtain OAuth tokens, then pass them to load or
 * loadBackground, which fetch the user's profile from Google's userinfo endpoint and wrap it as a
 * GooglePlusAuthResult.
 */
package com.obrera.library.activity.helper.auth.googleplus;

import android.app.Activity;
import android.content.Intent;

import com.obrera.library.services.utility.RxUtils;

import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import rx.Observable;

public abstract class GooglePlusAuth {
    /**
     * Blocking network call that returns null instead of throwing on any failure, such as a
     * connection error, bad JSON or a missing "sub" or "name" key.
     */
    static GooglePlusAuthResult load(String accessToken, String idToken) {
        HttpURLConnection urlConnection;
        try {
            urlConnection = com.obrera.library.services.utility.System.openConnectionData("https://www.googleapis.com/oauth2/v3/userinfo?access_token=" + accessToken);
            JSONObject jsonObject = new JSONObject(IOUtils.toString(urlConnection.getInputStream()));
            String username = jsonObject.getString("sub");
            String name = jsonObject.getString("name");
            if (username != null) {
                return new GooglePlusAuthResult(username, name, idToken);
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Runs load on a new thread and emits its result once, then completes, so a failed load
     * arrives as a null item rather than through onError.
     */
    static Observable<GooglePlusAuthResult> loadBackground(String accessToken, String idToken) {
        return RxUtils.backgroundNewThread(subscriber -> {
            GooglePlusAuthResult result = load(accessToken, idToken);
            subscriber.onNext(result);
            subscriber.onCompleted();
        });
    }

    /**
     * Default no-op; GooglePlusAuthAppAuth overrides it to process a pending redirect.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    public abstract Observable<GooglePlusAuthResult> signIn(Activity activity);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
