package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import org.json.JSONObject;

/**
 * An aggregated metric with code "ce". The event name is held on the object, but toJSON does not
 * write it; only the entries are sent.
 */
public class CustomEvent extends AggregatedMetric {

    private static final long serialVersionUID = 1L;

    private final String eventName;

    public CustomEvent(String eventName, JSONObject params) {
        super("ce", params);
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
