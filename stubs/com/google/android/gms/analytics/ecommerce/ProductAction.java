// Stands in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics-impl), which no
// registry serves; an analytics service is not rebuilt: calls are accepted and nothing is sent. Here: an ecommerce action.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    private final String action;
    private String transactionId;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public String toString() {
        return action + ":" + transactionId;
    }
}
