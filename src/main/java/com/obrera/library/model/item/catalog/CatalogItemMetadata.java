/*
 * Value holder for a catalog item's shop data. Its fields, and those of each MaterialSet, are
 * final and set once by their constructors, and materialSets is kept as the map passed in.
 */
package com.obrera.library.model.item.catalog;

import java.util.Map;

/**
 * Shop data of a catalog item: its title and category, and per material set sku a title and a
 * link.
 */
public class CatalogItemMetadata {
	public final String title;
	public final String category;
	public final Map<String, MaterialSet> materialSets;

	public CatalogItemMetadata(String title, String category, Map<String, MaterialSet> materialSets) {
		this.title = title;
		this.category = category;
		this.materialSets = materialSets;
	}

	/**
	 * Nothing here checks sku, title or url for null.
	 */
	public static class MaterialSet {
		public final String sku;
		public final String title;
		public final String url;

		public MaterialSet(String sku, String title, String url) {
			this.sku = sku;
			this.title = title;
			this.url = url;
		}
	}
}
