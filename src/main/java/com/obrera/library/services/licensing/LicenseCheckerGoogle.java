/*
 * Runs a Google Play license check and translates the library's three outcomes into the app's own
 * callback. An allow becomes authorized, a RETRY refusal becomes failedRetry, and any other
 * refusal or application error becomes denied with a formatted message. validate returns the
 * library checker as a handle, which the caller later passes to destroy.
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.services.utility.ErrorMessageException;

public class LicenseCheckerGoogle implements LicenseChecker<com.google.android.vending.licensing.LicenseChecker> {

    public LicenseCheckerGoogle() {
    }

    @Override
    public com.google.android.vending.licensing.LicenseChecker validate(final Activity activity, final String deviceId, final ApplicationConfiguration applicationConfiguration, SignatureValidator signatureValidator, final LicenseCheckerCallback callback) {
        // ServerManagedPolicy decides the outcome from the server's reply and stores its state
        // keyed with the package name and device id. The configured public key and the supplied
        // signature validator both go to the checker.
        final com.google.android.vending.licensing.LicenseChecker c = new com.google.android.vending.licensing.LicenseChecker(activity, new ServerManagedPolicy(activity, new AESObfuscator("OBFUSCATOR_SALT_PLACEHOLDER".getBytes(), activity.getPackageName(), deviceId)), applicationConfiguration.getPublicKey(), signatureValidator);
        c.checkAccess(new com.google.android.vending.licensing.LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                callback.authorized();
            }
            @Override
            public void dontAllow(final int reason) {
                // Only RETRY counts as transient; every other reason is reported as a denial that
                // names the app.
                if (reason == Policy.RETRY) {
                    callback.failedRetry();
                } else {
                    callback.denied(new ErrorMessageException(R.string.error_license_was_denied, activity.getString(R.string.app_name)));
                }
            }
            @Override
            public void applicationError(final int errorCode) {
                // The numeric error code is put into the message as text.
                callback.denied(new ErrorMessageException(R.string.error_license_check_failed, String.valueOf(errorCode)));
            }
        });
        // The callback may fire after this returns, so the handle must be kept until destroy.
        return c;
    }

    @Override
    public void destroy(com.google.android.vending.licensing.LicenseChecker handle) {
        handle.onDestroy();
    }
}
