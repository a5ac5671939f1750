/*
 * Runs the licence check under a single-catalog app whose configuration overrides the licensing
 * type, with a Robolectric activity. It expects a denial whose message names the app and which
 * leaves the user unpaid.
 */
package com.obrera.library.services.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.obrera.library.AppTest;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.activity.helper.HelperLicensing;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.application.ApplicationConfigurationSingleCatalog;
import com.obrera.library.application.ApplicationSingleCatalog;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.ErrorMessageException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Robolectric builds GoogleLicensedApp as the application for this test instead of the default
 * one.
 */
@Config(application = LicenseCheckerTest.GoogleLicensedApp.class)
public class LicenseCheckerTest extends AppTest {

    /** The single-catalog build with Google Play licensing turned on. */
    public static class GoogleLicensedApp extends ApplicationSingleCatalog {
        @Override
        public ApplicationConfiguration createConfigurationApplication() {
            // The catalog id and public key come from the resources as usual; only licensingType
            // is overridden.
            return new ApplicationConfigurationSingleCatalog(this, getResources().getInteger(R.integer.configuration_catalog_id), null, getString(R.string.configuration_public_key)) {
                @Override
                public int licensingType() {
                    return 1;
                }
            };
        }
    }

    @Test
    public void googleLicenceCheckIsDenied() throws Exception {
        // helperLicensing is read reflectively from a LicenseCheck after injection has filled it,
        // so the test uses the same wiring as the screen.
        HelperLicensing licensing = field(Application.inject(new LicenseCheck()), "helperLicensing");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper is given an activity through onCreate before validation starts.
        licensing.onCreate(activity);
        // The cast fails the test if the error is not an ErrorMessageException.
        ErrorMessageException denied = (ErrorMessageException) awaitError(licensing.validateLicensing());
        assertEquals(app.getString(R.string.error_license_was_denied, app.getString(R.string.app_name)), denied.getMessageRaw(app));
        // After the denial the user must not count as paid from any source.
        assertFalse(((UserManager) field(licensing, "userManager")).getIsPaidFromAnySource(null));
    }
}
