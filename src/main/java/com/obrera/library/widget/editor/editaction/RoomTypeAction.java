/*
 * Changes a room's type using the built-in data manager; an unknown uid or a non-room item leaves
 * the model unchanged.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;

public class RoomTypeAction extends EditAction {

	private final String type;

	public RoomTypeAction(String uid, String type) {
		super(uid);
		this.type = type;
	}

	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		if(item != null && item instanceof ItemRoom)
			((ItemRoom)item).setType(type, provider.builtInDataManager);
	}
}
