/*
 * Holds the configuration the analytics server returns: the worker address, batching limits,
 * session timings, config version and exclusion rules. An instance is built either from the
 * server's JSON reply or with defaults, and because it is Serializable a copy can be saved and
 * loaded back. isAllowed applies the exclusion rules to a metric, and isPeopleKey reads the "pl"
 * entry of the same map. The time getters convert seconds to milliseconds, except
 * getSessionTimeout, which returns the raw value.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server and Events configuration representation
 */
public class NetworkStorage implements Serializable {

    /**
     * Java serialization checks this against saved copies; a stored object with another value
     * fails to load as this class.
     */
    private static final long serialVersionUID = 5L;

    /**
     * Passed by NetworkHelper to IOUtils.loadStorage when the saved copy is read.
     */
    public static final String TAG = NetworkStorage.class.getSimpleName();

    /**
     * Empty until set; NetworkHelper treats an empty worker as having no server to send to.
     */
    private String worker = "";
    /**
     * Seconds; getTimeForRequest returns milliseconds.
     */
    private long timeForRequest = 120;
    private int countForRequest = 10;
    private int eventParamsCount = 10;
    private long sessionDelay = 10;
    private long sessionTimeout = 600;
    private long aliveTimeout = 300; // in sec
    private String configVersion;

    private boolean excludeAll;
    /**
     * Maps a metric code to the values excluded for it; an empty list excludes every metric with
     * that code. It also holds the "pl" key list read by isPeopleKey.
     */
    private HashMap<String, ArrayList<Object>> excludedParams;
    //UDID Version
    private boolean useCustomUDID;
    private long serverTime;

    public NetworkStorage() {
        excludedParams = new HashMap<String, ArrayList<Object>>();
    }

