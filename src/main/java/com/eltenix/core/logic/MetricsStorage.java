/*
 * Holds an ordered list of UserMetrics, one per level, and the last entry receives every new
 * metric. setLevel rolls the open level forward. next starts a fresh storage that carries on at
 * the open level after this one has been handed off. toJSON writes each level's data with its
 * simple and aggregated metrics under their keys, together with the current and previous user ids
 * and any people values.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics of one user gathered for one upload, by level (the last level is the open one),
 * with the user's people values.
 */
public class MetricsStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId = "";
    private String prevUserId;
    private final ArrayList<UserMetrics> levels = new ArrayList<UserMetrics>();
    private final HashMap<String, String> people = new HashMap<String, String>();

    public MetricsStorage() {
        // Starting with a default level 1 means levels is never empty, which current() relies on.
        levels.add(new UserMetrics(1, false, null));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    /**
     * Closes the open level and opens the given one; an open level with nothing in it is replaced
     * instead, so no empty level is reported.
     */
    public void setLevel(int level, HashMap<String, Integer> resources, boolean resourcesStartLevel) {
        UserMetrics current = current();
        // Example: if level 3 is open with no metrics, setLevel(4) drops it and adds level 4. If
        // level 3 has metrics, it is closed and kept before level 4 is added. setLevel(3) on a
        // level 3 that has metrics changes nothing.
        if (current.getMetricsCount() == 0)
            levels.remove(current);
        else if (current.getLevelData().getLevel() != level)
            current.closeLevel();
        else
            return;
        levels.add(new UserMetrics(level, resourcesStartLevel, resources));
    }

    public boolean addMetric(Metric metric) {
        return current().addMetric(metric);
    }

    public int size() {
        // People values count toward the size, so a storage holding only people values is still
        // non-empty and gets queued for sending.
        int size = people.size();
        for (UserMetrics level : levels)
            size += level.getMetricsCount();
        return size;
    }

    public boolean hasMetric(String metricCode) {
        for (UserMetrics level : levels)
            if (level.containsMetric(metricCode))
                return true;
        return false;
    }

    /**
     * Moves the people values of the other storage into this one.
     */
    public void absorbPeopleData(MetricsStorage storage) {
        // Values under a key this storage already has are overwritten, and the other storage is
        // left with no people values.
        people.putAll(storage.people);
        storage.people.clear();
    }

    /**
     * A new empty storage of the same user that goes on with the open level.
     */
    MetricsStorage next() {
        MetricsStorage next = new MetricsStorage();
        // The default level 1 is replaced by the open level copied through copyLevelOnly, so the
        // new storage continues at that same level.
        next.levels.set(0, current().copyLevelOnly());
        next.userId = userId;
        // People values are not copied into the new storage.
        next.prevUserId = prevUserId;
        return next;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray levelsJson = new JSONArray();
            for (UserMetrics level : levels) {
                JSONObject levelJson = level.getLevelData().toJSON();
                JSONArray metrics = new JSONArray();
                for (Metric metric : level.getMetrics())
                    metrics.put(new JSONObject().put(metric.getMetricCode(), metric.toJSON()));
                for (Map.Entry<String, AggregatedMetric> metric : level.getAggregatedMetrics().entrySet())
                    metrics.put(new JSONObject().put(metric.getKey(), metric.getValue().toJSON()));
                levelsJson.put(levelJson.put("metrics", metrics));
            }
            json.put("cuid", userId);
            // A null previous id leaves pcuid out, since org.json removes a key that is put with
            // null.
            json.put("pcuid", prevUserId);
            json.put("levels", levelsJson);
            if (!people.isEmpty())
                json.put("pl", new JSONObject(people));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    private UserMetrics current() {
        // Safe to index because levels is only briefly empty inside setLevel, which adds a level
        // straight back.
        return levels.get(levels.size() - 1);
    }
}
