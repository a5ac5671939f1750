/*
 * Supplies the snapshot grid with two kinds of rows, snapshot items and folders, on top of
 * FragmentControllerListAdapter. Snapshot views get the bitmap loader, formatter, bus and list
 * view model passed to the constructor. They also learn whether the list is shown inside a folder.
 * Binding sets the folder and item on each view, and flags whether any folder rows are present.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemSnapshotView;
import com.squareup.otto.Bus;

class SnapshotsAdapter extends FragmentControllerListAdapter<SnapshotItem, com.obrera.library.model.Folder> {
    private final Bus bus;
    private final Formatter formatter;
    private final BitmapTargetManager bitmapTargetManager;
    /**
     * May be null. A null value means the list is not inside a folder, and createViewItem passes
     * that as a boolean.
     */
    private final com.obrera.library.model.Folder folder;

    private final SnapshotListViewModel snapshotListViewModel;

    SnapshotsAdapter (GridLayoutManager itemListManager, final Bus bus, final Formatter formatter, BitmapTargetManager bitmapTargetManager, com.obrera.library.model.Folder folder, final SnapshotListViewModel snapshotListViewModel) {
        super(itemListManager);

        this.bus = bus;
        this.formatter = formatter;
        this.bitmapTargetManager = bitmapTargetManager;
        this.folder = folder;
        this.snapshotListViewModel = snapshotListViewModel;
    }

    @Override
    protected ListItemSnapshotView createViewItem(ViewGroup parent) {
        // The list view model is handed to each item view so items can reach shared list state.
        return new ListItemSnapshotView(parent.getContext(), bitmapTargetManager, formatter, bus, folder != null, snapshotListViewModel);
    }
    @Override
    protected void bindViewItem(View view, SnapshotItem model) {
        // The model is stored as the view's tag so code holding only the view can read it back.
        view.setTag(model);
        ((ListItemSnapshotView)view).setFolder(folder).setItem(model, !getListFolders().isEmpty());
    }

    @Override
    protected View createViewFolder(ViewGroup parent) {
        return new ListItemFolderView(parent.getContext());
    }

    @Override
    protected void bindFolder(View view, com.obrera.library.model.Folder model) {
        ((ListItemFolderView)view).setFolder(model);
    }
}
