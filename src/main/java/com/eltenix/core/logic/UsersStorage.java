/*
 * Maps each user id to its UserData and its MetricsStorage and records which id is active. Most
 * accessors work on the active user, so activeUserId must name a user that has both entries, which
 * restoreActiveUser and validateActiveUser keep true. The tracking choice with its pending-change
 * flag, the device ids and the data used for session timing are serialized with it. The network
 * storage is not, and must be reattached after loading.
 */
package com.eltenix.core.logic;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The users of this install by custom user id, each with its data and the metrics being gathered,
 * the active user, the device ids and the tracking choice.
 */
public class UsersStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, UserData> users = new HashMap<String, UserData>();
    private final HashMap<String, MetricsStorage> metrics = new HashMap<String, MetricsStorage>();
    private String activeUserId;
    private String deviceId;
    private String prevDeviceId;
    private boolean trackingAvailable = true;
    private boolean trackingChanged;
    /**
     * Null after deserialization until attachNetworkStorage runs; startSession then falls back to
     * a 600-second timeout.
     */
    private transient NetworkStorage networkStorage;

    public void attachNetworkStorage(Context context, NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public String getUserId() {
        return activeUserId;
    }

    public int getUsersCount() {
        return users.size();
    }

    public void addUser(String userId) {
        // Creates fresh data and metrics for the id, replacing any that exist, and makes that user
        // active.
        putUserData(userId, new UserData());
        users.get(userId).setUserId(userId);
        putMetricsStorage(userId, new MetricsStorage());
        metrics.get(userId).setUserId(userId);
        activeUserId = userId;
    }

    /**
     * Keeps the saved active user; one that is unknown (or none, after a migration) gives way to
     * a stored user.
     */
    public void restoreActiveUser() {
        if (activeUserId == null || !users.containsKey(activeUserId))
            activeUserId = users.keySet().iterator().next();
    }

    /**
     * Gives the active user the data or metrics storage it lacks.
     */
    public void validateActiveUser() {
        // A null active id gets its entries under the null key, which HashMap allows.
        if (!users.containsKey(activeUserId)) {
            putUserData(activeUserId, new UserData());
            users.get(activeUserId).setUserId(activeUserId);
        }
        if (!metrics.containsKey(activeUserId)) {
            putMetricsStorage(activeUserId, new MetricsStorage());
            metrics.get(activeUserId).setUserId(activeUserId);
        }
    }

    public void initActiveUser() {
        UserData user = getActiveUserData();
        // The install date and device id are set only when missing, so later calls keep the first
        // values.
        if (user.getInstallDate() == 0)
            user.setInstallDate(System.currentTimeMillis());
        if (deviceId == null)
            deviceId = UUID.randomUUID().toString();
    }

    public void setTrackingChanged(boolean changed) {
        trackingChanged = changed;
    }

    boolean isTrackingChanged() {
        return trackingChanged;
    }

    /**
     * A value other than the current one is kept and marked as a change.
     */
    public void setTrackingAvailability(boolean available) {
        // Example: setting true when tracking is already true leaves trackingChanged as it was;
        // setting false marks a change.
        if (trackingAvailable != available) {
            trackingAvailable = available;
            trackingChanged = true;
        }
    }

    public boolean isTrackingAvailable() {
        return trackingAvailable;
    }

    public void putUserData(String userId, UserData userData) {
        users.put(userId, userData);
    }

    public void putMetricsStorage(String userId, MetricsStorage storage) {
        metrics.put(userId, storage);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrevDeviceId() {
        return prevDeviceId;
    }

    public void setPrevDeviceId(String prevDeviceId) {
        this.prevDeviceId = prevDeviceId;
    }

    public void prependStorages(ArrayList<MetricsStorage> storages) {
        getActiveUserData().prependStorages(storages);
    }

    UserData getActiveUserData() {
        return users.get(activeUserId);
    }

    MetricsStorage getActiveMetricsStorage() {
        return metrics.get(activeUserId);
    }

    /**
     * Returns the active user's storage and puts an empty one that goes on with the same level in
     * its place.
     */
    MetricsStorage takeMetricsStorage() {
        MetricsStorage storage = getActiveMetricsStorage();
        // The replacement from next() keeps both user ids and the open level, so new metrics go on
        // at the same level.
        putMetricsStorage(activeUserId, storage.next());
        return storage;
    }

    /**
     * A start after the session timeout since the last stop opens a new session, whose id is its
     * start time.
     */
    void startSession() {
        UserData user = getActiveUserData();
        long now = System.currentTimeMillis();
        // The timeout in seconds is converted to milliseconds: 600 s gives 600000 ms.
        long timeout = (networkStorage != null ? networkStorage.getSessionTimeout() : 600) * 1000;
        // A session id of 0 means no session yet. Example: with the default timeout, a start
        // 300000 ms after the last stop keeps the session, while a start 700000 ms after it opens
        // a new one whose id is the current time.
        if (user.getSessionId() == 0 || now - user.getLastBackgroundTime() > timeout)
            user.setSessionId(now);
        // The foreground time is updated on every start, whether or not a new session began.
        user.setLastForegroundTime(now);
    }

    void endSession() {
        getActiveUserData().setLastBackgroundTime(System.currentTimeMillis());
    }
}
