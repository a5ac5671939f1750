/*
 * Sends screen views, ecommerce purchase hits and events to Google Analytics through one lazily
 * created Tracker. getTracker() builds the tracker on first need when a property ID is configured,
 * turns on advertising ID collection and passes the property and client ID to the installation
 * manager. Each tracking method holds the lock, fetches the tracker and skips sending when it is
 * null. clear() discards the tracker so the next call builds a new one; the lifecycle hooks are
 * empty.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.payments.Product;

import dagger.Lazy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

@Singleton
class StatisticsBackendGoogleAnalytics implements StatisticsBackend {
    /**
     * Guards tracker; getTracker() takes it again while the tracking methods already hold it,
     * which Java's reentrant monitors allow.
     */
    private final Object lock = new Object();

    private final Application application;
    private final Lazy<InstallationManager> installationManager;
    private final String analyticsId;

    /**
     * Null until first use and again after clear().
     */
    private Tracker tracker;

    @Inject public StatisticsBackendGoogleAnalytics(Application application, Lazy<InstallationManager> installationManager) {
        this.application = application;
        this.installationManager = installationManager;
        analyticsId = application.getString(R.string.google_analytics_id);
    }

    private Tracker getTracker() {
        synchronized (lock) {
            // A disabled backend keeps tracker null, so every caller sees null and sends nothing.
            if (tracker == null && isEnabled()) {
                tracker = GoogleAnalytics.getInstance(application).newTracker(analyticsId);
                tracker.enableAdvertisingIdCollection(true);

                installationManager.get().updateInstallation("google_analytics", () -> {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("property", analyticsId);
                        // &cid is the Analytics client ID parameter; any failure while building
                        // the object yields null.
                        object.put("client_id", tracker.get("&cid"));

                        return object;
                    } catch (Throwable ex) {
                        return null;
                    }
                });
            }

            return tracker;
        }
    }

    @Override
    public boolean isEnabled() {
        // A null or empty property ID disables the backend.
        return analyticsId != null && !analyticsId.isEmpty();
    }

    @Override
    public void trackPurchase(Activity activity, Product product, String sourceScreen, String currency) {
        String sku = product.getSku().name;
        String currencyTemp = product.priceCurrencyCode;

        // The action is named after the source screen and is attached to every purchase hit, with
        // a transaction ID only when currency is non-null.
        ProductAction productAction = new ProductAction(sourceScreen);

        // A non-null currency argument becomes the transaction ID and also triggers the AdWords
        // conversion report; the screen hit below is sent either way when a tracker exists.
        if (currency != null) {
            productAction.setTransactionId(currency);

            // The price is formatted with US symbols and at most two decimals, so 4.5 becomes
            // "4.5" and 3.999 becomes "4".
            AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(product.getPrice()), currencyTemp, true);
        }

        synchronized (lock) {
            Tracker tracker = getTracker();

            if (tracker != null) {
                // A null currency code falls back to EUR; any other is upper-cased, so "usd"
                // becomes "USD".
                tracker.set("&cu", currencyTemp == null ? "EUR" : currencyTemp.toUpperCase());
                // The screen name joins the dialog class name, source screen and SKU with colons;
                // for screen "s" and SKU "k" it ends in ":s:k".
                tracker.setScreenName(PurchaseDialog.class.getName() + ":" + sourceScreen + ":" + sku);
                // One product with quantity 1 at the double price is attached to the screen view
                // together with the purchase action.
                tracker.send(new HitBuilders.ScreenViewBuilder()
                    .addProduct(new com.google.android.gms.analytics.ecommerce.Product().setId(sku).setName(sku).setQuantity(1).setPrice(product.getPriceDouble()))
                    .setProductAction(productAction)
                    .build()
                );
            }
        }
    }

    @Override
    public void trackScreen(String screenName) {
        synchronized (lock) {
            Tracker tracker = getTracker();

            if (tracker != null) {
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public void trackPurchaseUnlock(String id, String sourceScreen) {
        synchronized (lock) {
            Tracker tracker = getTracker();

            if (tracker != null) {
                // The label is the second argument, a dash, then the first:
                // trackPurchaseUnlock("a", "b") gives "b-a".
                tracker.send(new HitBuilders.EventBuilder().setCategory("purchase-unlock").setAction("purchase-unlock").setLabel(sourceScreen + "-" + id).build());
            }
        }
    }

    @Override
    public void trackPurchaseAds(String id, String sourceScreen) {
        synchronized (lock) {
            Tracker tracker = getTracker();

            if (tracker != null) {
                // The action also carries the second argument, so each value of it forms its own
                // action, for example "purchase-ads-b".
                tracker.send(new HitBuilders.EventBuilder().setCategory("purchase-ads").setAction("purchase-ads-" + sourceScreen).setLabel(sourceScreen + "-" + id).build());
            }
        }
    }

    @Override
    public void trackAds(String loadingSource, String adId) {
        synchronized (lock) {
            Tracker tracker = getTracker();

            if (tracker != null) {
                // A null ad ID is written as the text "null", so source "x" gives the label
                // "x:null".
                tracker.send(new HitBuilders.EventBuilder().setCategory("ads").setAction(loadingSource).setLabel(loadingSource + ":" + (adId == null ? "null" : adId)).build());
            }
        }
    }

    @Override
    public void onCreate(Activity activity) {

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
    public void clear() {
        synchronized (lock) {
            // The next tracking call builds a new tracker and calls updateInstallation again.
            tracker = null;
        }
    }
}
