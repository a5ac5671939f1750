/*
 * Composite backend that StatisticsBackendFactory returns: it keeps the enabled backends from the
 * list it is given and forwards each call to all of them in list order. Enablement is checked
 * once, in the constructor, so a backend that becomes enabled later is never called. A backend
 * that throws stops the loop, and the backends after it miss that call.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.obrera.library.model.payments.Product;

import java.util.ArrayList;
import java.util.List;

class StatisticsBackends implements StatisticsBackend {
    /**
     * Holds only backends whose isEnabled() was true at construction; it may be empty, in which
     * case each call does nothing.
     */
    private StatisticsBackend[] backends;

    StatisticsBackends(List<StatisticsBackend> backends) {
        List<StatisticsBackend> list = new ArrayList<>();

        for (StatisticsBackend backend : backends) {
            // Because of this filter the single backends are only reached when enabled;
            // StatisticsBackendElteNix's trackPurchase, for example, does not check isEnabled
            // itself.
            if (backend.isEnabled()) {
                list.add(backend);
            }
        }

        this.backends = list.toArray(new StatisticsBackend[list.size()]);
    }

    @Override
    public boolean isEnabled() {
        // Always true, so this composite is kept if it is itself placed in another
        // StatisticsBackends, even when it holds no backends.
        return true;
    }

    @Override
    public void onCreate(Activity activity) {
        for (StatisticsBackend backend : backends) {
            // Each backend gets the same Activity, in the order the factory added them.
            backend.onCreate(activity);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (StatisticsBackend backend : backends) {
            backend.onNewIntent(intent);
        }
    }

    @Override
    public void onStart() {
        for (StatisticsBackend backend : backends) {
            backend.onStart();
        }
    }

    @Override
    public void onResume() {
        for (StatisticsBackend backend : backends) {
            backend.onResume();
        }
    }

    @Override
    public void onPause() {
        for (StatisticsBackend backend : backends) {
            backend.onPause();
        }
    }

    @Override
    public void onStop() {
        for (StatisticsBackend backend : backends) {
            backend.onStop();
        }
    }

    @Override
    public void trackPurchase(Activity activity, Product product, String sourceScreen, String currency) {
        for (StatisticsBackend backend : backends) {
            backend.trackPurchase(activity, product, sourceScreen, currency);
        }
    }

    @Override
    public void trackScreen(String screenName) {
        for (StatisticsBackend backend : backends) {
            backend.trackScreen(screenName);
        }
    }

    @Override
    public void trackPurchaseUnlock(String sourceScreen, String sku) {
        for (StatisticsBackend backend : backends) {
            backend.trackPurchaseUnlock(sourceScreen, sku);
        }
    }

    @Override
    public void trackPurchaseAds(String sourceScreen, String sku) {
        for (StatisticsBackend backend : backends) {
            backend.trackPurchaseAds(sourceScreen, sku);
        }
    }

    @Override
    public void trackAds(String loadingSource, String adId) {
        for (StatisticsBackend backend : backends) {
            backend.trackAds(loadingSource, adId);
        }
    }

    @Override
    public void clear() {
        for (StatisticsBackend backend : backends) {
            backend.clear();
        }
    }
}
