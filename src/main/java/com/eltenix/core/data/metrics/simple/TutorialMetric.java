package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONObject;

/**
 * A simple metric with code "tr". The step is held on the object, but toJSON writes only the
 * params and time.
 */
public class TutorialMetric extends Metric {

    private static final long serialVersionUID = 1L;

    private final int step;

    public TutorialMetric(int step, JSONObject params) {
        super("tr", params);
        this.step = step;
    }

    public int getStep() {
        return step;
    }
}
