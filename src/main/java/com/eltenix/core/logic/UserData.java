/*
 * Keeps the persistent per-user state: level, install date, user and device IDs, session timings,
 * a queue of unsent metric storages, seen transaction IDs, completed tutorial steps, people data
 * and progression metrics. Java deserialization does not run this constructor, so a field missing
 * from a saved copy comes back null. For that reason getPeople, hasTutorialStep and the
 * progression methods create missing objects on demand. The storages queue is filled by addStorage
 * and prependStorages and emptied all at once by takeStorages.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionMetrics;
import com.eltenix.core.logic.people.PeopleData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * User level, custom user id, transactions, tutorial steps, people and progression data
 */
public class UserData implements Serializable {

    private static final long serialVersionUID = 2L;

    public static final String TAG = UserData.class.getSimpleName();

    private int level;
    private long installDate;
    private String userId;
    private String prevUserId;
    private String deviceId;
    private String prevDeviceId;
    private String advertiserId;
    private ReferralMetric referralMetric;
    private boolean isDirty = false;

    private long lastUserChangeTime;
    private long sessionId;
    private long lastBackgroundTime;
    private long lastForegroundTime;

    private boolean collectResources;

    //old storages
    private ArrayList<MetricsStorage> storages;
    //transactions
    private ArrayList<String> transactionIds;
    //tutorials
    private ArrayList<Integer> tutorialSteps;
    //peoples
    private PeopleData people;
    //progression
    private ProgressionMetrics progression;

    public UserData() {
        level = 1;
        userId = "";
        storages = new ArrayList<MetricsStorage>();
        transactionIds = new ArrayList<String>();
        tutorialSteps = new ArrayList<Integer>();
        people = new PeopleData();
        progression = new ProgressionMetrics();
    }

    /**
     * Storages holding an "al" metric are dropped, and the rest keep their order and go before the
     * existing entries. Example: [A, B with "al", C] onto [D] gives [A, C, D]. Unlike addStorage,
     * this adds no cap.
     */
    void prependStorages(ArrayList<MetricsStorage> storages) {
        ArrayList<MetricsStorage> tmp = new ArrayList<MetricsStorage>();
        for (MetricsStorage s : storages)
            if (!s.hasMetric("al"))
                tmp.add(s);
        this.storages.addAll(0, tmp);
    }

    /**
     * Once the list holds 100 or more, the entry at index 0 is removed before appending, so the
     * size does not grow through this method.
     */
    synchronized void addStorage(MetricsStorage storage) {
        if (storages.size() >= 100)
            removeOldestStorage();
        storages.add(storage);
    }

    void addTutorialStep(int step) {
        tutorialSteps.add(step);
    }

    private void removeOldestStorage() {
        if (storages.size() == 0)
            return;
        storages.remove(0);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns 1 or 0 rather than a boolean.
     */
    int isPeopleSet() {
        return people != null && people.isSet() ? 1 : 0;
    }

    long getInstallDate() {
        return installDate;
    }

    /**
     * Returns true when the ID was already recorded, and false when it is new and has just been
     * added; duplicates are never stored twice.
     */
    boolean addTransactionIfNew(String transaction) {
        if (transactionIds.contains(transaction)) {
            return true;
        } else {
            transactionIds.add(transaction);
            return false;
        }
    }

    /**
     * A null list, possible in a saved copy, is replaced by an empty one, and the step is reported
     * absent.
     */
    boolean hasTutorialStep(int step) {
        if (tutorialSteps != null) {
            for (Integer s : tutorialSteps)
                if (s.intValue() == step)
                    return true;
        } else {
            tutorialSteps = new ArrayList<Integer>();
        }
        return false;
    }


    //----------------------------------------------------------getters------------------------------------------------------------------------------------------------

    public String getUserId() {
        return userId;
    }

    String getPrevUserId() {
        return prevUserId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPrevDeviceId() {
        return prevDeviceId;
    }

    ReferralMetric getReferralMetric() {
        return referralMetric;
    }

    public PeopleData getPeople() {
        if (people == null)
            people = new PeopleData();
        return people;
    }

    //----------------------------------------------------------take/load------------------------------------------------------------------------------------------------

    ArrayList<MetricsStorage> takeStorages() {
        // Hands the current list to the caller and starts an empty one, so the caller owns the
        // returned storages and later adds go to the new list.
        ArrayList<MetricsStorage> s = storages;
        storages = new ArrayList<MetricsStorage>();
        return s;
    }

    //----------------------------------------------------------setters------------------------------------------------------------------------------------------------

    public void setLevel(int level) {
        this.level = level;
    }

    void setUserId(String userId) {
        // prevUserId is not updated here; it is set separately through setPrevUserId.
        this.userId = userId;
        lastUserChangeTime = 0;
    }

    void setPrevUserId(String prevId) {
        prevUserId = prevId;
    }

    void setInstallDate(long installDate) {
        this.installDate = installDate;
    }

    void setReferralMetric(ReferralMetric refferalMetric) {
        this.referralMetric = refferalMetric;
    }

    //----------------------------------------------------------other methods------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "Level: " + level + " UserId: " + userId;
    }

    //----------------------------------------------------------progression------------------------------------------------------------------------------------------------

    boolean addProgression(ProgressionMetrics m) {
        ensureProgression();
        return progression.addMetric(m);
    }

    int getProgressionSize() {
        ensureProgression();
        return progression.size();
    }

    void clearProgression() {
        ensureProgression();
        progression.clearMetrics();
    }

    /**
     * Callers get the result of copy(), not the held instance; addProgression and clearProgression
     * act on the held one.
     */
    ProgressionMetrics getProgression() {
        ensureProgression();
        return progression.copy();
    }

    ArrayList<String> getProgressionKeys() {
        ensureProgression();
        return progression.getKeys();
    }

    /**
     * Guards each progression method against a null field from a saved copy.
     */
    private void ensureProgression() {
        if (progression == null)
            progression = new ProgressionMetrics();
    }

    void setSessionId(long id) {
        this.sessionId = id;
    }

    public long getSessionId() {
        return sessionId;
    }

    long getLastBackgroundTime() {
        return lastBackgroundTime;
    }

    void setLastBackgroundTime(long time) {
        lastBackgroundTime = time;
    }

    long getLastForegroundTime() {
        return lastForegroundTime;
    }

    void setLastForegroundTime(long time) {
        lastForegroundTime = time;
    }

    boolean isCollectResources() {
        return collectResources;
    }

    void setCollectResources(boolean collectResources) {
        this.collectResources = collectResources;
    }
}
