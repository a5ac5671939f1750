/*
 * Reports to the ElteNix SDK. onCreate enables tracking, initializes the SDK with the app key and
 * secret, sets up push handling when allowed, and hands the installation manager the SDK's user
 * identifiers as JSON. Of the tracking calls only trackPurchase reaches the SDK; the others are
 * empty. The SDK calls in onCreate, onNewIntent and trackPurchase are wrapped so a Throwable is
 * logged through logError instead of propagating, and clear() turns tracking off again.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.eltenix.core.ElteNix;
import com.eltenix.push.ElteNixPushManager;
import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.payments.Product;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

@Singleton
public class StatisticsBackendElteNix implements StatisticsBackend {
    /**
     * App key read from resources at construction; an empty value disables this backend through
     * isEnabled().
     */
    private final String keyApp;
    /**
     * Fixed at construction: true only when the backend is enabled and the configuration asks for
     * push notifications.
     */
    private final boolean enablePushNotifications;

    /**
     * Lazy, so the managers are created only when onCreate or logError first calls get().
     */
    private final Lazy<LogRecordManager> logRecordManager;
    private final Lazy<InstallationManager> installationManager;

    @Inject
    public StatisticsBackendElteNix(Application application, ApplicationConfiguration configuration, Lazy<LogRecordManager> logRecordManager, Lazy<InstallationManager> installationManager) {
        keyApp = application.getString(R.string.eltenix_app_key);
        // keyApp must be assigned first because isEnabled() reads it; with an empty key push stays
        // off whatever the configuration says.
        enablePushNotifications = isEnabled() && configuration.enablePushNotifications();

        this.logRecordManager = logRecordManager;
        this.installationManager = installationManager;
    }

    @Override
    public boolean isEnabled() {
        return !keyApp.isEmpty();
    }

    @Override
    public void onCreate(Activity activity) {
        try {
            // Tracking is switched on before init; clear() switches it back off.
            ElteNix.setTrackingAvailability(true);
            // The secret key is read from the activity's resources at each onCreate, unlike the
            // app key, which was read once from the Application.
            ElteNix.init(activity, keyApp, activity.getString(R.string.eltenix_secret_key));

            if (enablePushNotifications) {
                // Only the launching intent is passed here; later intents reach push handling
                // through onNewIntent.
                ElteNixPushManager.init(activity.getIntent());
            }

            // The lambda builds the record for key "eltenix" and returns null when no identifier
            // is available or reading them throws.
            installationManager.get().updateInstallation("eltenix", () -> {
                try {
                    String user_id = ElteNix.getUserId();
                    String odin1 = ElteNix.getOdin1();
                    String uuid = ElteNix.getUUID();

                    JSONObject object = new JSONObject();
                    // Each identifier is added only when non-null and non-empty, so the object
                    // holds zero to three of them.
                    if (user_id != null && !user_id.isEmpty()) {
                        object.put("user_id", user_id);
                    }
                    if (odin1 != null && !odin1.isEmpty()) {
                        object.put("odin1", odin1);
                    }
                    if (uuid != null && !uuid.isEmpty()) {
                        object.put("uuid", uuid);
                    }
                    // app_key is added only alongside at least one identifier; with only a uuid,
                    // for example, the result is {"uuid": ..., "app_key": keyApp}.
                    if (object.length() > 0) {
                        object.put("app_key", keyApp);

                        return object;
                    }
                } catch (Throwable ex) {}

                return null;
            });
        } catch (Throwable ex) {
            // A Throwable from init, push setup or the updateInstallation call lands here and is
            // logged as "eltenix_init".
            logError(ex, "init");
        }
    }

    private void logError(Throwable ex, String name) {
        // Log names are prefixed, for example "init" becomes "eltenix_init". subscribe() is
        // needed because saveAndPost does nothing until it is subscribed.
        logRecordManager.get().saveAndPost(new LogRecord("eltenix_" + name, null, ex)).subscribe();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Skipped entirely when push was disabled at construction, matching the check in onCreate.
        if (enablePushNotifications) {
            try {
                ElteNixPushManager.setIntent(intent);
            } catch (Throwable ex) {
                logError(ex, "newintent");
            }
        }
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
        // A null currency argument means nothing is reported to ElteNix.
        if (currency != null) {
            try {
                // The double price is narrowed to float, so a price such as 4.99 is sent as the
                // nearest float value; the SKU's name and the product's own currency code follow.
                ElteNix.realPayment(currency, (float) product.getPriceDouble(), product.getSku().name, product.priceCurrencyCode);
            } catch (Throwable ex) {
                logError(ex, "purchase");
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
        // Reverses setTrackingAvailability(true) from onCreate; it is not inside a try, so a
        // Throwable here reaches the caller.
        ElteNix.setTrackingAvailability(false);
    }
}
