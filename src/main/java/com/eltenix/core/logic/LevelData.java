/*
 * Purchases are kept as a running sum per currency: addPurchase and removePurchase adjust it,
 * while updatePurchase overwrites it. Resources are copied when set. toJSON is visible only inside
 * the package and writes the level, the flag and both maps, adding the end time only once close
 * has set it.
 */
package com.eltenix.core.logic;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A user level with its resources and purchase sums by currency; closing it stamps the time the
 * level ended, which is sent as one metric.
 */
public class LevelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int level;
    private final boolean resourcesStartLevel;
    /**
     * Stays zero until close, and toJSON leaves out "t" while it is zero.
     */
    private long timestamp;
    private HashMap<String, Integer> resources = new HashMap<String, Integer>();
    private HashMap<String, Integer> purchases = new HashMap<String, Integer>();

    public LevelData(int level, boolean resourcesStartLevel) {
        this.level = level;
        this.resourcesStartLevel = resourcesStartLevel;
    }

    public void setResources(HashMap<String, Integer> resources) {
        // Copied so that later changes to the caller's map do not reach the level; null becomes an
        // empty map.
        this.resources = resources != null ? new HashMap<String, Integer>(resources) : new HashMap<String, Integer>();
    }

    public int getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void addPurchase(String currency, int price) {
        // Example: with 5 stored for a currency, addPurchase with 3 stores 8. An unseen currency
        // starts from 0.
        updatePurchase(currency, price + (purchases.containsKey(currency) ? purchases.get(currency) : 0));
    }

    public void removePurchase(String currency, int price) {
        // Adds the negated price, so a sum can go below zero: removing 3 from an unseen currency
        // stores -3.
        addPurchase(currency, -price);
    }

    public void updatePurchase(String currency, int price) {
        purchases.put(currency, price);
    }

    public LevelData copy() {
        // Both maps are new in the copy, so changing the copy's resources or purchases leaves this
        // level unchanged.
        LevelData copy = new LevelData(level, resourcesStartLevel);
        copy.timestamp = timestamp;
        copy.setResources(resources);
        copy.purchases = new HashMap<String, Integer>(purchases);
        return copy;
    }

    public void close() {
        // Calling close again moves the end time to the current moment.
        timestamp = System.currentTimeMillis();
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("level", level);
        json.put("resourcesStartLevel", resourcesStartLevel);
        if (timestamp > 0)
            json.put("t", timestamp);
        json.put("resources", new JSONObject(resources));
        json.put("purchases", new JSONObject(purchases));
        return json;
    }
}
