/*
 * Turns activity lifecycle callbacks into SDK sessions. A session starts when the tracker is
 * built, and again when an activity starts after the previous session ended. A session ends once
 * every tracked activity has stopped. Activities are keyed by hashCode with a started flag, and
 * destroyed ones are dropped from the map.
 */
package com.eltenix.core.logic.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class SessionTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Becomes true only in endSession, so onActivityStarted opens at most one new session per
     * foreground period.
     */
    private boolean firstStart = true;
    private HashMap<Integer, Boolean> activityStates = new HashMap<>();

    public SessionTracker() {
        startSession();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStates.put(activity.hashCode(), true);
        if (firstStart) startSession();
        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        firstStart = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityStates.put(activity.hashCode(), false);
        if (allActivitiesStopped()) endSession();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStates.remove(activity.hashCode());
    }

    private void startSession() {
        SDKClient.getInstance().startSession();
        firstStart = false;
    }

    private void endSession() {
        SDKClient.getInstance().endSession();
        firstStart = true;
    }

    /**
     * Returns false as soon as any tracked activity is still flagged as started, so one activity
     * stopping while another is started does not end the session.
     */
    private boolean allActivitiesStopped() {
        for (Boolean isActive : activityStates.values()) {
            if (isActive)
                return false;
        }

        return true;
    }
}
