/*
 * Groups one level's data with the metrics recorded during it. Simple metrics sit in a list, while
 * aggregated metrics are merged by code into one AggregatedMetric per code. getMetricsCount adds
 * up the entries in both, plus one for a timestamped level. clone makes a shallow duplicate, and
 * copyLevelOnly makes a fresh record for the same level with no metrics.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serializable level data with the simple and aggregated metrics of a user
 */
public class UserMetrics implements Serializable {

    private static final long serialVersionUID = 5L;

    private LevelData levelData;
    private ArrayList<Metric> metrics;
    private HashMap<String, AggregatedMetric> aggregatedMetrics;

    /**
     * Leaves every field null; clone and copyLevelOnly fill the fields right after calling it.
     */
    public UserMetrics() {
    }

    public UserMetrics(int level, boolean resourcesStartLevel, HashMap<String, Integer> resources) {
        levelData = new LevelData(level, resourcesStartLevel);
        levelData.setResources(resources);
        metrics = new ArrayList<Metric>();
        aggregatedMetrics = new HashMap<String, AggregatedMetric>();
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public ArrayList<Metric> getMetrics() {
        return metrics;
    }

    public HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    /**
     * Compares codes ignoring case across both collections, whereas removeMetricsByCode matches
     * them exactly.
     */
    public boolean containsMetric(String metricCode) {
        for (Metric m : metrics)
            if (m.getMetricCode().equalsIgnoreCase(metricCode))
                return true;
        for (String key : aggregatedMetrics.keySet())
            if (key.equalsIgnoreCase(metricCode))
                return true;
        return false;
    }

    public boolean addMetric(Metric metric) {
        boolean result = false;
        // An aggregated metric with a new code is stored as is; later ones with that code are
        // merged into it by addEntry, whose result is returned.
        if (metric instanceof AggregatedMetric) {
            String code = metric.getMetricCode();
            AggregatedMetric aggregatedMetric = (AggregatedMetric) metric;
            if (aggregatedMetrics.containsKey(code)) {
                result = aggregatedMetrics.get(code).addEntry(aggregatedMetric);
            } else {
                aggregatedMetrics.put(code, aggregatedMetric);
                result = true;
            }
        } else {
            // The simple list is created on demand here.
            if (metrics == null) {
                metrics = new ArrayList<Metric>();
            }
            String code = metric.getMetricCode();
            // only the latest metric of these codes is kept
            if (code.equals("pt") || code.equals("ui") || code.equals("di") || code.equals("ai")) {
                if (metrics.size() > 0) {
                    removeMetricsByCode(code);
                }
            }
            result = metrics.add(metric);
        }
        return result;
    }

    private void removeMetricsByCode(String code) {
        Iterator<Metric> iterator = metrics.iterator();
        while (iterator.hasNext()) {
            Metric metric = iterator.next();
            if (metric.getMetricCode().equals(code)) {
                iterator.remove();
            }
        }
    }

    public int getMetricsCount() {
        // Example: 3 simple metrics, aggregated sizes of 2 and 4, and a level timestamp above 0
        // give 3 + 6 + 1 = 10.
        int result = metrics.size();
        for (AggregatedMetric metric : aggregatedMetrics.values()) {
            result += metric.size();
        }
        if (levelData.getTimestamp() > 0)
            result++;
        return result;
    }

    public void addPurchase(String purchaseCurrency, int purchasePrice) {
        levelData.addPurchase(purchaseCurrency, purchasePrice);
    }

    public void removePurchase(String purchaseCurrency, int purchasePrice) {
        levelData.removePurchase(purchaseCurrency, purchasePrice);
    }

    public void updatePurchase(String purchaseCurrency, int purchasePrice) {
        levelData.updatePurchase(purchaseCurrency, purchasePrice);
    }

    @Override
    public String toString() {
        return "UserMetrics{" +
                "levelData=" + levelData +
                ", simpleMetrics=" + metrics +
                ", aggregatedMetrics=" + aggregatedMetrics +
                '}';
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy: the level data object and each metric are shared and only the list and map
        // are new, so adding to the copy leaves the original's collections unchanged.
        UserMetrics copy = new UserMetrics();
        copy.levelData = this.levelData;
        copy.metrics = new ArrayList<Metric>();
        copy.metrics.addAll(this.metrics);
        copy.aggregatedMetrics = new HashMap<String, AggregatedMetric>();
        copy.aggregatedMetrics.putAll(this.aggregatedMetrics);
        return copy;
    }

    //----------------------------------------------------------utils----------------------------------------------------------

    public UserMetrics copyLevelOnly() {
        UserMetrics copy = new UserMetrics();
        // Level data is copied through its copy method, and the metric collections start empty.
        copy.levelData = this.levelData.copy();
        copy.metrics = new ArrayList<Metric>();
        copy.aggregatedMetrics = new HashMap<String, AggregatedMetric>();
        return copy;
    }

    public void closeLevel() {
        // Does nothing when no level data is set.
        if (levelData != null)
            levelData.close();
    }

}
