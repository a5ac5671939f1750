/*
 * The params are turned into text at construction, so later changes to the caller's JSONObject are
 * not seen. toJSON parses that text into a fresh object on each call and adds the creation time.
 */
package com.eltenix.core.data.metrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One event for the server: a code, the time it happened and its parameters, kept as JSON text so
 * the metric stays serializable.
 */
public class Metric implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String metricCode;
    private final long timestamp;
    private final String params;

    public Metric(String metricCode, JSONObject params) {
        this.metricCode = metricCode;
        // The time is taken when the metric is created, not when it is sent, so a queued metric
        // keeps the moment it happened.
        this.timestamp = System.currentTimeMillis();
        this.params = params != null ? params.toString() : null;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = params != null ? new JSONObject(params) : new JSONObject();
            // A params key named "t" is overwritten by the timestamp.
            json.put("t", timestamp);
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
