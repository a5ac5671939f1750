/*
 * Hides or shows one wall in execute; update resets the walls of its parent room and, with a 3D
 * scene, rebuilds them.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

public class WallVisibilityAction extends EditAction {

	private final boolean visible;

	public WallVisibilityAction(String uid, boolean visible) {
		super(uid);
		this.visible = visible;
	}

	public void execute(EditActionProvider provider) {
		ItemWall item = (ItemWall)provider.getItem(uid);
		if(item != null)
			item.hidden = !visible;
	}

	public void update(EditActionProvider provider) {
		ItemWall itemWall = (ItemWall)provider.getItem(uid);
		if(itemWall != null){
			ItemRoom itemRoom = (ItemRoom)itemWall.getParentItem();
			if(itemRoom != null){
				itemRoom.resetWalls();
				if(provider.scene3D != null){
					provider.scene3D.rebuildWalls(true);
					// Only hiding clears the 3D selection; showing a wall keeps it.
					if(!visible)
						provider.scene3D.clearSelect();
				}
			}
		}
	}
}
