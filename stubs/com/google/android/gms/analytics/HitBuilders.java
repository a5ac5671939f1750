// Stands in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics-impl), which no
// registry serves; an analytics service is not rebuilt: calls are accepted and nothing is sent. Here: the hit builders.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            // The library's builder keeps every added product under its own indexed keys, but here
            // a second product overwrites the first under the single key "&pr".
            hit.put("&pr", String.valueOf(product));
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.put("&pa", String.valueOf(action));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
