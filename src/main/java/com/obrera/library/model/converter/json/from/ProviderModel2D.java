/*
 * Memoizes model lookups per instance. The first get for an id asks the built-in data for the
 * catalog item and then its 2D model; later gets reuse the stored result.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The 2D models of catalog items by model id, each read once per provider (one provider serves one
 * conversion). Null for an id the catalog does not hold.
 */
public class ProviderModel2D {
	@Inject
	protected Lazy<BuiltInDataManager> builtInDataManager;

	private final Map<String, Model2D> cache = new HashMap<>();

	public Model2D get(String modelId) {
		// containsKey is used rather than a null test, so an id that is missing from the catalog
		// is cached as null and looked up only once.
		if (!cache.containsKey(modelId)) {
			final CatalogItem item = builtInDataManager.get().getCatalogItem(modelId);
			cache.put(modelId, item == null ? null : builtInDataManager.get().getModel2D(item));
		}
		return cache.get(modelId);
	}
}
