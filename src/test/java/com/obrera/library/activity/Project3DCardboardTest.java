/*
 * Opens a stored project in the cardboard 3D activity under Robolectric and checks three things:
 * the scene holds every item of the project, one trigger walks the camera forward along the floor
 * and a second stops it, and an activity started without an id finishes. The test reaches the
 * running editor through private fields, read by name with MainStart.get along the chain that
 * editor() walks. It polls with MainStart.waitFor because loading and walking go on away from the
 * test's own steps.
 */
package com.obrera.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Project3DCardboardTest {

    @Test
    public void projectLoadsTriggerWalksForwardAndMissingIdFinishes() throws Exception {
        MainStart.launch();
        // The injected dialog is never shown; the test only reads its projectManager and
        // userManager fields.
        FolderSelection screen = Application.inject(new FolderSelection());
        ProjectManager projects = MainStart.get(screen, "projectManager");
        // The first project in the logged-in user's list is asked for with a null folder and is
        // the one opened below; an empty list fails here on get(0).
        Project demo = MainStart.await(projects.get(((UserManager) MainStart.get(screen, "userManager")).getLoggedIn(), (Folder) null)).get(0);

        Project3DCardboard activity = Robolectric.buildActivity(Project3DCardboard.class,
                new Intent().putExtra("id", String.valueOf(demo.getId())).putExtra("project_title", demo.title)).setup().get();
        // A one-element array lets the polling lambda keep the editor it finds, since a lambda can
        // only capture effectively final locals.
        Object[] editor = new Object[1];
        MainStart.waitFor(() -> (editor[0] = editor(activity)) != null);
        AssetManager3D assets = MainStart.get(editor[0], "assetManager");
        // Loading counts as done only when the scene exists, the asset manager has finished and
        // the project item is set; read earlier, the scene could be null or partly filled.
        MainStart.waitFor(() -> {
            Scene3D scene = MainStart.get(editor[0], "scene");
            return scene != null && assets.isLoadingFinished() && scene.getItemProject() != null;
        });
        Scene3D scene = MainStart.get(editor[0], "scene");
        User user = ((UserManager) MainStart.get(screen, "userManager")).getLoggedIn();
        assertEquals(projects.getProjectItemInstant(user, demo.getId()).getTreeList().size(), scene.getItemProject().getTreeList().size());
        Model3DInstance[] instances = MainStart.get(MainStart.get(scene, "renderData"), "list");
        // Each ItemNs must have a render instance that holds that very object, compared by
        // identity, so an instance holding a copy would not count.
        for (Item item : scene.getItemProject().getTreeList()) {
            if (item instanceof ItemNs) assertTrue(Arrays.stream(instances).anyMatch(instance -> instance.item == item));
        }

        Camera camera = MainStart.get(editor[0], "camera");
        Vector3 start = camera.position.cpy();
        activity.onCardboardTrigger();
        // The walk moves the camera over frames, so the test waits until it has gone more than 0.2
        // away rather than checking at once.
        MainStart.waitFor(() -> camera.position.dst(start) > 0.2f);
        Vector3 moved = camera.position.cpy().sub(start);
        assertTrue("moves along the floor at eye height", Math.abs(moved.y) < 1e-3f);
        Vector3 forward = camera.direction.cpy();
        // Only the horizontal parts are multiplied: a positive dot product of the step and the
        // view direction on the floor plane means the camera went the way it looks, even when it
        // looks up or down.
        assertTrue("moves forward " + moved + " looking " + forward, moved.x * forward.x + moved.z * forward.z > 0);

        activity.onCardboardTrigger();
        // The first pause lets a step already under way end; the position taken then must stay put
        // over the next 300 ms.
        Thread.sleep(200);
        Vector3 stopped = camera.position.cpy();
        Thread.sleep(300);
        assertTrue("a second trigger stops walking", camera.position.dst(stopped) < 1e-3f);

        // without a project id the activity finishes
        Project3DCardboard empty = Robolectric.buildActivity(Project3DCardboard.class, new Intent()).setup().get();
        MainStart.waitFor(empty::isFinishing);
    }

    /**
     * Follows helper, its get(), controller and application, returning null at the first link not
     * yet set, so waitFor can keep calling it while the activity starts; the result is the
     * ApplicationListener whose fields the test reads.
     */
    private static Object editor(Project3DCardboard activity) {
        HelperActivityMainStartup startup = MainStart.get(activity, "helper");
        Object helper = startup == null ? null : startup.get();
        Object controller = helper == null ? null : MainStart.get(helper, "controller");
        AndroidApplicationCompatible application = controller == null ? null : MainStart.get(controller, "application");
        return application == null ? null : application.getApplicationListener();
    }
}
