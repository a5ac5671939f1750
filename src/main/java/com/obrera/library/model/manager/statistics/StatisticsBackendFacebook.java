/*
 * Logs purchases to the Facebook app events API. onCreate resets the cached AppEventsLogger and
 * hands the anonymous device GUID to the installation manager; trackPurchase creates the logger on
 * first use from the given activity, then logs and flushes each purchase; clear() drops the logger
 * and clears the user ID. Every read and write of the logger field happens under one lock, and the
 * remaining tracking and lifecycle calls are empty.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.payments.Product;

import dagger.Lazy;

import java.util.Currency;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatisticsBackendFacebook implements StatisticsBackend {
    /**
     * Guards facebookLogger in onCreate, trackPurchase and clear.
     */
    private final Object lock = new Object();

    @Inject protected ApplicationConfiguration configuration;
    @Inject protected Lazy<InstallationManager> installationManager;

    /**
     * Null after onCreate or clear(); set by the first purchase that follows.
     */
    private AppEventsLogger facebookLogger = null;

    @Override
    public boolean isEnabled() {
        // Both configuration flags must be on; configuration is field-injected, so this must not
        // run before injectMembers.
        return configuration.enableFacebook() && configuration.enableFacebookEventsLogger();
    }

    @Override
    public void onCreate(Activity activity) {
        if (isEnabled()) {
            synchronized (lock) {
                // Dropping the logger makes the next purchase build a new one from the activity it
                // is given.
                facebookLogger = null;
            }

            // Any Exception while reading the GUID yields null for key "facebook_app_device_guid".
            installationManager.get().updateInstallation("facebook_app_device_guid", () -> {
                try {
                    return AppEventsLogger.getAnonymousAppDeviceGUID(activity);
                } catch (Exception ex) {
                    return null;
                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void trackPurchase(Activity activity, Product product, String sourceScreen, String currency) {
        if (currency != null) {
            synchronized (lock) {
                if (facebookLogger == null) {
                    facebookLogger = AppEventsLogger.newLogger(activity);
                }

                Currency currencyTemp;

                try {
                    // A null or unknown currency code makes getInstance throw and the purchase is
                    // logged in EUR; a code such as "XYZ" takes this path.
                    currencyTemp = Currency.getInstance(product.priceCurrencyCode);
                } catch (Throwable ex) {
                    currencyTemp = Currency.getInstance("EUR");
                }

                facebookLogger.logPurchase(product.getPrice(), currencyTemp);
                // Flushed right after each purchase instead of waiting for the SDK's own batching.
                facebookLogger.flush();
            }
        }
    }

    @Override
    public void trackScreen(String screenName) {

    }

    @Override
    public void trackPurchaseUnlock(String sourceScreen, String sku) {

    }

    @Override
    public void trackPurchaseAds(String sourceScreen, String sku) {

    }

    @Override
    public void trackAds(String loadingSource, String adId) {

    }

    @Override
    public void clear() {
        if (isEnabled()) {
            synchronized (lock) {
                // The user ID is cleared only when a logger exists, which means at least one
                // purchase has been logged since the last onCreate or clear().
                if (facebookLogger != null) {
                    facebookLogger = null;

                    AppEventsLogger.clearUserID();
                }
            }
        }
    }
}
