/*
 * Wraps an insertion-ordered map from key to entry text. addMetric merges another instance so that
 * a repeated key takes the later value, and copy gives a separate map over the same strings.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Progression entries of a user keyed by location; a later entry for a key replaces the earlier one.
 */
public class ProgressionMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();

    public boolean addMetric(ProgressionMetrics metrics) {
        entries.putAll(metrics.entries);
        // Always returns true, even when the merge added no new key.
        return true;
    }

    public int size() {
        return entries.size();
    }

    public void clearMetrics() {
        entries.clear();
    }

    public ProgressionMetrics copy() {
        ProgressionMetrics copy = new ProgressionMetrics();
        copy.entries.putAll(entries);
        return copy;
    }

    public ArrayList<String> getKeys() {
        // Returns a snapshot list in insertion order; a key whose value was replaced keeps its
        // first position.
        return new ArrayList<String>(entries.keySet());
    }
}
