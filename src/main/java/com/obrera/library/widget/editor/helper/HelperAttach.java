/*
 * Records which room each non-window floor item lies in by testing the item's first drawable
 * bounds against each room's first drawable.
 */
package com.obrera.library.widget.editor.helper;

import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class HelperAttach {

	/**
	 * Skips null floor slots and considers only the ItemNs children of each floor.
	 */
	public void attach(ItemProject itemProject) {
		for (ItemFloor itemFloor : itemProject.getFloorArray()) {
			if (itemFloor != null) {
				for (Item item : itemFloor.getChildren()) {
					if (item instanceof ItemNs) {
						attach(itemFloor, (ItemNs) item);
					}
				}
			}
		}
	}

	public void attach(ItemFloor itemFloor, ItemNs item) {
		// Windows keep their current attachment, because this method never changes them.
		if (!(item instanceof ItemWindow)) {
			Item itemChildren[] = itemFloor.getChildren();
			DrawablesEditor drawables = item.getDrawableInstances();

			if (drawables != null) {
				RectF bounds = drawables.list[0].getBounds(new RectF());

				for (Item itemChild : itemChildren) {
					if (itemChild instanceof ItemRoom) {
						DrawablesEditor builder = itemChild.getDrawableInstances();
						DrawableRoom room;
						if (builder != null) {
							room = (DrawableRoom) builder.list[0];
							// The first room in child order whose drawable contains the bounds
							// wins and ends the search.
							if (room.contains(drawables.list[0].getBounds(bounds))) {
								item.setAttachedTo(itemChild.getUid());
								return;
							}
						}
					}
				}
			}
			// Reached when the item has no drawables or no room contains it, which clears any
			// earlier attachment.
			item.setAttachedTo(null);
		}
	}
}
