// Stands in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics-impl), which no
// registry serves; an analytics service is not rebuilt: calls are accepted and nothing is sent. Here: the entry point.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * The period is ignored here, while the library sets how often queued hits are dispatched.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
