/*
 * End-to-end tests that start Main through MainStart and drive it as a user would: drawer
 * navigation, creating a project, taking a project out of a folder, opening a shared project from
 * an app link, recreating the activity and declining the privacy consent. They never assume
 * timing; every step waits by pumping the main looper until the expected screen or view appears.
 * Managers and the bus are reached through MainStart.get on a screen's injected fields.
 * MainStart.start resets the app's static state for each new Application, while the API server and
 * the data on it persist across tests in the JVM.
 */
package com.obrera.library.activity;

import static com.obrera.library.activity.MainStart.find;
import static com.obrera.library.activity.MainStart.waitFor;
import static com.obrera.library.activity.MainStart.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.menu.MainMenuAdapter;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.DrawerLayout;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.propertiesbar.PropertiesBarView;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.squareup.otto.Bus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void drawerOpensEachScreenItLists() throws Exception {
        Main main = MainStart.launch().get();
        waitForScreen(main, Projects.class);
        ListView list = main.findViewById(R.id.list_menu);
        List<Class<?>> screens = new ArrayList<>();
        // Only MenuItemMenu rows name a screen; screenOf gives null for any other row, and those
        // rows are skipped.
        for (int i = 0; i < list.getCount(); i++) if (screenOf(list, i) != null) screens.add(screenOf(list, i));
        assertTrue(screens.contains(SnapshotList.class));
        // the active screen's row only closes the drawer, and settings has no drawer: the first row after the others, settings last
        screens.add(screens.remove(0));
        if (screens.remove(Settings.class)) screens.add(Settings.class);
        for (Class<?> screen : screens) {
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            // Looked up again from the activity on each round.
            ListView menu = main.findViewById(R.id.list_menu);
            int position = 0;
            while (screenOf(menu, position) != screen) position++;
            // The position doubles as the row id; the row view comes from the adapter, as the list
            // would show it.
            menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
            // asSubclass turns the listed class into the screen type that waitForScreen needs; it
            // throws for a class that is not a FragmentController.
            waitForScreen(main, screen.asSubclass(FragmentController.class));
        }
    }

    private static Class<?> screenOf(ListView menu, int position) {
        Object row = menu.getAdapter().getItem(position);
        return row instanceof MainMenuAdapter.MenuItemMenu ? ((MainMenuAdapter.MenuItemMenu) row).data.fragmentClass : null;
    }

    @Test
    public void newProjectOpensTheEditorAndIsListedOnBack() throws Exception {
        Main main = MainStart.launch().get();
        Projects projects = waitForScreen(main, Projects.class);
        // The "new" tile appears only once the list has loaded.
        waitFor(() -> find(projects.getView(), ListItemNewView.class, view -> true) != null);
        find(projects.getView(), ListItemNewView.class, view -> true).performClick();
        // The editor screen's "id" argument is the new project's id.
        String id = MainStart.openEditor(main).getArguments().getString("id");
        assertNotNull(id);
        main.onBackPressed();
        Projects back = waitForScreen(main, Projects.class);
        // Rows carry their Project as their tag; ids are compared as strings.
        waitFor(() -> find(back.getView(), View.class, view -> view.getTag() instanceof Project && id.equals(String.valueOf(((Project) view.getTag()).getId()))) != null);
    }

    @Test
    public void projectInAFolderIsTakenOutByItsRowMenu() throws Exception {
        Main main = MainStart.launch().get();
        Projects projects = waitForScreen(main, Projects.class);
        // The user logged in at launch, taken from the screen's injected UserManager.
        User user = ((UserManager) MainStart.get(projects, "userManager")).getLoggedIn();
        FolderManager folders = MainStart.get(projects, "folderManager");
        ProjectManager manager = MainStart.get(projects, "projectManager");
        folders.createNew(user, "Kitchen", Folder.TYPE_PROJECTS);
        Project project = MainStart.await(manager.createNew(user, true));
        // Moved into the first projects folder, which is the one made above.
        MainStart.await(manager.move(user, project.getId(), MainStart.await(folders.getForType(user, Folder.TYPE_PROJECTS)).get(0)));
        ((Bus) MainStart.get(projects, "bus")).post(new FolderManager.FolderChangeEvent());

        waitFor(() -> find(projects.getView(), ListItemFolderView.class, row -> true) != null);
        find(projects.getView(), ListItemFolderView.class, row -> true).performClick();
        // A different Projects instance means the folder's own list is showing, and it must also
        // have a project row.
        waitFor(() -> MainStart.screen(main, Projects.class) != projects && waitForScreen(main, Projects.class).getView() != null
                && find(waitForScreen(main, Projects.class).getView(), ListItemProjectView.class, row -> true) != null);
        // The row's menu button opens a PopupMenu, which ShadowPopupMenu records as the latest
        // one.
        find(waitForScreen(main, Projects.class).getView(), ListItemProjectView.class, row -> true).findViewById(R.id.button_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.action_remove_from_folder).isVisible());
        // The listener the shadow stored is invoked as if the item had been picked.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove_from_folder));

        // Back to the top-level list, where the project must now be listed outside the folder.
        main.onBackPressed();
        Projects top = waitForScreen(main, Projects.class);
        waitFor(() -> find(top.getView(), View.class, view -> view.getTag() instanceof Project && project.getId().equals(((Project) view.getTag()).getId())) != null);
    }

    @Test
    public void appLinkToASharedProjectOpensItReadOnly() throws Exception {
        // a user shares a plan of one room with a bed: it is on the server under its key
        JSONArray walls = new JSONArray();
        // Five corners, the last repeating the first, so wall i runs from corner i to corner i + 1
        // and the four walls close a 400 by 300 rectangle centred on the origin.
        int[][] corners = {{-200, -150}, {-200, 150}, {200, 150}, {200, -150}, {-200, -150}};
        for (int i = 0; i < 4; i++) {
            walls.put(new JSONObject().put("uid", "w" + i).put("points", new JSONArray()
                    .put(new JSONObject().put("uid", "a" + i).put("x", corners[i][0]).put("y", corners[i][1]))
                    .put(new JSONObject().put("uid", "b" + i).put("x", corners[i + 1][0]).put("y", corners[i + 1][1]))));
        }
        JSONObject materials = new JSONObject();
        // With org.json as Android ships it, putting a null value removes the key, so the ceiling
        // material has no texture entry.
        for (String[] material : new String[][]{{"floor", "parquet_1"}, {"ceil", null}, {"indoor", "wallp_1_1"}, {"outdoor", "bricks_1"}}) {
            materials.put(material[0], new JSONObject().put("position", 0).put("name", material[0]).put("texture", material[1]).put("color", -1));
        }
        // The room sits at (3750, 3750), the middle of the 7500 by 7500 ground, and the bed sits
        // 100 to its left at (3650, 3750).
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("className", "Room").put("uid", "room").put("type", "1").put("height", 270).put("wallsWidth", 10).put("walls", walls)
                        .put("materials", materials).put("layout", new JSONObject().put("x", 3750).put("y", 3750)))
                .put(new JSONObject().put("className", "Ns").put("uid", "bed").put("modelId", "78").put("layout", new JSONObject().put("x", 3650).put("y", 3750)));
        // A single floor, made active by index 0.
        JSONObject plan = new JSONObject().put("activeFloor", 0).put("earth", new JSONObject().put("width", 7500).put("height", 7500))
                .put("floors", new JSONArray().put(new JSONObject().put("uid", "floor").put("title", "1").put("items", items)));
        // The hash in the signup reply identifies this user in later requests.
        String user = MainStart.post("/user/signup", null, new JSONObject().put("email", "share@example.com").put("pass", "secret")).getString("hash");
        JSONObject shared = new JSONObject().put("name", "Shared").put("data", plan.toString());
        // The id the server gives the synced project is the key that the link carries.
        String key = MainStart.post("/sync", user, new JSONObject().put("post", new JSONObject().put("projects", new JSONArray().put(shared))))
                .getJSONObject("post").getJSONArray("projects").getJSONObject(0).getString("id");

        // Opened by a view Intent whose query carries the key, not by the launcher.
        Main main = MainStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/view?key=" + key))).get();
        Project2D screen = MainStart.openEditor(main);
        Editor2D editor = screen.getView().findViewById(R.id.editor);
        // The bed is found by its uid.
        Item bed = editor.getScene().getItemProject().getChild("bed");
        // read-only: a tap on the bed selects nothing
        PointF point = editor.unproject(bed.getLayout(new ItemLayout()).getPosition(new Vector3()));
        // A tap, since the drag is zero.
        MainStart.touch(editor, point.x, point.y, 0, 0);
        assertNull(editor.getSelectedItem());
        assertTrue(((PropertiesBarView) screen.getView().findViewById(R.id.properties_bar)).isHidden());
    }

    @Test
    public void recreationKeepsTheActiveScreen() throws Exception {
        ActivityController<Main> controller = MainStart.launch();
        waitForScreen(controller.get(), Projects.class);
        // The request names only the screen class and is not tied to any activity.
        new ContentRequestBuilder(SnapshotList.class, null).request();
        waitForScreen(controller.get(), SnapshotList.class);
        // Destroys Main and builds a new one; controller.get() then returns the new instance.
        controller.recreate();
        waitForScreen(controller.get(), SnapshotList.class);
        // After recreation the main preloader is gone and the content is showing.
        assertEquals(View.GONE, controller.get().findViewById(R.id.preloader_main_content).getVisibility());
        assertTrue(controller.get().findViewById(R.id.content).isShown());
    }

    @Test
    public void privacyMessageDeclinedFinishesTheStart() throws Exception {
        // Uses start rather than launch, so the consent is not accepted automatically.
        Main main = MainStart.start(new Intent(Intent.ACTION_MAIN)).get();
        // the splash shows its text while the app starts
        assertTrue(main.findViewById(R.id.preloader_text).isShown());
        assertEquals(main.getString(R.string.starting_up), ((TextView) main.findViewById(R.id.preloader_text)).getText().toString());
        // Retries until the consent dialog shows and its cancel button's listener runs.
        waitFor(() -> MainStart.click(MainStart.dialogButton(main, R.id.button_cancel)));
        // Gives the finish that the cancel triggers a moment to go through the looper.
        MainStart.idle(100);
        assertTrue(main.isFinishing());
        // No screen was ever put into the content.
        assertNull(MainStart.screen(main, FragmentController.class));
    }
}
