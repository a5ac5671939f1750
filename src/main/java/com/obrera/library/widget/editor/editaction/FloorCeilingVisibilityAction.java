/*
 * Sets whether a room's floor and ceiling are shown, then refreshes the affected view.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class FloorCeilingVisibilityAction extends EditAction {
	private final boolean floorVisible, ceilingVisible;

	public FloorCeilingVisibilityAction(String uid, boolean floorVisible, boolean ceilingVisible) {
		super(uid);

		this.floorVisible = floorVisible;
		this.ceilingVisible = ceilingVisible;
	}

	@Override
	public void execute(EditActionProvider provider) {
		ItemRoom itemRoom = provider.getItem(uid);

		// The item stores hidden flags, so the visible values are negated.
		itemRoom.setFloorHidden(!floorVisible);
		itemRoom.setCeilingHidden(!ceilingVisible);
	}

	@Override
	public void update(EditActionProvider provider) {
		ItemRoom item = provider.getItem(uid);

		// In 2D only the room's drawables are reset; in 3D the room's model is queued for
		// reloading instead.
		if (provider.scene2D != null) {
			item.resetDrawables();
		} else if (provider.scene3D != null) {
			Model3DLoaderTask.queue(provider.getItem(uid), provider, null).subscribe();
		}
	}
}
