/*
 * Replaces all walls of a room with a stored wall array and refreshes the views. execute keeps the
 * room's previous walls in wallsOld, installs a fresh clone of the stored walls and reattaches
 * windows. update relies on wallsOld to remove the old walls from the scene, so execute must run
 * before update.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

public class ChangeWallsAction extends EditAction {
	private final ItemWall[] walls;
	private final String uidSelect;
	private ItemWall[] wallsOld = null;

	public ChangeWallsAction(String uid, ItemWall[] walls, String uidSelect) {
		super(uid);

		this.walls = ItemCloner.clone(ItemWall.class, walls, null, null);
		this.uidSelect = uidSelect;
	}

	@Override
	public void execute(EditActionProvider provider) {
		ItemRoom itemRoom = provider.getItem(uid);

		if (itemRoom != null) {
			// Captured before setWalls so update can still remove these old walls from the scene.
			wallsOld = itemRoom.getChildren();
			itemRoom.setWalls(ItemCloner.clone(ItemWall.class, walls, null, null));

			// Windows are reattached to the newly installed walls.
			new HelperAttachWindow().attach(itemRoom);
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		ItemRoom itemRoom = provider.getItem(uid);

		if (itemRoom != null) {
			// The 2D scene takes precedence; the 3D scene is refreshed only when no 2D scene
			// exists.
			if (provider.scene2D != null) {
				provider.scene2D.remove(wallsOld);

				provider.scene2D.remove(itemRoom);
				provider.scene2D.add(itemRoom);

				// Clearing the selection first makes the following call reselect uidSelect even if
				// it was already selected.
				provider.scene2D.setSelected(null);
				provider.scene2D.setSelected(provider.getItem(uidSelect));
			} else if (provider.scene3D != null) {
				provider.scene3D.removeAndAdd(wallsOld, new Model3DInstance[0], null, provider.scene3D.getSceneSetIteration());

				Model3DLoaderTask.queue(itemRoom, provider, null).subscribe();
			}

		}
	}
}
