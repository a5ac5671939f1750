/*
 * Holds the list state for one folder and is never modified after construction. The one-argument
 * form is an empty in-progress state, and the other derives a finished state from an earlier one,
 * keeping its folder.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;

import java.util.List;

class SnapshotListState {
    final Folder folder;
    final SnapshotItem[] list;
    final boolean inProgress;

    SnapshotListState(Folder folder){
        this.folder = folder;
        this.list = new SnapshotItem[] {};
        this.inProgress = true;
    }

    SnapshotListState(SnapshotListState state, List<SnapshotItem> list, Throwable error) {
        this.folder = state.folder;

        if (error != null) {
            inProgress = false;
            this.list = new SnapshotItem[]{};
        } else {
            // A null list without an error keeps the state in progress, while an error always ends
            // progress with an empty array.
            inProgress = list == null;
            this.list = list == null ? new SnapshotItem[] {} : list.toArray(new SnapshotItem[list.size()]);
        }
    }
}
