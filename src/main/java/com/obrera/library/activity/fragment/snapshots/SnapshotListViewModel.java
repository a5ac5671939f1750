/*
 * Singleton view model that publishes the snapshot list of a folder as LiveData of
 * SnapshotListState. synchronize runs at most one API synchronization at a time and loads the
 * requested folder when it ends. load fetches a folder's items, gathers every emitted batch and
 * publishes them on completion. delete and move are ignored while a load or synchronization runs;
 * otherwise they publish an in-progress state and reload the folder afterwards. The fields
 * synchronizationInProgress, loadInProgress and loading are shared by all these paths and their
 * callbacks to block overlapping work and to discard stale results.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Subscriber;

@Singleton
public class SnapshotListViewModel extends ViewModel {

    private final Bus bus;
    private final SnapshotManager snapshotManager;
    private final UserManager userManager;

    private final MutableLiveData<SnapshotListState> list = new MutableLiveData<SnapshotListState>(){
        @Override
        protected void onInactive() {
            // Each time the last observer leaves, the value becomes an empty in-progress state
            // with no folder, so isLoading reports true until a later load finishes.
            setValue(new SnapshotListState(null));
        }
    };

    private boolean synchronizationInProgress = false;
    private Folder synchronizationFolder = null;
    private boolean loadInProgress = false;
    private SnapshotListState loading = null;

    @Inject
    public SnapshotListViewModel(Bus bus, UserManager userManager, SnapshotManager snapshotManager) {
        this.bus = bus;
        this.snapshotManager = snapshotManager;
        this.userManager = userManager;
        // The initial state is also in progress, so isLoading is true before any load.
        this.list.setValue(new SnapshotListState(null));
    }

    /**
     * Reads the published state rather than the flags, so it is also true during synchronization,
     * since load publishes an in-progress state then.
     */
    boolean isLoading() {
        SnapshotListState state = this.list.getValue();
        return state != null && state.inProgress;
    }

    public LiveData<SnapshotListState> synchronize(Folder folder) {
        // Repeated calls during a running synchronization only return the same LiveData; its end
        // loads the folder of the last call.
        synchronizationFolder = folder;
        if(!synchronizationInProgress) {
            synchronizationInProgress = true;
            snapshotManager.synchronizeFromApi(userManager.getLoggedIn()).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    synchronizationInProgress = false;
                    load(synchronizationFolder);
                }

                @Override
                public void onError(Throwable e) {
                    // A failed synchronization still clears the flag and loads the folder.
                    this.onCompleted();
                }

                @Override
                public void onNext(Void dummy) {
                }
            });
        }
        return list;
    }

    public void load(Folder folder) {

        // A second load while one runs is dropped only for the same folder; a load for another
        // folder runs, and its result is the one shown.
        if(loadInProgress && (loading == null || Objects.equals(id(loading.folder), id(folder))))
            return;

        // The in-progress state is published before the synchronization check, so the view empties
        // even when the fetch is deferred.
        final SnapshotListState state = new SnapshotListState(folder);

        list.setValue(state);

        if(!synchronizationInProgress) {
            loadInProgress = true;
            // loading acts as a token: a newer load replaces it, and the callbacks below drop
            // their results when they no longer match.
            loading = state;

            snapshotManager.getList(userManager.getLoggedIn(), folder).subscribe(new Subscriber<List<SnapshotItem>>(){

                // Batches accumulate here and are published only at completion; batches of 3 and 2
                // items give one 5-item array.
                private final List<SnapshotItem> listItems = new ArrayList<>();

                @Override
                public void onCompleted() {
                    if (loading != state)
                        return;
                    list.setValue(new SnapshotListState(state, listItems, null));
                    loadInProgress = false;
                }

                @Override
                public void onError(Throwable error) {
                    if (loading != state)
                        return;
                    // An error publishes an empty list that is no longer in progress.
                    list.setValue(new SnapshotListState(state, null, error));
                    loadInProgress = false;
                }

                @Override
                public void onNext(List<SnapshotItem> listItems) {
                    this.listItems.addAll(listItems);
                }
            });
        }
    }

    /**
     * A null folder maps to a null id, so two null folders count as the same folder.
     */
    private static Long id(Folder folder) {
        return folder == null ? null : folder.getId();
    }

    private Folder getFolder() {
        SnapshotListState state = list.getValue();
        return state == null ? null : state.folder;
    }

    public void delete(Context context, SnapshotItem model) {
        if(loadInProgress || synchronizationInProgress)
            return;

        snapshotManager.delete(context, userManager.getLoggedIn(), model).subscribe(createLoadSubscriber());
    }

    public void move(SnapshotItem model) {
        if(loadInProgress || synchronizationInProgress)
            return;

        model.setFolderId(0L);

        snapshotManager.move(userManager.getLoggedIn(), model, null).subscribe(createLoadSubscriber());
    }

    /**
     * The folder is captured when the subscriber is created, before the operation runs. Setting
     * loadInProgress blocks other deletes and moves, and also loads of the folder that loading
     * still points to. If no load has ever run, loading is null and every load is dropped.
     */
    private <T> Subscriber<T> createLoadSubscriber() {

        final Folder folder = getFolder();

        loadInProgress = true;

        list.setValue(new SnapshotListState(folder));

        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
                // The flag is cleared before reloading; otherwise load would drop the call for
                // this same folder.
                loadInProgress = false;
                load(folder);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the folder is still reloaded, so the view leaves its in-progress
                // state.
                this.onCompleted();
            }

            @Override
            public void onNext(T dummy) {

            }
        };
    }

    public BitmapLoader.LoadInfo getSnapshotImage(Context context, SnapshotItem model, int size, BitmapTarget target) {
        return snapshotManager.getSnapshotImage(context, model, size, target, null);
    }

    public void share(Context context, SnapshotItem model) {
        // Posting the event is the only work done here.
        this.bus.post(new ShareEvent(context, model));
    }
}
