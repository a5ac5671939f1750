/*
 * Serializes synchronization onto one daemon thread. A full run clears the shared changed set,
 * sets the in-progress flag and announces it, runs the task, and then clears the flag and
 * announces the end. After that it posts folder and project change events only for the types whose
 * rows changed. A per-model run skips the flag, the events and the set handling.
 */
package com.obrera.library.api.synchronization;

import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Runs SynchronizationTask on one background thread, one run at a time; full runs are announced
 * with SynchronizationEvent, and the folder and project change events follow a full run that
 * changed rows.
 */
@Singleton
public class Synchronization {
    private final Bus bus;
    private final Lazy<SynchronizationTask> task;
    /**
     * A single thread makes a second call wait until the running one ends. Daemon, so it never
     * keeps the process alive.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "synchronization");
        thread.setDaemon(true);
        return thread;
    }));
    /**
     * volatile because it is written on the synchronization thread and read from others.
     */
    private volatile boolean inProgress = false;

    @Inject
    public Synchronization(Bus bus, Lazy<SynchronizationTask> task) {
        this.bus = bus;
        this.task = task;
    }

    public void synchronize() {
        // Fire and forget: both the result and any error are ignored.
        synchronize(null).subscribe(dummy -> {}, error -> {});
    }

    /**
     * Null downloads the server's changes and uploads all local ones; a model uploads just that
     * one. Emits once when done; failures are logged by the task, not passed on.
     */
    public Observable<Void> synchronize(final SynchronizedModel model) {
        return Observable.<Void>create(subscriber -> {
            if (model == null) {
                // Cleared at the start so that only this run's changes count. Rows changed by a
                // per-model run stay in the set until the next full run clears it here, so they
                // are never announced.
                ManagerHelper.changed.clear();
                setInProgress(true);
            }
            try {
                task.get().execute(model);
            } finally {
                // Inside finally, so the end event and the flag reset happen even when the task
                // throws.
                if (model == null) {
                    setInProgress(false);
                    // the lists reload on these, once a full run that changed rows ends
                    if (ManagerHelper.changed.remove(Folder.class)) bus.post(new FolderManager.FolderChangeEvent());
                    if (ManagerHelper.changed.remove(Project.class)) bus.post(new ProjectManager.ProjectChangeEvent());
                }
            }
            // Reached only when execute returns normally.
            subscriber.onNext(null);
            subscriber.onCompleted();
        }).subscribeOn(scheduler);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    private void setInProgress(boolean value) {
        inProgress = value;
        bus.post(new SynchronizationEvent(value));
    }
}
