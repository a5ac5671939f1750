/*
 * Keeps metrics in a list persisted under "MetricsSender" and later hands them to the SDK client.
 * saveMetric appends to the stored list; resendSavedMetrics replays the list into the client and
 * stores it back empty.
 */
package com.eltenix.push.tasks;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class SavedMetrics {
    public static void resendSavedMetrics(Context context) {
        SDKClient client = SDKClient.getInstance();
        // Nothing is replayed until the client has users storages, so saved metrics stay on disk
        // until then.
        if (client.getUsersStorages() != null) {
            ArrayList<Metric> savedMetrics = (ArrayList<Metric>)IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);
            if (savedMetrics.size() > 0) {
                for(Metric metric : savedMetrics) {
                    client.addMetric(metric);
                }
                savedMetrics.clear();

                IOUtils.saveStorage(context, savedMetrics, "MetricsSender", false);
            }
        }
    }

    public static void saveMetric(Context context, Metric metric) {
        ArrayList<Metric> savedMetrics = (ArrayList<Metric>)IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);

        // At most one "pt" metric is kept, because saving one drops every earlier one. For
        // example, [pt, x, pt] plus a new pt becomes [x, pt].
        if (metric.getMetricCode().equals("pt")) {
            ArrayList<Metric> toDelete = new ArrayList<Metric>();
            for(Metric savedMetric : savedMetrics) {
                if (savedMetric.getMetricCode().equals("pt")) {
                    toDelete.add(savedMetric);
                }
            }
            savedMetrics.removeAll(toDelete);
        }

        savedMetrics.add(metric);

        IOUtils.saveStorage(context, savedMetrics, "MetricsSender", false);
    }
}
