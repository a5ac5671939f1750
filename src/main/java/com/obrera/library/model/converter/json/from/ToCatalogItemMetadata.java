/*
 * Stateless converter, so one shared singleton serves every caller. It walks the material-set
 * object key by key and then builds the metadata from the top-level fields.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.item.catalog.CatalogItemMetadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * {"title", "category", "materialSets": {sku: {"title", "url"}}}; null gives null.
 */
@Singleton
public class ToCatalogItemMetadata implements Converter<JSONObject, CatalogItemMetadata> {

	@Inject
	public ToCatalogItemMetadata() {
	}

	@Override
	public CatalogItemMetadata convert(JSONObject json) {
		if (json == null) {
			return null;
		}
		final Map<String, CatalogItemMetadata.MaterialSet> sets = new HashMap<>();
		final JSONObject list = json.optJSONObject("materialSets");
		if (list != null) {
			for (Iterator<String> keys = list.keys(); keys.hasNext(); ) {
				final String sku = keys.next();
				final JSONObject set = list.optJSONObject(sku);
				// A sku whose value is not an object still gets an entry, with a null title and a
				// null url.
				sets.put(sku, new CatalogItemMetadata.MaterialSet(sku, set == null ? null : set.optString("title", null), set == null ? null : set.optString("url", null)));
			}
		}
		// A missing title stays null, while a missing category becomes an empty string.
		return new CatalogItemMetadata(json.optString("title", null), json.optString("category", ""), sets);
	}
}
