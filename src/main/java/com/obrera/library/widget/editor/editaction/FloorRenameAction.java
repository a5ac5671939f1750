/*
 * An undoable step that sets a floor's title by uid and then asks the editor to refresh its list
 * of floors.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;

public class FloorRenameAction extends EditAction {
	private final String title;

	public FloorRenameAction(String uid, String title) {
		super(uid);
		this.title = title;
	}

	@Override
	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);
		// An unknown uid, or an item that is not a floor, leaves everything unchanged.
		if (item instanceof ItemFloor) {
			((ItemFloor) item).title = title;
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		// Nothing in the scene shows the title; the floors list is told to refresh.
		provider.helper.postFloorsModifiedEvent();
	}
}
