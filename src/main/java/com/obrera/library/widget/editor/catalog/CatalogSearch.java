/*
 * Runs catalog searches while search mode is on. setEnabled shows or hides the results view and
 * the field. While enabled, it subscribes to the field's text changes, waits for typing to pause,
 * asks the SearchManager, and passes the results through the loader into the results view on the
 * main thread. The subscription is the only shared state, and each setEnabled call ends the
 * previous one, so at most one search chain is live.
 */
package com.obrera.library.widget.editor.catalog;

import android.view.View;
import android.widget.FrameLayout;

import com.obrera.library.model.manager.SearchManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.search.SearchResults;
import com.obrera.library.widget.editor.catalog.adapter.CatalogAdapter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Catalog search: while enabled, the text of the search field is looked up and the categories and
 * items found are listed over the catalog pages.
 */
class CatalogSearch {
	/**
	 * Quiet time, in milliseconds, after the last edit before the text is searched.
	 */
	private static final int DELAY_MS = 300;
	private final SearchManager searchManager;
	private final CatalogSearchFieldView viewField;
	private final CatalogSearchResultsView viewResults;
	private final CatalogLoader loader;
	/**
	 * The live search chain; null while search is off.
	 */
	private Subscription subscription = null;
	private boolean enabled = false;

	CatalogSearch(SearchManager searchManager, CatalogSearchFieldView viewField, FrameLayout container, BitmapTargetManager bitmapTargetManager, CatalogLoader loader, CatalogAdapter.OnItemClickListener listener) {
		this.searchManager = searchManager;
		this.viewField = viewField;
		this.loader = loader;
		// Created here and added over the whole container with MATCH_PARENT, hidden until search
		// is enabled, so the results cover the catalog pages.
		viewResults = new CatalogSearchResultsView(container.getContext(), bitmapTargetManager, listener);
		viewResults.setVisibility(View.GONE);
		container.addView(viewResults, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// The chain is ended before setActive(false) clears the field, so the empty text that
		// clearing emits never starts a search.
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
		viewResults.setItems(new ArrayList());
		viewResults.setVisibility(enabled ? View.VISIBLE : View.GONE);
		viewField.setActive(enabled);
		// switchMap drops a running search when newer text arrives, so only results for the latest
		// text reach show.
		if (enabled) {
			// Typing restarts the wait, so a search runs only once the text has settled.
			subscription = viewField.changed()
					.debounce(DELAY_MS, TimeUnit.MILLISECONDS)
					.switchMap(searchManager::search)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::show, throwable -> {});
		}
	}

	private void show(SearchResults results) {
		// Drops a result that reaches the main thread after search was turned off, so the cleared
		// list stays empty.
		if (enabled) {
			viewResults.setItems(loader.loadSearchResults(results));
		}
	}
}
