/*
 * Holds one catalog entry. Each field is final and set once by the constructor, and the dataItem
 * array and metadata are kept as passed in.
 */
package com.obrera.library.model.item.catalog;

/**
 * A catalog entry: dataItem is the item's gzipped JSON (as read by ToItemAutodetect and ToModel2D).
 */
public class CatalogItem {
	public final String id;
	public final boolean free;
	public final long categoryId;
	public final byte[] dataItem;
	public final CatalogItemMetadata metadata;

	public CatalogItem(String id, boolean free, long categoryId, byte[] dataItem, CatalogItemMetadata metadata) {
		this.id = id;
		this.free = free;
		this.categoryId = categoryId;
		this.dataItem = dataItem;
		this.metadata = metadata;
	}
}
