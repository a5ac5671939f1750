/*
 * Turns a catalog item into its drag-and-drop uri, and turns such a uri back into a new item. The
 * building itself is left to the built-in data manager, which is fetched lazily on first use.
 */
package com.obrera.library.model.item.builder;

import android.net.Uri;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Catalog items travel (drag and drop, lists) as uris "p5d://<catalog item id>".
 */
@Singleton
public class ItemBuilder {
	public static final String SCHEME = "p5d";

	@Inject
	protected Lazy<BuiltInDataManager> builtInDataManager;

	@Inject
	public ItemBuilder() {
	}

	public static Uri createItemUri(CatalogItem item) {
		return Uri.parse(SCHEME + "://" + item.id);
	}

	/**
	 * Null for another scheme or an id the catalog cannot build.
	 */
	public Item createItemFromUri(Uri uri, ItemFloor floor, ProviderUid provider) {
		if (uri == null || !SCHEME.equals(uri.getScheme())) {
			return null;
		}
		String id = uri.getSchemeSpecificPart();
		while (id.startsWith("/")) {
			id = id.substring(1);
		}
		// The floor and the uid provider are passed on unchanged to the manager that builds the
		// item.
		return builtInDataManager.get().createItem(id, floor, provider);
	}
}
