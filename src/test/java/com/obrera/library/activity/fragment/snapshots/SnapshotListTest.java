/*
 * Drives the snapshot list through a launched Main under Robolectric. A user signs up and
 * synchronizes once, then two screenshots are created with managers taken from an injected
 * SnapshotList, and one of them is moved into a new snapshots folder. While the test holds the API
 * replacement's monitor, the top-level list is opened, its folder tile is clicked, and the test
 * waits for a different SnapshotList to become the screen. After the monitor is released, the
 * folder's view model finishes loading and the snapshot tiles in its grid are collected, which
 * must be the moved one alone.
 */
package com.obrera.library.activity.fragment.snapshots;

import static com.obrera.library.activity.MainStart.await;
import static com.obrera.library.activity.MainStart.find;
import static com.obrera.library.activity.MainStart.get;
import static com.obrera.library.activity.MainStart.screen;
import static com.obrera.library.activity.MainStart.waitFor;
import static com.obrera.library.activity.MainStart.waitForScreen;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemSnapshotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnapshotListTest {

    /**
     * Two screenshots of a signed-in user, one moved into "Renders"; on a slow network the folder is opened while the
     * top level still synchronizes: the folder lists that one alone.
     */
    @Test
    public void folderShowsTheSnapshotMovedIntoIt() throws Exception {
        Main main = MainStart.launch().get();
        Projects projects = waitForScreen(main, Projects.class);
        User user = await(((UserManager) get(projects, "userManager")).signUp("shots@example.com", "secret"));
        await(((Synchronization) get(projects, "synchronization")).synchronize(null));
        // This SnapshotList is built only so that injection fills its fields, and it is not added
        // to the activity; it gives the test the same managers the screens use.
        SnapshotList injected = Application.inject(new SnapshotList());
        SnapshotManager snapshots = get(injected, "snapshotManager");
        FolderManager folders = get(injected, "folderManager");
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The first screenshot is kept, because its id is the one the folder must list at the end.
        SnapshotLocal moved = await(snapshots.createScreenshot(main, user, image));
        await(snapshots.createScreenshot(main, user, image));
        // The folder is created without awaiting; get(0) on the next line relies on "Renders"
        // being this user's only snapshots folder.
        folders.createNew(user, "Renders", Folder.TYPE_SNAPSHOTS);
        await(snapshots.move(user, moved, await(folders.getForType(user, Folder.TYPE_SNAPSHOTS)).get(0)));

        // Declared outside the synchronized block so that the folder screen can be used after the
        // monitor is released.
        SnapshotList folder;
        // the API replacement answers no one while the test holds it
        synchronized (MainStart.server()) {
            // Requests the top-level list (no folder) while the server cannot answer, so its
            // synchronization is still pending when the folder is opened.
            new ContentRequestBuilder(SnapshotList.class, null).request();
            SnapshotList top = waitForScreen(main, SnapshotList.class);
            // Any folder tile will do, since the user has exactly one folder.
            waitFor(() -> find(top.getView(), ListItemFolderView.class, view -> true) != null);
            find(top.getView(), ListItemFolderView.class, view -> true).performClick();
            // Waiting for the screen to change first keeps waitForScreen from returning top, which
            // stays the current screen until the click's navigation lands.
            waitFor(() -> screen(main, SnapshotList.class) != top);
            folder = waitForScreen(main, SnapshotList.class);
        }
        // Read by reflection; its loading flag is polled before the grid is inspected.
        SnapshotListViewModel list = get(folder, "snapshotListViewModel");
        waitFor(() -> !list.isLoading());
        // Lets pending main-looper work run after loading ends, so that the count below sees the
        // grid's final children.
        MainStart.idle(200);
        ViewGroup grid = folder.getView().findViewById(R.id.list);
        List<SnapshotItem> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only snapshot tiles are counted and folder rows are skipped; each tile's tag holds
            // its SnapshotItem.
            if (grid.getChildAt(i) instanceof ListItemSnapshotView) tiles.add((SnapshotItem) grid.getChildAt(i).getTag());
        }
        // The second screenshot stayed at the top level, so exactly one tile is expected here.
        assertEquals(1, tiles.size());
        assertEquals(moved.getId(), tiles.get(0).getId());
    }
}
