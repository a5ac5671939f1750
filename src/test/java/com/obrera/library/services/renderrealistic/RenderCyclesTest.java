/*
 * Runs RenderCycles on the built-in demo project. The first test checks the Cycles XML export made
 * by ToCyclesProject: the camera, an inside and an outside shader for each wall, and the bed
 * model's mesh with its material. The second runs three draft renders through an external command
 * set in the PROPERTY_COMMAND system property: one completes and leaves a stored snapshot, one is
 * stopped midway and leaves none, and one fails after a long stderr output. demo() fills the
 * screen, renderer, projects and user fields, so each test calls it first. Background work
 * advances by idling the Robolectric main looper in polling loops.
 */
package com.obrera.library.services.renderrealistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.AppTest;
import com.obrera.library.activity.fragment.snapshots.SnapshotRender;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.User;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.application.Application;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RenderCyclesTest extends AppTest {
	/**
	 * One fixed camera for every render task, so both tests work with the same view.
	 */
	private final RenderCamera camera = new RenderCamera(new Vector3(100, 160, 600), new Vector3(300, 100, 300), 10);

	private SnapshotRender screen;
	private RenderCycles renderer;
	private ProjectManager projects;
	private User user;

	/** The built-in demo project (a room with a door, a window, a bed and a wardrobe; the catalog has no chair). */
	private Project demo() throws Exception {
		// The renderer and its managers come from an injected SnapshotRender, so the test drives
		// the same instances that screen uses. Built-in data is initialized before
		// createDemoProjects, and the demo is the first project in the user's root folder.
		screen = Application.inject(new SnapshotRender());
		renderer = field(screen, "renderer");
		projects = field(renderer, "projectManager");
		user = ((UserManager) field(renderer, "userManager")).getLoggedIn();
		await(((BuiltInDataManager) field(projects, "builtInDataManager")).initialize());
		projects.createDemoProjects();
		return await(projects.get(user, (Folder) null)).get(0);
	}

	@Test
	public void exportNamesCameraWallsAndModelWithItsMaterials() throws Exception {
		Project project = demo();
		RenderTask task = renderer.createRenderTask(project.getId(), null, RenderVariant.DRAFT, camera);
		File directory = new File(app.getCacheDir(), "export");
		ItemProject item = projects.getProjectItemInstant(user, project.getId());
		// The conversion runs on its own thread while this thread idles the main looper every 10
		// ms until it is done, so work the export posts to the main thread can still run.
		Future<RenderCyclesData> export = Executors.newSingleThreadExecutor().submit(() -> ((ToCyclesProject) field(renderer, "converter"))
				.convert(new ToCyclesProject.ItemConverterProject(directory, task, item)));
		while (!export.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		RenderCyclesData data = export.get();
		String xml = FileUtils.readFileToString(data.file, StandardCharsets.UTF_8);
		assertEquals(new File(directory, "project.xml"), data.file);
		assertTrue(xml.contains("<camera width=\"640\" height=\"480\""));
		assertTrue(xml.contains("<camera type=\"perspective\" nearclip="));
		int walls = 0;
		for (Item wall : item.getTreeList()) {
			if (!(wall instanceof ItemWall)) continue;
			walls++;
			// Each wall's two shader names are keyed by that wall object's hashCode, one for each
			// side.
			assertTrue(xml.contains("<shader name=\"__wall_" + wall.hashCode() + "_inside\""));
			assertTrue(xml.contains("<shader name=\"__wall_" + wall.hashCode() + "_outside\""));
		}
		// The demo room has at least four walls, so the loop cannot pass without checking any.
		assertTrue(walls >= 4);
		// the bed (catalog model 78): its mesh is included under its own material shader
		Matcher bed = Pattern.compile("shader=\"(item_[^\"]+)\">\\s*<include src=\"\\./model_78/([^\"]+)\"").matcher(xml);
		// Group 1 is the item shader that wraps the include, and it must also be declared. Group 2
		// is the mesh file, which must exist under the export directory.
		assertTrue(bed.find());
		assertTrue(xml.contains("<shader name=\"" + bed.group(1) + "\""));
		assertTrue(new File(directory, "model_78/" + bed.group(2)).isFile());
	}

	@Test
	public void draftRenderEndsInASnapshotAStoppedOneLeavesNoneAndAFailedOneEndsWithItsError() throws Exception {
		Project project = demo();
		SnapshotManager snapshots = field(screen, "snapshotManager");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The command starts the CyclesStandIn class in a separate JVM on the compiled test
		// classes, which are found relative to the working directory.
		String classes = new File("target/classes").getAbsolutePath();

		System.setProperty(RenderCycles.PROPERTY_COMMAND, "java -cp " + classes + " org.blender.cycles.CyclesStandIn");
		RenderTask task = renderer.createRenderTask(project.getId(), null, RenderVariant.DRAFT, camera);
		// Results are read from the task, not from the subscription, so both handlers do nothing.
		renderer.render(activity, task).subscribe(v -> { }, e -> { });
		waitFinished(task);
		assertNull(task.getError());
		assertEquals(1f, task.getProgress().getProgress(), 0f);
		// With no earlier snapshots, the list's first entry must be this render's output, and its
		// image file must exist.
		File image = snapshots.getSnapshotLocalImage(app, task.getProgress().output);
		assertTrue(image.isFile());
		assertEquals(task.getProgress().output.getId(), ((SnapshotLocal) await(snapshots.getList(user, (Long) null)).get(0)).getId());

		// The per-tile delay slows this run so the loop below can catch it past 30% progress and
		// stop it while it is still running.
		System.setProperty(RenderCycles.PROPERTY_COMMAND, "java -Dcycles.standin.tile.delay=400 -cp " + classes + " org.blender.cycles.CyclesStandIn");
		RenderTask stopped = renderer.createRenderTask(project.getId(), null, RenderVariant.DRAFT, camera);
		renderer.render(activity, stopped).subscribe(v -> { }, e -> { });
		while (stopped.getProgress() == null || stopped.getProgress().getProgress() < 0.3f) idle();
		assertTrue(renderer.isInProgress(stopped));
		renderer.stop(stopped);
		waitFinished(stopped);
		// Still one snapshot and one image file, so the stopped render stored neither.
		assertEquals(1, await(snapshots.getList(user, (Long) null)).size());
		assertEquals(1, image.getParentFile().list().length);

		// a renderer that fails after more on stderr than a pipe holds ends the task with that error
		File noisy = new File(app.getCacheDir(), "noisy.sh");
		// The script writes 200000 'e' characters to stderr and exits with status 1. The task's
		// error message must carry that output after the "Rendering failed: " prefix.
		FileUtils.writeStringToFile(noisy, "head -c 200000 /dev/zero | tr '\\0' e >&2\nexit 1\n", StandardCharsets.UTF_8);
		System.setProperty(RenderCycles.PROPERTY_COMMAND, "sh " + noisy.getAbsolutePath());
		RenderTask failed = renderer.createRenderTask(project.getId(), null, RenderVariant.DRAFT, camera);
		renderer.render(activity, failed).subscribe(v -> { }, e -> { });
		waitFinished(failed);
		assertTrue(failed.getError().getMessage().startsWith("Rendering failed: eee"));
	}

	/**
	 * Polls for up to 30 seconds, then asserts, so a render that never finishes fails the test
	 * instead of hanging it.
	 */
	private static void waitFinished(RenderTask task) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!task.isFinished() && System.currentTimeMillis() < end) idle();
		assertTrue(task.isFinished());
	}

	/**
	 * Runs what is queued on the main looper, then sleeps 20 ms so background threads have time to
	 * post more.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}
}
