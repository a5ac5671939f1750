/*
 * Collects targets under the instance lock and disposes them outside it; a target registered twice
 * is listed twice, and dispose ignores repeats.
 */
package com.obrera.library.services.bitmaploader.target;

import java.util.ArrayList;
import java.util.List;

/**
 * Targets tied to one screen or list: unregister and destroy dispose them, so late results are
 * dropped and their bitmaps released.
 */
public class BitmapTargetManager {

    private final List<BitmapTarget> targets = new ArrayList<>();

    public synchronized <T extends BitmapTarget> T register(T target) {
        targets.add(target);
        return target;
    }

    public void unregister(BitmapTarget target) {
        if (target != null) {
            synchronized (this) {
                targets.remove(target);
            }
            target.dispose();
        }
    }

    public void destroy() {
        final List<BitmapTarget> list;
        synchronized (this) {
            // Copied and cleared under the lock, so the manager can be reused and the disposals
            // don't hold the lock.
            list = new ArrayList<>(targets);
            targets.clear();
        }
        for (BitmapTarget target : list) {
            target.dispose();
        }
    }
}
