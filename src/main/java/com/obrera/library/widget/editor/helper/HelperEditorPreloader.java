/*
 * Holds four independent busy flags. Every setter recomputes the combined state and pushes it to
 * the catalog view helper and to the options menu. An update called off the main thread is posted
 * to the main thread, so the flags may be set from any thread.
 */
package com.obrera.library.widget.editor.helper;

import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.catalog.CatalogViewHelper;
import com.obrera.library.widget.editor.event.EditorProjectLoadedEvent;
import com.squareup.otto.Bus;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Tracks what the editor is busy with. While anything is in progress the catalog button shows
 * its spinner and the menu is disabled. The start-up loading ends with the first fully loaded
 * scene.
 */
class HelperEditorPreloader {
	private final HelperEditor helper;
	private boolean loadingProject = false;
	private boolean loading = false;
	private boolean sceneLoading = false;
	private boolean executingLongAction = false;

	HelperEditorPreloader(HelperEditor helper) {
		this.helper = helper;
	}

	void setLoadingProject(boolean loading) {
		loadingProject = loading;
		update();
	}

	void setLoading(boolean loading) {
		this.loading = loading;
		update();
	}

	void setSceneLoading(boolean loading) {
		sceneLoading = loading;
		update();
	}

	void setExecutingLongAction(boolean executing) {
		executingLongAction = executing;
		update();
	}

	boolean isLoadingInProgress() {
		return loadingProject || loading || sceneLoading || executingLongAction;
	}

	/**
	 * Clears only the general loading flag, and only once the loading data reports progress of 100
	 * or more. A null progress leaves the flag set.
	 */
	void reset(Editor.LoadingData loadingData) {
		if (loadingData != null && loadingData.progress != null && loadingData.progress >= 100) {
			loading = false;
		}
		update();
	}

	void postSceneLoading(ItemProject item, Bus bus) {
		// Sends the current scene-loading flag, so this one call serves for both the loading event
		// and the loaded event.
		bus.post(new EditorProjectLoadedEvent(item, sceneLoading));
	}

	private void update() {
		if (!com.obrera.library.services.utility.System.getIsMainThread()) {
			// The posted update reads the flags again when it runs, not when it was posted.
			AndroidSchedulers.mainThread().createWorker().schedule(this::update);
			return;
		}
		final CatalogViewHelper catalogViewHelper = helper.catalogViewHelper;
		// The catalog view helper may not exist yet, and the options menu is refreshed anyway.
		if (catalogViewHelper != null) {
			catalogViewHelper.setPreloader(isLoadingInProgress(), helper.isReadOnly());
		}
		helper.invalidateOptionsMenu();
	}
}
