/*
 * Loads a project into a ProjectLoadInfo from screen arguments, an id or a model, and saves it
 * back. All of this goes through one static cache of model, plan and source uri, guarded by lock.
 * Every load path that reads a plan fills the cache, so a later load of the same project gets the
 * kept objects instead of a fresh read, and save refreshes the cache too. The cache is static, so
 * it outlives each instance. readOnly belongs to one instance and must be set before save.
 */
package com.obrera.library.widget.editor.helper;

import android.app.Activity;
import android.os.Bundle;

import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Loads and saves the project being edited. The project in use is kept for the editor session,
 * so the 2D and 3D editors, the settings dialog and the purchase flow share one copy; entering
 * the editor anew clears it. A user the purchase check keeps from saving only gets the copy kept
 * here, which is stored once paid (saveFromCache). Read-only projects are never stored.
 *
 * Screen arguments: "id" (String) for a stored project; "project_uri" (with "project_title")
 * for a shared one; without both, the project not stored yet: "project_data" (bytes) and
 * "project_title", or a new project.
 */
public class HelperProjectPersistence {
	/**
	 * Guards the three cached fields together, so they are always read and written as one set.
	 */
	private static final Object lock = new Object();
	private static Project cachedModel = null;
	private static ItemProject cachedItem = null;
	/**
	 * Non-null only for a project opened from a uri, which also keeps that project out of
	 * saveFromCache.
	 */
	private static String cachedUri = null;
	private boolean readOnly = false;

	public static void clear() {
		synchronized (lock) {
			cachedModel = null;
			cachedItem = null;
			cachedUri = null;
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, Bundle arguments) {
		if (arguments == null) {
			return Observable.error(new ErrorMessageException(R.string.error_loading_project));
		}
		final String uri = arguments.getString("project_uri");
		if (uri != null) {
			final ProjectLoadInfo cached = getCached(null, uri);
			// A cached uri project is delivered on the main thread; otherwise the project is
			// fetched and cached together with its uri.
			return cached != null ? Observable.just(cached).observeOn(AndroidSchedulers.mainThread()) : projectManager.get(uri).flatMap(model -> loadItem(projectManager, model, uri));
		}
		final String id = arguments.getString("id");
		// getCached(null, null) finds the cached project that is not stored yet. Coming back with
		// neither id nor uri reuses that project instead of creating another.
		if (id == null && getCached(null, null) == null) {
			// A project not stored yet comes with its data, or is a new one.
			final String title = arguments.getString("project_title");
			final byte[] data = arguments.getByteArray("project_data");
			return (data == null ? projectManager.createNew(userManager.getLoggedIn(), false) : projectManager.create(userManager.getLoggedIn(), false, title, data))
					.flatMap(model -> {
						if (title != null) {
							// A title in the arguments replaces the model's title, for new
							// projects as well.
							model.title = title;
						}
						return loadItem(projectManager, model, null);
					});
		}
		return load(projectManager, userManager, id);
	}

	/**
	 * A null id stands for the project of this session that is not stored yet. A stored project
	 * that is not found gives a result with a null model.
	 */
	public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, String id) {
		final ProjectLoadInfo cached = getCached(id, null);
		if (cached != null) {
			// Delivered on the main thread's next turn, as a stored project is: callers set up
			// their views first.
			return Observable.just(cached).observeOn(AndroidSchedulers.mainThread());
		} else if (id == null) {
			// Reached when no unstored project is cached, since a null id cannot be parsed.
			return Observable.error(new ErrorMessageException(R.string.error_loading_project));
		}
		final long projectId;
		try {
			// A non-numeric id makes the observable fail with NumberFormatException rather than
			// throwing here.
			projectId = Long.parseLong(id);
		} catch (NumberFormatException e) {
			return Observable.error(e);
		}
		return projectManager.get(userManager.getLoggedIn(), projectId).flatMap(model -> model == null
				? Observable.just(new ProjectLoadInfo(null, null))
				: loadItem(projectManager, model, null));
	}

