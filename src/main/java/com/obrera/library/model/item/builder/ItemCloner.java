/*
 * Picks the copy constructor that matches an item's runtime type, then attaches the copy to the
 * given floor. The array form repeats this for each element.
 */
package com.obrera.library.model.item.builder;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;

import java.lang.reflect.Array;

/**
 * Deep copies through each item's copy constructor. Without a uid provider the copy keeps the
 * uids; a given floor becomes the copy's parent.
 */
public class ItemCloner {

	@SuppressWarnings("unchecked")
	public static <T extends Item> T clone(T item, ItemFloor parent, ProviderUid provider) {
		final Item result;
		// Subtypes must be tested before the types they extend: a window is caught by the
		// ItemWindow branch before the ItemNs branch could copy it as a plain ItemNs. A new
		// subtype must go above its supertype.
		if (item instanceof ItemRoom) {
			// A room receives its parent through its own constructor and returns at once, so
			// setParentItem is never called on it.
			return (T) new ItemRoom((ItemRoom) item, parent, provider);
		} else if (item instanceof ItemGround) {
			result = new ItemGround((ItemGround) item, provider);
		} else if (item instanceof ItemRuler) {
			result = new ItemRuler((ItemRuler) item, provider);
		} else if (item instanceof ItemWall) {
			result = new ItemWall((ItemWall) item, provider);
		} else if (item instanceof ItemPoint) {
			result = new ItemPoint((ItemPoint) item, provider);
		} else if (item instanceof ItemDoor) {
			result = new ItemDoor((ItemDoor) item, provider);
		} else if (item instanceof ItemWindow) {
			result = new ItemWindow((ItemWindow) item, provider);
		} else if (item instanceof ItemOpenClose) {
			result = new ItemOpenClose((ItemOpenClose) item, provider);
		} else if (item instanceof ItemNs) {
			result = new ItemNs((ItemNs) item, provider);
		} else if (item instanceof ItemPr) {
			result = new ItemPr((ItemPr) item, provider);
		} else if (item instanceof ItemFloor) {
			result = new ItemFloor((ItemFloor) item, provider);
		} else {
			// A null item matches no branch and ends here with the message "Cannot clone null".
			throw new IllegalArgumentException("Cannot clone " + (item == null ? null : item.getClass().getName()));
		}
		// With a null parent, the copy keeps whatever parent its copy constructor set.
		if (parent != null) {
			result.setParentItem(parent);
		}
		return (T) result;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Item> T[] clone(Class<T> type, T[] items, ItemFloor parent, ProviderUid provider) {
		// Array.newInstance gives the result the runtime component type, so it really is a T[]. An
		// empty input gives an empty array, and a null element throws as a single clone would.
		T[] result = (T[]) Array.newInstance(type, items.length);
		for (int i = 0; i < items.length; i++) {
			result[i] = clone(items[i], parent, provider);
		}
		return result;
	}
}
