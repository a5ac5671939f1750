/*
 * Pairs a sku with its materials. The plain constructor keeps the given array itself. The copy
 * constructor builds a new array of cloned materials, and keeps null entries and a null array as
 * null.
 */
package com.obrera.library.model.item;

/**
 * A named (sku) combination of materials that a catalog model is sold in.
 */
public class ItemMaterialSet {
	public final String sku;
	public final ItemMaterial[] materials;

	public ItemMaterialSet(String sku, ItemMaterial[] materials) {
		this.sku = sku;
		this.materials = materials;
	}

	public ItemMaterialSet(ItemMaterialSet set) {
		this.sku = set.sku;
		if (set.materials == null) {
			this.materials = null;
		} else {
			this.materials = new ItemMaterial[set.materials.length];
			for (int i = 0; i < materials.length; i++) {
				materials[i] = ItemMaterial.clone(set.materials[i]);
			}
		}
	}
}
