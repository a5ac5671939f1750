/*
 * Lists a model's material sets and picks the default by sku. A set with a null sku never matches,
 * and a null defaultSku matches nothing, so getDefault then falls back to the first set.
 */
package com.obrera.library.model.item;

import java.util.ArrayList;

/**
 * The material sets of a model, in catalog order; one of them is the default.
 */
public class ItemMaterialSets extends ArrayList<ItemMaterialSet> {
	private final String defaultSku;

	public ItemMaterialSets(String defaultSku) {
		this.defaultSku = defaultSku;
	}

	/**
	 * The set whose sku is the default one, else the first set; null when there are none.
	 */
	public ItemMaterialSet getDefault() {
		for (ItemMaterialSet set : this) {
			if (set.sku != null && set.sku.equals(defaultSku)) {
				return set;
			}
		}
		return isEmpty() ? null : get(0);
	}
}
