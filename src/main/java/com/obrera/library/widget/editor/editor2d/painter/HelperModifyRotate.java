/*
 * Holds the item of one rotate drag and writes each new angle into its layout until stop.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

/**
 * Turns the selected item live around the vertical axis while the rotate button is dragged.
 */
class HelperModifyRotate {
	private final ItemLayout layout = new ItemLayout();
	private Item item = null;
	private boolean initialized = false;

	Item[] start(Item item) {
		this.item = item;
		initialized = true;
		return item == null ? new Item[0] : new Item[]{item};
	}

	void execute(float angle) {
		if (item != null) {
			// The angle is absolute: it replaces the rotation rather than adding to it.
			item.setLayout(item.getLayout(layout).setRotationY(angle));
		}
	}

	void stop() {
		item = null;
		initialized = false;
	}

	boolean getInitialized() {
		return initialized;
	}
}
