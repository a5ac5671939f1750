/*
 * Opens the built-in demo project in the 3D editor from a running Main and checks several things
 * in one long test. Every placed item must have exactly one 3D instance and the walls must have
 * openings. A downward ray must select an item, and a move up must go into the history and be
 * undone. Each of four navigation modes must keep the camera within its limits after extreme
 * input. Editor internals are reached reflectively with MainStart.get, and every asynchronous step
 * is awaited with MainStart.waitFor.
 */
package com.obrera.library.widget.editor.editor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigation;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationFirstPerson;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationIsometric;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationSimple;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationSpherical;
import com.obrera.library.widget.editor.editor3d.controller.navigation.NavigationState;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DWall;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryGoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The built-in demo project (room, door, window, bed, wardrobe) opened in 3D from Main. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Editor3DTest {

    @Test
    public void demoProjectLoadsSelectsMovesAndNavigates() throws Exception {
        Main main = MainStart.launch().get();
        // A FolderSelection is injected only to borrow its project and user managers.
        FolderSelection screen = Application.inject(new FolderSelection());
        ProjectManager projects = MainStart.get(screen, "projectManager");
        Project demo = MainStart.await(projects.get(((UserManager) MainStart.get(screen, "userManager")).getLoggedIn(), (Folder) null)).get(0);
        new ContentRequestBuilder(demo.getId(), demo.title, null, true, null).request();

        // One-slot array, so the waitFor lambda can store the application it finds.
        Object[] app = new Object[1];
        MainStart.waitFor(() -> (app[0] = application(main)) != null);
        Editor3D editor = MainStart.get(app[0], "editor");
        HelperEditor helper = MainStart.get(app[0], "helper");
        AssetManager3D assets = MainStart.get(editor, "assetManager");
        // the project loader sets the scene at each step (clearing a selection) until it ends
        MainStart.waitFor(() -> editor.getScene() != null && assets.isLoadingFinished() && instances(editor.getScene()).length > 0 && MainStart.get(editor, "loader") == null);
        Scene3D scene = editor.getScene();

        List<Model3DInstance> items = new ArrayList<>();
        int holes = 0;
        Model3DInstance room = null;
        // Sorts the instances into object instances of ItemNs items and the room's instance, and
        // sums the inside holes recorded by each wall model.
        for (Model3DInstance instance : instances(scene)) {
            if (instance.item instanceof ItemNs && instance.isObject) items.add(instance);
            if (instance.item instanceof ItemRoom) room = instance;
            if (instance.model instanceof Model3DWall) {
                float[][] wallHoles = MainStart.get(((Model3DWall) instance.model).info, "holesInside");
                // A wall whose holesInside is null counts as having no openings.
                holes += wallHoles == null ? 0 : wallHoles.length;
            }
        }
        // one instance for each of the door, the window, the bed and the wardrobe
        List<Item> placed = new ArrayList<>();
        for (Item item : scene.getItemProject().getTreeList()) if (item instanceof ItemNs) placed.add(item);
        assertEquals(4, placed.size());
        // Each ItemNs in the project tree must match exactly one instance, comparing items by
        // identity.
        for (Item item : placed) assertEquals(1, items.stream().filter(instance -> instance.item == item).count());
        assertTrue("door and window openings", holes >= 2);
        assertNotNull(room);

        // a ray straight down through an item's centre picks it
        Model3DInstance item = items.stream().filter(i -> !(i.item instanceof ItemDoor || i.item instanceof ItemWindow)).findFirst().get();
        Vector3 centre = item.bounds.getCenter(new Vector3());
        // The ray starts at height 100 above the item's bounding-box centre and points straight
        // down, so it meets the item's box from above.
        assertTrue(scene.select(new Ray(new Vector3(centre.x, 100, centre.z), new Vector3(0, -1, 0)), helper.getViewOptions()));
        assertSame(item.item, scene.getSelectedItem());

        // a move up in 3D is recorded in the editor's history and undone from it
        float z = item.item.getLayout(new ItemLayout()).getPositionZ();
        // moveStart, moveUpDown and moveEnd are called in that order, as a single drag would call
        // them.
        helper.moveStart();
        helper.moveUpDown(40);
        helper.moveEnd();
        // The new position is applied asynchronously, so the test waits for Z to rise above its
        // starting value.
        MainStart.waitFor(() -> item.item.getLayout(new ItemLayout()).getPositionZ() > z);
        ((com.squareup.otto.Bus) MainStart.get(app[0], "bus")).post(new ProjectHistoryGoEvent(true));
        // After the history event the item is looked up by uid rather than by object, and it must
        // be back at exactly its original Z.
        MainStart.waitFor(() -> scene.getItemProject().getTreeList().stream()
                .anyMatch(i -> i.getUid().equals(item.item.getUid()) && i.getLayout(new ItemLayout()).getPositionZ() == z));

        // each navigation mode, pushed far beyond its limits, leaves the camera inside them
        GdxNativesLoader.load();
        // A 60-degree camera with a 360 by 640 viewport receives each mode's final state.
        PerspectiveCamera camera = new PerspectiveCamera(60, 360, 640);
        Vector3 roomMin = room.bounds.min, roomMax = room.bounds.max;
        // Mode 0 is spherical, 1 simple, 2 first person and 3 isometric, each on a fresh
        // NavigationState.
        for (int mode = 0; mode < 4; mode++) {
            NavigationState state = new NavigationState(main.getApplication());
            Editor3DNavigation navigation = mode == 0 ? new Editor3DNavigationSpherical(state)
                    : mode == 1 ? new Editor3DNavigationSimple(state, main)
                    : mode == 2 ? new Editor3DNavigationFirstPerson(state, () -> scene)
                    : new Editor3DNavigationIsometric(state, main, () -> new android.graphics.PointF(300, 300));
            navigation.initialize(0, false);
            // Each mode starts over the room's centre, converted from 3D units with from3DScale.
            navigation.setPosition(ItemLayout.from3DScale(room.bounds.getCenterX()), ItemLayout.from3DScale(room.bounds.getCenterZ()));
            for (int i = 0; i < 100; i++) {
                if (mode == 2) {
                    navigation.pan(0, 0, 30); // walks forward into a wall
                } else {
                    // Each tick pans by 5000 on both axes. The pinch moves the fingers from
                    // (100,100) and (200,200) to points 2i apart along the diagonal. For i = 0
                    // both end at (150,150), a full pinch in; for i = 99 they end at (51,51) and
                    // (249,249), wider than the start.
                    navigation.pan(0, 5000, 5000);
                    navigation.pinch(new Vector2(100, 100), new Vector2(200, 200), new Vector2(150 - i, 150 - i), new Vector2(150 + i, 150 + i));
                }
                navigation.tick();
            }
            navigation.cancel();
            navigation.resetCamera(0, camera);
            float polar = Math.abs(state.getSphericalAngles(new Vector2()).x);
            float[] data = state.toBundle().getFloatArray("data");
            Vector3 position = ItemLayout.from3DScale(camera.position.cpy());
            String at = "mode " + mode + " at " + position + " polar " + Math.toDegrees(polar);
            // The polar angle must lie between 1 and 130 degrees, or between 1 and 85 for
            // isometric, within 0.001 rad.
            assertTrue(at, polar >= Math.toRadians(1) - 1e-3 && polar <= Math.toRadians(mode == 3 ? 85 : 130) + 1e-3);
            // Entries 3 and 5 of the saved state must stay within 0 to 8000.
            assertTrue(at, data[3] >= 0 && data[3] <= 8000 && data[5] >= 0 && data[5] <= 8000);
            if (mode == 3) {
                float distance = new Vector3(data[0], data[1], data[2]).dst(data[3], data[4], data[5]);
                // For isometric, the distance between the point in entries 0 to 2 and the point in
                // entries 3 to 5 must stay within 250 to 3000, give or take 1.
                assertTrue(at + " distance " + distance, distance >= 250 - 1 && distance <= 3000 + 1);
            }
            if (mode == 2) {
                // Walking first-person into a wall must still leave the camera strictly inside the
                // room's bounds in x and z, in 3D units.
                assertTrue(at, camera.position.x > roomMin.x && camera.position.x < roomMax.x && camera.position.z > roomMin.z && camera.position.z < roomMax.z);
            }
        }
    }

    /**
     * Finds the Project3D screen through the content of a FragmentControllerProxy among Main's
     * fragments and returns its controller's application. It returns null until that screen
     * exists, which the waitFor above relies on.
     */
    private static Object application(Main main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentControllerProxy) {
                Object content = MainStart.get(fragment, "content");
                if (content instanceof Project3D) return MainStart.get(MainStart.get(content, "controller"), "application");
            }
        }
        return null;
    }

    private static Model3DInstance[] instances(Scene3D scene) {
        // The render data list can be null before anything has been set, in which case an empty
        // array is returned.
        Model3DInstance[] list = MainStart.get(MainStart.get(scene, "renderData"), "list");
        return list == null ? new Model3DInstance[0] : list;
    }
}
