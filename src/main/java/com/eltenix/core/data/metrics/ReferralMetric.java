/*
 * A metric with code "rf" whose parameters are the referral JSON as given.
 */
package com.eltenix.core.data.metrics;

import org.json.JSONObject;

/**
 * The install referrer of a user.
 */
public class ReferralMetric extends Metric {

    private static final long serialVersionUID = 1L;

    public ReferralMetric(JSONObject referral) {
        super("rf", referral);
    }
}
