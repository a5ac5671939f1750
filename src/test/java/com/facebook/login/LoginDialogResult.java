/*
 * Reads the request out of the Intent the SDK started and wraps a token result for it under the
 * fragment's result key.
 */
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;

/** Test helper: the answer the SDK's login dialog hands back for the request it was started with. */
public final class LoginDialogResult {
    public static Intent success(Intent started, AccessToken token) {
        // The started Intent must carry the request bundle under REQUEST_KEY, otherwise this line
        // throws a NullPointerException.
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        Bundle extras = new Bundle();
        extras.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        return new Intent().putExtras(extras);
    }
}
