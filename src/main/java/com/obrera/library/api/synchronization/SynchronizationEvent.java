/*
 * Carries the start or end of a full synchronization run on the bus.
 */
package com.obrera.library.api.synchronization;

/**
 * Posted when a full synchronization starts and when it ends.
 */
public class SynchronizationEvent {
    /**
     * True when the run starts, false when it ends.
     */
    public final boolean inProgress;

    public SynchronizationEvent(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
