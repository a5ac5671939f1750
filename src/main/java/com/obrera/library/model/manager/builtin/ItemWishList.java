/*
 * Represents one wish list row as an immutable value: the catalog item, an optional material set
 * that supplies sku, url and title, and a count that starts at 1. A row with a different count is
 * made by copying an existing row with the second constructor, and the list title shows that
 * count.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.catalog.CatalogItemMetadata;

/**
 * A wish list row: a catalog item in one material set (sku), with how many the project holds.
 */
public class ItemWishList {
	public final CatalogItem item;
	private final CatalogItemMetadata.MaterialSet materialSet;
	private final int count;

	public ItemWishList(CatalogItem item, CatalogItemMetadata.MaterialSet materialSet) {
		this.item = item;
		this.materialSet = materialSet;
		this.count = 1;
	}

	/**
	 * Copies the item and material set from the given row and takes only the count from the
	 * caller, since every field is final.
	 */
	public ItemWishList(ItemWishList itemWishList, int count) {
		this.item = itemWishList.item;
		this.materialSet = itemWishList.materialSet;
		this.count = count;
	}

	public String getSku() {
		return materialSet == null ? null : materialSet.sku;
	}

	public String getUrl() {
		return materialSet == null ? null : materialSet.url;
	}

	/**
	 * The set's own title, else the item's.
	 */
	public String getTitle() {
		return materialSet != null && materialSet.title != null ? materialSet.title : item.metadata == null ? null : item.metadata.title;
	}

	public String getTitleForList() {
		// Appends the count only above 1, e.g. title "Chair" with count 3 gives "Chair × 3", and
		// with count 1 just "Chair".
		return count > 1 ? getTitle() + " \u00d7 " + count : getTitle();
	}

	public int getCount() {
		return count;
	}

	public String getItemId() {
		return item.id;
	}
}
