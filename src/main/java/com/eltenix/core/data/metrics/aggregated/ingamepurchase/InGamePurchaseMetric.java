package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import org.json.JSONObject;

/**
 * An aggregated metric with code "ip". The purchase id is held on the object, but toJSON does not
 * write it; only the entries are sent.
 */
public class InGamePurchaseMetric extends AggregatedMetric {

    private static final long serialVersionUID = 1L;

    private final String purchaseId;

    public InGamePurchaseMetric(String purchaseId, JSONObject params) {
        super("ip", params);
        this.purchaseId = purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