    @SuppressWarnings("unchecked")
    public NetworkStorage(JSONObject jso) {
        // With a null object every field keeps its default, and excludedParams stays null, so
        // isAllowed and isPeopleKey find no entry.
        if (jso != null) {
            // With a non-null object, keys missing from the reply give "" or 0 rather than the
            // field defaults; only sessionTimeout and aliveTimeout fall back explicitly, to 600
            // and 300.
            worker = jso.optString("worker");
            countForRequest = jso.optInt("countForRequest");
            timeForRequest = jso.optLong("timeForRequest");
            eventParamsCount = jso.optInt("eventParamsCount");
            sessionDelay = jso.optLong("sessionDelay");
            serverTime = jso.optLong("serverTime");

            // The exclude value may be the string "all", which blocks every metric, or an object
            // mapping codes to value arrays; "all" and any other type both leave excludedParams
            // null.
            Object excl = jso.opt("exclude");
            if (excl != null) {
                if (excl instanceof String && excl.equals("all")) {
                    excludeAll = true;
                } else if (excl instanceof JSONObject) {
                    excludedParams = new HashMap<String, ArrayList<Object>>();
                    Iterator<String> iterator = ((JSONObject) excl).keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONArray array = ((JSONObject) excl).optJSONArray(key);
                        ArrayList<Object> exclude = new ArrayList<Object>();
                        for (int i = 0; i < array.length(); i++) {
                            // opt keeps each element's JSON type, so numbers stay boxed numbers,
                            // which the tutorial check in isAllowed casts to Integer.
                            exclude.add(array.opt(i));
                        }
                        excludedParams.put(key, exclude);
                    }
                }
            } else {
                excludedParams = new HashMap<String, ArrayList<Object>>();
            }

            configVersion = jso.optString("configVersion");
            useCustomUDID = jso.optBoolean("useCustomUDID");

            sessionTimeout = jso.optLong("sessionTimeout", 600);
            aliveTimeout = jso.optLong("aliveTimeout", 300);
        }
    }

    //----------------------------------------------------------getters----------------------------------------------------------

    /**
     * Returns false if metric is excluded
     */
    @SuppressWarnings("all")
    boolean isAllowed(Metric metric) {
        // Checks run in order: the global switch, a missing map, a missing code entry, an empty
        // list, then a type-specific value match. Example: with exclude {code: ["a"]}, a
        // CustomEvent of that code named "a" is blocked, while one named "b" passes.
        if (excludeAll)
            return false;
        if (excludedParams == null)
            return true;

        String code = metric.getMetricCode();

        ArrayList<Object> map = excludedParams.get(code);
        if (map == null)
            return true;

        if (map.size() == 0)
            return false;

        // Any exception during matching, such as a tutorial value that is not an Integer or a null
        // list element, makes the metric allowed.
        try {
            if (metric instanceof CustomEvent) {
                String eventName = ((CustomEvent) metric).getEventName();
                for (Object s : map)
                    if (s.equals(eventName))
                        return false;
            } else if (metric instanceof TutorialMetric) {
                int step = ((TutorialMetric) metric).getStep();
                for (Object s : map)
                    if ((Integer) s == step)
                        return false;
            } else if (metric instanceof InGamePurchaseMetric) {
                String purchaseId = ((InGamePurchaseMetric) metric).getPurchaseId();
                for (Object s : map)
                    if (s.equals(purchaseId))
                        return false;
            } else if (metric instanceof SocialConnectMetric) {
                SocialConnectMetric socialMetric = (SocialConnectMetric) metric;
                String networkName = socialMetric.getNetworkName();
                // A social metric with no network name is allowed.
                if (networkName != null) {
                    for (Object s : map)
                        if (s.equals(networkName))
                            return false;
                }
            } else if (metric instanceof SocialPostMetric) {
                SocialPostMetric socialMetric = (SocialPostMetric) metric;
                String networkName = socialMetric.getNetworkName();
                if (networkName != null) {
                    for (Object s : map)
                        if (s.equals(networkName))
                            return false;
                }
            }
        } catch (Exception e) {
            return true;
        }

        return true;
    }

    long getTimeForRequest() {
        // Example: the default of 120 seconds returns 120000.
        return timeForRequest * 1000;
    }

    public int getCountForRequest() {
        return countForRequest;
    }

    public int getEventParamsCount() {
        return eventParamsCount;
    }

    String getWorker() {
        return worker;
    }

    String getConfigVersion() {
        return configVersion;
    }

    //----------------------------------------------------------setters----------------------------------------------------------

    void clearExcludes() {
        // Leaves excludeAll untouched, so an "all" exclusion still applies.
        if (excludedParams != null)
            excludedParams.clear();
    }

    void setWorker(String worker) {
        this.worker = worker;
    }

    void setTimeForRequest(int timeForRequest) {
        this.timeForRequest = timeForRequest;
    }

    void setCountForRequest(int countForRequest) {
        this.countForRequest = countForRequest;
    }

    void setEventParamsCount(int eventParamsCount) {
        this.eventParamsCount = eventParamsCount;
    }

    //----------------------------------------------------------utils----------------------------------------------------------

    @Override
    public String toString() {
        return "\nNetworkStorage:\nWorker: " + worker;
    }

    void resetConfigVersion() {
        // A null version stays null; any other value becomes empty, and NetworkHelper sends that
        // value in its next config request.
        if (configVersion != null)
            configVersion = "";
    }

    boolean isUseCustomUDID() {
        return useCustomUDID;
    }

    void setUseCustomUDID(boolean useCUID) {
        useCustomUDID = useCUID;
    }

    long getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isPeopleKey(String key) {
        // Checks the "pl" entry of the exclusion map by string equality; no map or no entry gives
        // false.
        if (excludedParams == null)
            return false;
        ArrayList<Object> keys = excludedParams.get("pl");
        return keys != null && keys.contains(key);
    }

    public long getAliveTimeout() {
        // Converts seconds to milliseconds; the default of 300 gives 300000.
        return aliveTimeout * 1000;
    }
}
