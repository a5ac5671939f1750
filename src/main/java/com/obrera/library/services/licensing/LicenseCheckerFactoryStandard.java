/*
 * Picks a checker on each call from configuration.licensingType(); any type but 1 gets a checker
 * that denies at once.
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.services.utility.ErrorMessageException;

import javax.inject.Inject;

/**
 * The checker of the configured licensing type: Google Play's for type 1. Type 0 is never checked;
 * any other type has no checker of its own and is denied.
 */
public class LicenseCheckerFactoryStandard implements LicenseCheckerFactory {
    private final ApplicationConfiguration configuration;

    @Inject
    public LicenseCheckerFactoryStandard(ApplicationConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public LicenseChecker factory() {
        if (configuration.licensingType() == 1) {
            return new LicenseCheckerGoogle();
        }
        // The denial happens inside validate, before it returns; the null handle leaves destroy
        // nothing to do.
        return new LicenseChecker<Void>() {
            @Override
            public Void validate(Activity activity, String deviceId, ApplicationConfiguration applicationConfiguration, SignatureValidator signatureValidator, LicenseCheckerCallback callback) {
                // The error reads the type from the configuration passed to validate, not the
                // injected one; type 2 is shown as 2.
                callback.denied(new ErrorMessageException(R.string.error_license_check_failed, String.valueOf(applicationConfiguration.licensingType())));
                return null;
            }

            @Override
            public void destroy(Void handle) {
            }
        };
    }
}
