/*
 * Polls the logged-in user's in-progress snapshots while the LiveData has active observers.
 * onActive creates a Timer and ticks at once. Each tick cancels the pending task, fetches the
 * list, publishes it and schedules the next tick: after 10 s if any snapshot is a draft, 60 s if
 * none is, and 60 s after an error. onInactive cancels the timer and sets it to null, and tick
 * then returns early; lock guards every access to timer.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.obrera.library.model.Snapshot;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Subscriber;

@Singleton
public class SnapshotStatusViewModel extends ViewModel {
    @Inject protected SnapshotManager snapshotManager;
    @Inject protected UserManager userManager;

    /**
     * A null timer means there are no active observers. A new Timer is made for each reschedule
     * because a cancelled java.util.Timer cannot schedule tasks again.
     */
    private Timer timer = null;
    private final Object lock = new Object();

    private MutableLiveData<List<Snapshot>> snapshots = new MutableLiveData<List<Snapshot>>() {
        @Override
        protected void onActive() {
            synchronized (lock) {
                timer = new Timer();
            }
            // Fetches immediately on activation instead of waiting for a first delay.
            tick();
        }
        @Override
        protected void onInactive() {
            synchronized (lock) {
                cancel();
                timer = null;
            }
        }
    };

    public LiveData<List<Snapshot>> get () {
        return snapshots;
    }
    private void cancel () {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }
    }
    void tick () {
        synchronized (lock) {
            // A tick that fires after onInactive stops here without fetching.
            if (timer == null) return;
        }

        // Cancelling before the fetch ensures at most one scheduled task exists at a time.
        cancel();

        snapshotManager.getListInProgress(userManager.getLoggedIn()).subscribe(new Subscriber<List<Snapshot>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Try again at the regular polling interval while observers remain.
                synchronized (lock) {
                    if (timer != null) {
                        cancel();
                        timer = new Timer();
                        // 6 × 10 × 1000 = 60000 ms, the same interval used when the list has no
                        // drafts.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                tick();
                            }
                        }, 6 * 10 * 1000);
                    }
                }
            }

            @Override
            public void onNext(final List<Snapshot> list) {
                // The list is published even when empty, so observers see the change.
                snapshots.setValue(list);

                // An empty list schedules nothing, so polling stops until the next onActive.
                if (!list.isEmpty()) {
                    // Counts in units of 10 seconds: 6 gives 60000 ms, and a single draft lowers
                    // it to 1, giving 10000 ms.
                    int delay = 6;

                    for (Snapshot model : list) {
                        if (model.draft) {
                            delay = 1;
                            break;
                        }
                    }

                    synchronized (lock) {
                        // Rescheduling is skipped if observers went away during the fetch.
                        if (timer != null) {
                            cancel();
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    tick();
                                }
                            }, delay * 10 * 1000);
                        }
                    }
                }
            }
        });
    }
}
