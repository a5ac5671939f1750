/*
 * Adds no fields or methods to ItemNs; both constructors only pass their arguments through.
 */
package com.obrera.library.model.item;

import com.obrera.library.model.item.model2d.Model2D;

/**
 * A model that can be shown open or closed, like a door that is not set into a wall.
 */
public class ItemOpenClose extends ItemNs {
	public ItemOpenClose(ItemOpenClose item, ProviderUid provider) {
		super(item, provider);
	}

	public ItemOpenClose(String uid, String modelId, Model2D model) {
		super(uid, modelId, model);
	}
}
