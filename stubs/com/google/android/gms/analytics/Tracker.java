// Stands in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics-impl), which no
// registry serves; an analytics service is not rebuilt: calls are accepted and nothing is sent. Here: a tracker, with its fields
// ("&tid" the property, "&cid" a random client id, "&cd" the screen name).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
        // Each tracker gets a new random id here, while the library keeps one client id per
        // installation.
        fields.put("&cid", UUID.randomUUID().toString());
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
    }
}
