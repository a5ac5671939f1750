/*
 * Writes a flip value into an item's layout and, in 3D only, reapplies that layout.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

public class FlipAction extends EditAction {
	private final int flip;

	public FlipAction(String uid, int flip) {
		super(uid);

		this.flip = flip;
	}

	@Override
	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		if (item != null) {
			// The current layout is read into a new ItemLayout, given the flip value, and set back
			// on the item.
			item.setLayout(item.getLayout(new ItemLayout()).setFlip(flip));
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		if (item != null && provider.scene3D != null) {
			provider.scene3D.modifyLayout(item, true);
		}
	}
}
