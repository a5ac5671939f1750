/*
 * Holds tasks submitted before the SDK client is initialized and replays them in submission order;
 * tasks that arrive later run at once on the caller's thread.
 */
package com.eltenix.core.logic.lifecycle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class DeferredTasks {

    private ArrayList<Runnable> deferredTasks = new ArrayList<>();

    public void runDeferred() {
        CoreLog.d("ElteNix", "Run deferred events");
        Iterator<Runnable> iterator = deferredTasks.iterator();
        while (iterator.hasNext()) {
            iterator.next().run();
            // Each task is removed only after it has run, so a task that throws stays queued along
            // with every task after it.
            iterator.remove();
        }
    }

    public void runOrDefer(Runnable task) {
        if (task == null) return;
        if (SDKClient.getInstance().isInitialized())
            task.run();
        else
            deferredTasks.add(task);
    }
}
