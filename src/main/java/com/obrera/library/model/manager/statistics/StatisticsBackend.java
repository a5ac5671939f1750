/*
 * Contract implemented by the analytics backends in this package and by StatisticsBackends, which
 * forwards each call to the enabled ones: activity lifecycle hooks, tracking of screens, purchases
 * and ads, and clear().
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.obrera.library.model.payments.Product;

public interface StatisticsBackend {
    /**
     * Checked once, when StatisticsBackends is built, to decide whether a backend is kept.
     */
    boolean isEnabled();
    void onCreate(Activity activity);
    void onNewIntent(Intent intent);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void trackScreen(String screenName);
    void trackPurchase(Activity activity, Product product, String sourceScreen, String currency) ;
    void trackPurchaseAds(String sourceScreen, String sku);
    void trackPurchaseUnlock(String sourceScreen, String sku);
    void trackAds(String loadingSource, String adId);

    void clear();
}
