/*
 * validate starts a check whose result goes to the callback; H is the handle type, Void where
 * nothing needs releasing.
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.application.ApplicationConfiguration;

/**
 * A licence check of one kind; validate starts it and returns the handle that destroy releases.
 */
public interface LicenseChecker<H> {
    H validate(Activity activity, String deviceId, ApplicationConfiguration applicationConfiguration, SignatureValidator signatureValidator, LicenseCheckerCallback callback);

    void destroy(H handle);
}
