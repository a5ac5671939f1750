/*
 * createRenderTask makes a task; render starts run once on the thread pool and returns the task's
 * change signals; stop marks the task and ends its watcher. run exports the scene, builds the
 * command line, starts the process and reads the watcher's final progress. The task's lock guards
 * started, stopped and watcher, so a stop during startup either keeps the process from starting or
 * finds its watcher. Whatever the outcome, run deletes the work folder and finishes the task.
 */
package com.obrera.library.services.renderrealistic;

import android.app.Activity;
import android.content.Context;

import com.obrera.library.model.User;
import com.obrera.library.model.converter.json.from.ToItemProject;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.utility.Formatter;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Renders a project on the device with the Cycles binary: the scene is exported into a work
 * folder, the binary renders it tile by tile and RenderProcessWatcher turns its output into
 * progress and a local snapshot. The binary's command line is the system property
 * PROPERTY_COMMAND (split at white space), else libcycles.so in the app's native library folder.
 */
@Singleton
public class RenderCycles {
	/**
	 * Split only at white space, so "cycles --threads 2" gives three words with cycles as the
	 * binary; quoting is not honoured.
	 */
	public static final String PROPERTY_COMMAND = "obrera.cycles.command";

	/**
	 * Lazy, so each run resolves only the one it needs, depending on whether it has data or an id.
	 */
	private final Lazy<ProjectManager> projectManager;
	private final Lazy<ToItemProject> converterFromJson;
	private final Formatter formatter;
	private final ToCyclesProject converter;
	private final SnapshotManager snapshotManager;
	private final UserManager userManager;

	@Inject
	public RenderCycles(Lazy<ProjectManager> projectManager, Lazy<ToItemProject> converterFromJson, Formatter formatter, ToCyclesProject converter, SnapshotManager snapshotManager, UserManager userManager) {
		this.projectManager = projectManager;
		this.converterFromJson = converterFromJson;
		this.formatter = formatter;
		this.converter = converter;
		this.snapshotManager = snapshotManager;
		this.userManager = userManager;
	}

	/**
	 * A project is given by its data or, when the data is null, by its id.
	 */
	public RenderTask createRenderTask(Long projectId, byte[] projectData, RenderVariant variant, RenderCamera camera) {
		return new RenderTask(projectId, projectData, variant, camera);
	}

	/**
	 * Starts the task on the first call only; each call returns the task's changes on the main
	 * thread, so a screen can watch a running task again after it was recreated.
	 */
	public Observable<Void> render(Activity activity, final RenderTask task) {
		// The application context outlives the screen, so the running task holds no activity.
		final Context context = activity.getApplicationContext();
		synchronized (task) {
			if (!task.started) {
				task.started = true;
				// The check and the flag share the lock, so concurrent calls start only one run.
				// The created observable never emits; all results travel on task.changes.
				Observable.create(subscriber -> run(context, task)).subscribeOn(SchedulersExtended.threadPool()).subscribe();
			}
		}
		// changes replays its latest signal, or its end, to a new subscriber. Signals carry no
		// value, so dropped ones lose nothing, since state is read from the task.
		return task.changes.onBackpressureDrop().observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Ends a running task; the snapshot it has saved so far is deleted. A finished task is left as
	 * it is.
	 */
	public void stop(RenderTask task) {
		if (task == null) return;
		final RenderProcessWatcher watcher;
		synchronized (task) {
			// A task that never started is not marked, so a later render still starts it.
			if (!task.started || task.isFinished()) return;
			task.stopped = true;
			// Null while the process is starting; run then sees stopped and skips starting it.
			watcher = task.watcher;
		}
		// Outside the task's lock: the watcher reports progress to the task under its own lock.
		if (watcher != null) watcher.finish();
	}

	public boolean isInProgress(RenderTask task) {
		return task != null && task.started && !task.stopped && !task.isFinished();
	}

	private void run(Context context, RenderTask task) {
		final File directory = new File(context.getCacheDir(), "render_" + System.identityHashCode(task));
		final User user = userManager.getLoggedIn();
		RenderProcessWatcher watcher = null;
		RenderProgress progress = null;
		Throwable error = null;

		// A folder left by an earlier run of the app could hold stale tiles.
		FileUtils.deleteQuietly(directory);

		try {
			// When both are given, the data is used.
			final ItemProject project = task.projectData != null
					? converterFromJson.get().convert(formatter.json(task.projectData), null)
					: projectManager.get().getProjectItemInstant(user, task.projectId);
			final RenderCyclesData data = converter.convert(new ToCyclesProject.ItemConverterProject(new File(directory, "scene"), task, project));
			// Every file in the tiles folder is read as a tile, so it holds nothing else.
			final File tiles = new File(directory, "tiles/tile.png");

			// The folder was just deleted, so false means it could not be made.
			if (!tiles.getParentFile().mkdirs()) {
				throw new IOException("Cannot create directory: " + tiles.getParentFile().getAbsolutePath());
			}

			final List<String> command = getCommand(context);
			final File binary = new File(command.get(0));
			final String tileSize = String.valueOf(task.variant.tileSize);

			// With tileSize 64 this adds --tile-width 64 --tile-height 64; the scene file goes
			// last.
			command.addAll(Arrays.asList("--background", "--samples", String.valueOf(data.samples), "--tile-width", tileSize, "--tile-height", tileSize, "--output", tiles.getAbsolutePath()));
			if (task.variant.denoising) command.add("--denoising");
			command.add(data.file.getAbsolutePath());

			synchronized (task) {
				if (!task.stopped) {
					// The process runs in the scene's folder, so relative paths it opens start
					// there.
					watcher = new RenderProcessWatcher(context, snapshotManager, user, new ProcessBuilder(command).directory(data.file.getParentFile()).start(), task, tiles, binary);
					task.watcher = watcher;
				}
			}
			if (watcher != null) {
				watcher.start();
				progress = watcher.getFinalProgress();
			}
		} catch (Throwable throwable) {
			error = throwable;
		}

		// The watcher is finished whether the run ended, failed or was stopped.
		if (watcher != null) watcher.finish();

		// A stopped render leaves nothing behind: its saved snapshot is deleted, deletion errors
		// are ignored, and the task completes with no error. The task keeps its last reported
		// progress, since finish keeps the progress when given null.
		if (task.stopped) {
			final RenderProgress last = watcher == null ? null : (progress != null ? progress : watcher.getFinalProgress());
			if (last != null && last.output != null) {
				snapshotManager.delete(context, user, last.output).subscribe(aVoid -> {}, throwable -> {});
			}
			progress = null;
			error = null;
		}

		FileUtils.deleteQuietly(directory);
		// Finished last, so observers see the end only after cleanup.
		task.finish(progress, error);
	}

	private static List<String> getCommand(Context context) {
		final String command = System.getProperty(PROPERTY_COMMAND);
		// A fresh ArrayList is built each time, since run appends arguments and Arrays.asList
		// alone is fixed-size.
		if (command == null || command.trim().isEmpty()) {
			return new ArrayList<>(Arrays.asList(new File(context.getApplicationInfo().nativeLibraryDir, "libcycles.so").getAbsolutePath()));
		}
		return new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
	}
}