	/**
	 * Reads the stored row's title and server uid again, into a copy: reading the row into the
	 * project in use would undo a change to it that is not written yet (a title just renamed).
	 * The plan is the one in use.
	 */
	public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, Project model) {
		final ItemProject item;
		synchronized (lock) {
			// The plan is taken only when model is the very object in the cache; otherwise item is
			// null.
			item = cachedModel == model ? cachedItem : null;
		}
		if (model.getId() == null) {
			// A model that is not stored has no row to read, so the model itself is given back.
			return Observable.just(new ProjectLoadInfo(model, item));
		}
		final Object[] arguments = {UserManager.getUserId(userManager.getLoggedIn()), String.valueOf(model.getId())};
		return RxUtils.background(subscriber -> {
			// Selects only the title and uid from the logged-in user's row with this id that is
			// not deleted.
			subscriber.onNext(new ProjectLoadInfo(new Select("title", "uid").from(Project.class).where("user_id = ? AND id = ? AND deleted != 1", arguments).<Project>executeSingle(), item));
			subscriber.onCompleted();
		});
	}

	private Observable<ProjectLoadInfo> loadItem(ProjectManager projectManager, Project model, String uri) {
		// The cache is written only once the plan arrives, so a failed read keeps the previous
		// entry.
		return projectManager.getProjectItem(model).map(item -> {
			synchronized (lock) {
				cachedModel = model;
				cachedItem = item;
				cachedUri = uri;
			}
			return new ProjectLoadInfo(model, item);
		});
	}

	private static ProjectLoadInfo getCached(String id, String uri) {
		synchronized (lock) {
			if (cachedModel == null || cachedItem == null) {
				return null;
			}
			final Long cachedId = cachedModel.getId();
			// A uri is matched against the cached uri. An id is matched against the cached id as
			// text, so "42" matches 42. With neither, only a project that is not stored and did
			// not come from a uri matches.
			final boolean match = uri != null ? uri.equals(cachedUri)
					: id != null ? cachedId != null && id.equals(String.valueOf(cachedId))
					: cachedUri == null && cachedId == null;
			return match ? new ProjectLoadInfo(cachedModel, cachedItem) : null;
		}
	}

	public void save(ApplicationConfiguration configuration, ProjectManager projectManager, UserManager userManager, Project model, ItemProject item, boolean delay) {
		// Read-only mode also leaves the cache unchanged.
		if (readOnly || model == null || item == null) {
			return;
		}
		synchronized (lock) {
			if (cachedModel != model) {
				// A different model is no longer tied to the old uri, so it becomes one that
				// saveFromCache can store.
				cachedUri = null;
			}
			cachedModel = model;
			cachedItem = item;
		}
		// Without purchase access only the cache is updated, and save results and errors are not
		// passed on.
		if (configuration.purchaseUnlocksItems() || userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {
			// Subscribed on the thread the project's saves are written on, so the row it reads again
			// holds the saves queued before it (a title just renamed).
			projectManager.setProjectData(userManager.getLoggedIn(), model, item, delay).subscribeOn(SchedulersExtended.sequential()).subscribe(saved -> {}, throwable -> {});
		}
	}

	/**
	 * Stores the project kept for this session and gives its id, or null when there is none.
	 */
	public Observable<Long> saveFromCache(ProjectManager projectManager, UserManager userManager) {
		final Project model;
		final ItemProject item;
		synchronized (lock) {
			// A project opened from a uri is never stored from here.
			model = cachedUri == null ? cachedModel : null;
			item = cachedItem;
		}
		if (model == null || item == null) {
			// Emits one null rather than completing empty, so a subscriber always gets a value.
			return Observable.just(null);
		}
		return projectManager.setProjectData(userManager.getLoggedIn(), model, item, false).map(saved -> saved.getId());
	}

	public Observable<String> saveToFile(ProjectManager projectManager, Activity activity, Project model, ItemProject item) {
		return projectManager.saveProjectToFile(model, item);
	}

	/**
	 * Renames the kept copy of the project with that id, or of the project not stored yet.
	 */
	public void setTitle(Long id, String title) {
		synchronized (lock) {
			// Matches by id as getCached does, with null standing for the project that is not
			// stored yet. Any other project is left alone.
			if (cachedModel != null && (id == null ? cachedModel.getId() == null : id.equals(cachedModel.getId()))) {
				cachedModel.title = title;
			}
		}
	}
}
