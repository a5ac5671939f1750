/*
 * Handles VK sign-in through the VK SDK. A type 1 event starts an SDK login that asks for the
 * email scope, and type 2 logs out. The login outcome arrives through onActivityResult, where a
 * token becomes a HelperAuth success carrying the VK user id and access token, and an SDK error
 * becomes a login error.
 */
package com.obrera.library.activity.helper.auth;

import android.content.Context;
import android.content.Intent;

import com.obrera.library.R;
import com.squareup.otto.Subscribe;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

public class HelperAuthVkontakte implements HelperAuth.HelperAuthService {
    private final HelperAuth helper;

    HelperAuthVkontakte(HelperAuth helper) {
        this.helper = helper;

        Context context = helper.getActivity().getApplicationContext();

        try {
            // The app id resource is parsed as an integer; if it does not parse, this helper skips
            // SDK initialization silently.
            VKSdk.customInitialize(context, Integer.valueOf(context.getString(R.string.vkontakte_app_id)), "5.21");
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        VKSdk.onActivityResult(requestCode, resultCode, intent, new VKCallback<VKAccessToken>() {

            @Override
            public void onResult(VKAccessToken res) {
                // VK supplies no display name on this path, so null is passed on.
                helper.loginSuccess(HelperAuthVkontakte.this, res.userId, res.accessToken, null);
            }

            @Override
            public void onError(VKError error) {
                helper.loginError(HelperAuthVkontakte.this);
            }
        });
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String getType() {
        return "vkontakte";
    }

    @Subscribe
    public void subscribeLoginEvent(AuthExternalEvent event) {
        if (helper.cannotProcessEvent(event, this)) {
            return;
        }

        // 1: login request, 2: logout request
        if (event.type == 1) {
            VKSdk.login(helper.getActivity(), "email");
        } else if (event.type == 2) {
            VKSdk.logout();
        }

    }

    @Override
    public void clear() {
        VKSdk.logout();
    }
}
