/*
 * Keeps a list of entry texts, each being the params plus that entry's own "t" time. addEntry
 * appends another metric's entries, and toJSON sends them all as one "entries" array, leaving out
 * the outer metric's own time.
 */
package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A metric whose entries of one code are merged into a single metric before sending.
 */
public class AggregatedMetric extends Metric {

    private static final long serialVersionUID = 1L;

    private final ArrayList<String> entries = new ArrayList<String>();

    public AggregatedMetric(String metricCode, JSONObject entry) {
        // The outer metric holds no params; a throwaway Metric stamps this entry with its own
        // time.
        super(metricCode, null);
        entries.add(new Metric(metricCode, entry).toJSON().toString());
    }

    public boolean addEntry(AggregatedMetric metric) {
        // The other metric's entries are copied, not moved, and duplicates are kept.
        return entries.addAll(metric.entries);
    }

    public int size() {
        return entries.size();
    }

    @Override
    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        try {
            for (String entry : entries)
                array.put(new JSONObject(entry));
            return new JSONObject().put("entries", array);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
