/*
 * Fragment that lists the snapshots of the active folder on top of FragmentControllerList. On its
 * first load it starts a synchronization through the shared SnapshotListViewModel and observes the
 * returned LiveData. Each state pushes its items into the adapter and resets the view. It also
 * observes the snapshot status LiveData, and any change there asks the view model to reload the
 * active folder. The loading flag merges the superclass state with the view model's in-progress
 * state. A floating-button menu event opens a popup that is built lazily, and stopping waits on
 * that popup's dispose.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerList;
import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.helper.event.FloatingActionButtonMenuEvent;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.fab.helper.HelperFabPopupViewMenu;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;

public class SnapshotList extends FragmentControllerList {

    @Inject protected SnapshotListViewModel snapshotListViewModel;
    @Inject protected SnapshotManager snapshotManager;
    @Inject protected SnapshotStatusViewModel snapshotStatusViewModel;
    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;
    @Inject protected Formatter formatter;

    private HelperFabPopupViewMenu popupMenu = null;
    /**
     * While a load runs the state carries an empty array, so the adapter is cleared until results
     * arrive. Items are skipped when no adapter exists yet, but reset still runs.
     */
    private Observer<SnapshotListState> observer = (state) -> {
        SnapshotsAdapter adapter = (SnapshotsAdapter) getAdapter();
        if(adapter != null && state != null)
            adapter.setItems(state.list);
        reset();
    };

    /**
     * Any status change reloads the active folder; load() ignores the call while a load of that
     * folder is running or keeps only the empty in-progress state while synchronizing.
     */
    private Observer<List<Snapshot>> observerStatus = new Observer<List<Snapshot>>() {
        @Override
        public void onChanged(@Nullable List<Snapshot> list) {
            snapshotListViewModel.load(getActiveFolder());
        }
    };

    @Override
    protected FragmentControllerListAdapter createAdapter(GridLayoutManager layoutManager) {
        // The adapter receives the view model and the folder that is active when the adapter is
        // created.
        return new SnapshotsAdapter(layoutManager, bus, formatter, getBitmapTargetManager(), getActiveFolder(), snapshotListViewModel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reset();
    }

    @Override
    protected boolean getIsLoading() {
        // Loading if either layer is busy; the view model reports true whenever its current state
        // is in progress, including its initial state.
        return super.getIsLoading() || snapshotListViewModel.isLoading();
    }

    @Override
    protected int getFoldersType() {
        // folder type used for snapshot folders
        return Folder.TYPE_SNAPSHOTS;
    }

    @Override
    protected void onLoadedFirstTime() {
        // Observing with the fragment as owner ties the subscription to its lifecycle. When no
        // observer is left, the view model replaces its state with an empty in-progress one.
        snapshotListViewModel.synchronize(getActiveFolder()).observe(this, observer);
        // LiveData delivers its current value on subscription, so this can trigger a load right
        // away; during synchronization that load only publishes the empty in-progress state.
        snapshotStatusViewModel.get().observe(this, observerStatus);
    }

    @Override
    protected String getMessageEmptyList() {
        return getString(R.string.list_snapshots_empty);
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, getDrawerState(), R.color.ui_snapshots_toolbar_background, true);
    }

    @Subscribe
    public void floatingActionButtonMenu(FloatingActionButtonMenuEvent event) {

        // The popup is built once and reused on later events.
        if(popupMenu == null)
            popupMenu = new HelperFabPopupViewMenu(getActivity(), R.menu.create_snapshots, new HelperFabPopupViewMenu.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(@IdRes int id) {
                    // Only the new-folder item is acted on; the folder dialog is shown for the
                    // snapshot folder type.
                    if (id == R.id.action_new_folder)
                        FolderEdit.show(bus, Folder.TYPE_SNAPSHOTS);
                }

                @Override
                public void onMenuItemClickAfterClosed(@IdRes int id) {}
            });

        popupMenu.open();
    }

    @Override
    public Observable<Void> onStopping() {
        // Once a popup has been built, stopping returns its dispose observable in place of the
        // superclass result.
        return popupMenu == null ? super.onStopping() : popupMenu.dispose();
    }

    @Override
    protected String getPreloaderTitle() {
        // The superclass title wins while the superclass itself is loading; otherwise the
        // snapshot-specific title is shown, which covers a view-model load.
        return super.getIsLoading() ? super.getPreloaderTitle() : getString(R.string.loading_snapshots);
    }
}
