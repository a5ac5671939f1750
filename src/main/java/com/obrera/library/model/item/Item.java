/*
 * Base for every editable plan element, forming a tree through getChildren, which subclasses
 * override. Each item owns a private layout and, lazily, a set of editor drawables. These
 * drawables are laid out from that layout on creation and again on each layout change. Recursive
 * helpers walk the tree to flatten it, to find items by uid, to find the largest numeric uid, and
 * to replace missing or duplicate uids.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class Item {
	/**
	 * This layout is never handed out; getLayout and setLayout copy values in or out.
	 */
	private final ItemLayout layout = new ItemLayout();

	private String uid;
	private DrawablesEditor drawables = null;
	private Item parentItem = null;

	public Item (final String uid) {
		this.uid = uid;
	}

	/**
	 * With a null provider the copy keeps the source uid; otherwise the provider supplies a new
	 * one. Only the layout is copied, so the copy has no drawables or parent.
	 */
	public Item (final Item item, ProviderUid providerUid) {
		this(providerUid == null ? item.uid : providerUid.createUid());
		item.getLayout(layout);
	}

	public String getUid () {
		return uid;
	}

	/**
	 * Drawables are created on first call; a subclass returning null leaves the cache empty, so
	 * creation is retried on every later call.
	 */
	public DrawablesEditor getDrawableInstances () {
		if (drawables == null) {
			if ((drawables = createDrawables()) != null) {
				initializeDrawable(drawables);
			}
		}
		return drawables;
	}

	/**
	 * Drops the cached drawables and rebuilds them at once, so layout and setup run again.
	 */
	void resetDrawable () {
		if (drawables != null) {
			drawables = null;
		}
		getDrawableInstances();
	}

	/**
	 * Collects the drawables of this item and all its descendants, in tree order; items without
	 * drawables add nothing.
	 */
	public List<DrawableEditor> getDrawableInstanceTreeList () {
		final List<Item> list = getTreeList();
		final List<DrawableEditor> result = new ArrayList<>();
		for (Item item : list) {
			DrawablesEditor drawables = item.getDrawableInstances();
			if (drawables != null) {
				Collections.addAll(result, drawables.list);
			}
		}
		return result;
	}

	protected void initializeDrawable (final DrawablesEditor drawable) {
		if (drawable != null) {
			for (int index = 0;index < drawable.list.length; index++) {
				drawable.list[index].layout(layout);
			}
		}
	}

	protected DrawablesEditor getDrawables () {
		return drawables;
	}

	protected DrawablesEditor createDrawables () {
		return null;
	}

	public Item[] getChildren () {
		return null;
	}

	/**
	 * Pre-order depth-first walk: this item first, then each non-null child's subtree in array
	 * order.
	 */
	public List<Item> getTreeList () {
		List<Item> list = new ArrayList<Item>();
		list.add(this);
		Item[] children = getChildren();
		if (children != null) {
			for (final Item item : children) {
				if (item != null) {
					list.addAll(item.getTreeList());
				}
			}
		}
		return list;
	}

	/**
	 * Searches descendants only, never this item, checking each direct child before going into its
	 * subtree.
	 */
	public Item getChild (String uid) {
		if (uid == null) {
			return null;
		}
		Item[] list = getChildren();
		if(list != null) {
			for (final Item item : list) {
				if(item != null) {
					if(uid.equals(item.getUid())) {
						return item;
					}
					Item child = item.getChild(uid);
					if (child != null) {
						return child;
					}
				}
			}
		}
		return null;
	}

	public void setLayout (final ItemLayout layout) {
		this.layout.set(layout);
		// Listeners receive the argument, not the internal copy.
		onLayoutChanged(layout);
	}

	protected void onLayoutChanged (final ItemLayout layout) {
		if (this.drawables != null) {
			for (int i = 0;i < drawables.list.length; i++) {
				drawables.list[i].layout(layout);
			}
		}
	}

	public ItemLayout getLayout (final ItemLayout output) {
		return output.set(layout);
	}

	Vector2 getLayoutPosition (final Vector2 output) {
		layout.getPosition(output);
		return output;
	}

	/**
	 * The uid's first character is dropped before parsing, so "i42" gives 42; a uid that does not
	 * parse counts as 0. The result is the maximum over the whole subtree.
	 */
	long getMaxUidNumber () {
		long value = 0;
		if (uid != null) {
			try {
				value = Long.valueOf(uid.substring(1));
			} catch (NumberFormatException ignore) {}
		}
		Item[] children = getChildren();
		if (children != null) {
			for (final Item item : children) {
				if (item != null) {
					value = Math.max(item.getMaxUidNumber(), value);
				}
			}
		}
		return value;
	}

	/**
	 * Walks the tree in pre-order; the first item seen keeps a uid, and any later item with the
	 * same uid, or with none, receives a fresh one from the project. The map ends up holding every
	 * uid in the subtree.
	 */
	void fixDuplicateUids (final Map<String, Item> map, final ItemProject project) {
		if (uid == null || map.containsKey(uid)) {
			uid = project.getNextFreeUid();
		}
		map.put(uid, this);
		Item[] children = getChildren();
		if(children != null) {
			for (final Item item : children) {
				if (item != null) {
					item.fixDuplicateUids(map, project);
				}
			}
		}
	}

	public void setParentItem (final Item parentItem) {
		this.parentItem = parentItem;
	}

	public Item getParentItem () {
		return parentItem;
	}
}
