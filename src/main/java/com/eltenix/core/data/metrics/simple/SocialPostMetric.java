package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONObject;

/**
 * A simple metric with code "sp". The network name is held on the object, but toJSON does not
 * write it; only the params and time are sent.
 */
public class SocialPostMetric extends Metric {

    private static final long serialVersionUID = 1L;

    private final String networkName;

    public SocialPostMetric(String networkName, JSONObject params) {
        super("sp", params);
        this.networkName = networkName;
    }

    public String getNetworkName() {
        return networkName;
    }
}
