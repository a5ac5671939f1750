/*
 * Lazily created singleton that turns a push event into a metric carrying the message's numeric
 * id. The metric goes to the running SDK client, or to SavedMetrics when the client is not
 * initialized.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.tasks.SavedMetrics;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    private static PushManager instance;

    /**
     * synchronized, so two threads calling it for the first time cannot create two instances.
     */
    public static synchronized PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    /**
     * Counts a push as received ("pr", no intent: a hidden message) or opened ("po", the intent
     * that opened the app); the metric waits on disk while the SDK is not running.
     */
    public void handleMessage(Context context, PushMessage message, Intent intent) {
        Metric metric;
        try {
            // Example: a payload id of "42" gives the metric "po" with data {"id":42} when an
            // intent is passed.
            metric = new Metric(intent == null ? "pr" : "po", new JSONObject().put("id", message.getSystemId()));
        } catch (JSONException e) {
            // With a literal key, put does not throw, so the checked exception is only rethrown
            // unchecked to satisfy the compiler.
            throw new RuntimeException(e);
        }
        if (SDKClient.getInstance().isInitialized())
            SDKClient.getInstance().addMetric(metric);
        else
            SavedMetrics.saveMetric(context, metric);
    }
}
