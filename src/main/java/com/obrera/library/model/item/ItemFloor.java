/*
 * A floor holds a flat array of child items, such as rooms, walls, points and windows, and caches
 * its window list and its height. Every method that replaces the array clears both caches. The
 * copy constructor clones each item and then re-targets each cloned window's wall reference from
 * the old wall uids to the new ones.
 */
package com.obrera.library.model.item;

import com.obrera.library.model.item.builder.ItemCloner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemFloor extends Item {
	public String title = null;

	/**
	 * Starts empty rather than null, so the loops work on a new floor.
	 */
	private Item[] list = {};
	private ItemWindow[] listWindows = null;
	/**
	 * A null height means it must be recomputed on the next getHeight call.
	 */
	private Float height = null;

	public ItemFloor (final ItemFloor copy, ProviderUid provider) {
		super(copy, provider);
		title = copy.title;
		list = new Item[copy.list.length];

		Map<String, String> wallNewList = new HashMap<>();
		for (int i = 0; i < list.length; i++) {
			Item item = copy.list[i];
			if (item == null) {
				continue;
			}
			// Null slots in the source stay null in the copy, at the same index.
			list[i] = ItemCloner.clone(item, this, provider);

			// Old and new room children are paired by index, so the wall map is built only when
			// both rooms have the same child count.
			if (list[i] instanceof ItemRoom) {
				Item[] roomNew = list[i].getChildren();
				Item[] roomOld = copy.list[i].getChildren();
				if (roomNew == null || roomOld == null || roomNew.length != roomOld.length) {
					continue;
				}
				for (int ii = 0; ii < roomNew.length; ii++) {
					wallNewList.put(roomOld[ii].getUid(), roomNew[ii].getUid());
				}
			}
		}

		if (!wallNewList.isEmpty()) {
			for (Item item : list) {
				// A window attached to a wall outside the copied rooms keeps its old uid.
				if (item instanceof ItemWindow) {
					String id = ((ItemWindow)item).getAttachedTo();
					if (id != null && wallNewList.containsKey(id)) {
						((ItemWindow)item).setAttachedTo(wallNewList.get(id));
					}
				}
			}
		}
		listWindows = null;
	}

	public ItemFloor (final String uid) {
		super(uid);
	}

	public void setItems (final List<Item> items) {
		list = items.toArray(new Item[items.size()]);
		listWindows = null;
		height = null;
	}

	/**
	 * A position equal to an index inserts the item before the element at that index. A null,
	 * negative or too-large position appends it, through the contains check below.
	 */
	public void addItem (final Item item, Integer position) {
		List<Item> itemsList = new ArrayList<Item>();

		for (int i = 0; i < list.length; i++) {
			if (position != null && i == position) {
				itemsList.add(item);
			}
			itemsList.add(list[i]);
		}

		if (!itemsList.contains(item)) {
			itemsList.add(item);
		}
		list = itemsList.toArray(new Item[itemsList.size()]);
		listWindows = null;
		height = null;
	}

	public void removeItem (final Item item) {
		// Points and walls are never removed from a floor here.
		if (item instanceof ItemPoint || item instanceof ItemWall) {
			return;
		}

		List<Item> itemsList = new ArrayList<Item>();

		for (Item i : list) {
			// Every entry equal to the item is dropped, not just the first.
			if (!i.equals(item)) {
				itemsList.add(i);
			}
		}

		list = itemsList.toArray(new Item[itemsList.size()]);
		listWindows = null;
		height = null;
	}

	@Override
	public Item[] getChildren () {
		return list;
	}

	/**
	 * Identity check on direct children only.
	 */
	public boolean isChild (final Item item) {
		for (Item i : list) {
			if (i == item) {
				return true;
			}
		}
		return false;
	}

	public void resetHeight () {
		height = null;
	}

	/**
	 * The height is the largest room height, or 0 when there are no rooms.
	 */
	public float getHeight () {
		if (height == null) {
			float value = 0f;
			for (Item item : list) {
				if (item instanceof ItemRoom) {
					value = Math.max(value, ((ItemRoom)item).height);
				}
			}
			height = value;
		}
		return height;
	}

	public ItemWindow[] getWindows () {
		if (listWindows == null) {
			List<ItemWindow> windows = new ArrayList<>();

			for (Item item : list) {
				if (item instanceof ItemWindow) {
					windows.add((ItemWindow)item);
				}
			}
			listWindows = windows.toArray(new ItemWindow[windows.size()]);
		}
		return listWindows;
	}

	public ItemPoint[] getPoints (boolean rooms) {
		List<ItemPoint> points = new ArrayList<ItemPoint>();
		for (Item item : list) {
			// Both conditions together mean the item counts when its being a room matches rooms:
			// true keeps only rooms, false keeps only non-rooms.
			if ((!rooms || item instanceof ItemRoom) && (rooms || !(item instanceof ItemRoom))) {
				Item[] walls = item.getChildren();
				if (walls != null) {
					for (Item wall : walls) {
						Item[] ends = wall.getChildren();
						// Each wall adds its first two children as points, so a point shared by
						// walls appears once per wall.
						points.add((ItemPoint)ends[0]);
						points.add((ItemPoint)ends[1]);
					}
				}
			}
		}
		return points.toArray(new ItemPoint[points.size()]);
	}

	/**
	 * Returns the index of the first direct child with that uid, or null.
	 */
	public Integer getItemPosition (final String uid) {
		if (uid != null) {
			for (int i = 0; i < list.length; i++) {
				if (uid.equals(list[i].getUid())) {
					return i;
				}
			}
		}
		return null;
	}
}
