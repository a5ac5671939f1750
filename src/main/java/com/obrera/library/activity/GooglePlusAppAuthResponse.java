/*
 * Activity that only forwards the intent it was started with, or reused with, to
 * GooglePlusAuthAppAuth.onResponse.
 */
package com.obrera.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrera.library.activity.helper.auth.googleplus.GooglePlusAuthAppAuth;

/**
 * Receives the sign-in redirect (or its cancel) and hands it to GooglePlusAuthAppAuth; shows nothing.
 */
public class GooglePlusAppAuthResponse extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlusAuthAppAuth.onResponse(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers an existing instance that receives another redirect; getIntent would still return
        // the old intent at this point.
        GooglePlusAuthAppAuth.onResponse(this, intent);
    }
}
