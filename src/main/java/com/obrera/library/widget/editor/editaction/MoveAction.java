/*
 * Moves and rotates one or more items, identified by uid, to stored positions. execute moves every
 * item except ItemNs first, then resets the walls of each affected room once. It finally moves the
 * ItemNs items and reattaches them, so they attach to walls that already reflect the move. update
 * refreshes the 3D layouts and walls, or in 2D resets walls and reloads the whole project into the
 * scene.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.helper.HelperAttach;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

import java.util.ArrayList;
import java.util.List;

public class MoveAction extends EditAction {
	/**
	 * Index-aligned with positions and rotations: list[i] moves to positions[i] with rotation
	 * rotations[i].
	 */
	private final List<String> list = new ArrayList<>();
	private final Vector3[] positions;
	private final float[] rotations;

	public MoveAction(String uid, Vector3 position, float rotation) {
		super(uid);

		list.add(uid);
		positions = new Vector3[] { position };
		rotations = new float[] { rotation };
	}

	public MoveAction(List<String> list, Vector3[] positions, float[] rotations) {
		// The first uid becomes the action uid, so the list must not be empty.
		super(list.get(0));

		this.list.addAll(list);
		this.positions = positions;
		this.rotations = rotations;
	}

	@Override
	public void execute(EditActionProvider provider) {
		// One ItemLayout instance is reused for every item in both passes.
		ItemLayout layout = new ItemLayout();

		HelperAttach helperAttach = new HelperAttach();

		HelperAttachWindow helperAttachWindow = new HelperAttachWindow();

		// Order matters: non-ItemNs moves, then wall reset, then ItemNs moves and attachment.
		execute(layout, provider, helperAttach, helperAttachWindow, false);

		executeResetWalls(provider);

		execute(layout, provider, helperAttach, helperAttachWindow, true);
	}

	@Override
	public void update(EditActionProvider provider) {
		Item item;

		if (provider.scene3D != null) {
			boolean rebuildWalls = false, rebuildPoints = false;

			// Layout visibility is passed as true only when a single item moves.
			boolean visible = list.size() == 1;

			for (String s : list) {
				item = provider.getItem(s);

				provider.scene3D.modifyLayout(item, visible);

				// Windows require a wall rebuild; points or grounds also require the points
				// rebuild, so one call with rebuildPoints covers both.
				if (!rebuildWalls && item instanceof ItemWindow) {
					rebuildWalls = true;
				}

				if (item instanceof ItemPoint || item instanceof ItemGround) {
					rebuildPoints = true;
				}
			}

			if (rebuildWalls || rebuildPoints) {
				provider.scene3D.rebuildWalls(rebuildPoints);
			}

			provider.scene3D.invalidateShadowMap();
		} else if (provider.scene2D != null) {
			for (String s : list) {
				item = provider.getItem(s);

				// A point is replaced by the parent of its parent item, so if that is a ground its
				// walls get refreshed.
				if (item instanceof ItemPoint) {
					item = item.getParentItem();

					if (item != null) {
						item = item.getParentItem();
					}
				}

				if (item instanceof ItemGround) {
					// Rooms reinstall their own wall children; other grounds just reset their
					// walls.
					if (item instanceof ItemRoom) {
						((ItemRoom)item).setWalls(((ItemRoom)item).getChildren());
					} else {
						((ItemGround)item).resetWalls();
					}
				}
			}

			// The full project is reloaded into the 2D scene after the walls are refreshed.
			provider.scene2D.setProject(provider.itemProject, provider.helper.getRulers(), provider.helper.isReadOnly()).subscribe();
		}
	}

	private void execute(ItemLayout layout, EditActionProvider provider, HelperAttach helperAttach, HelperAttachWindow helperAttachWindow, boolean convertNs) {
		for (int i = 0; i < list.size(); i++) {
			execute(layout, provider, helperAttach, helperAttachWindow, convertNs, provider.getItem(list.get(i)), positions[i], rotations[i]);
		}
	}

	private void executeResetWalls(EditActionProvider provider) {
		Item item;

		// Tracks rooms already reset so each room is reset once even when several of its points or
		// walls move.
		List<ItemRoom> list = new ArrayList<>();

		for (int i = 0; i < this.list.size(); i++) {
			item = provider.getItem(this.list.get(i));

			// Points and walls resolve to their parent ground; items of other types are skipped.
			if (item instanceof ItemPoint) {
				item = ((ItemPoint)item).getParentGround();
			} else if (item instanceof ItemWall) {
				item = ((ItemWall)item).getParentGround();
			} else if (item instanceof ItemGround) {
				item = (ItemGround)item;
			} else {
				continue;
			}

			// Only rooms have their walls reset in this step.
			if (item instanceof ItemRoom && !list.contains(item)) {
				((ItemGround)item).resetWalls();

				list.add((ItemRoom)item);
			}
		}
	}

	private void execute(ItemLayout layout, EditActionProvider provider, HelperAttach helperAttach, HelperAttachWindow helperAttachWindow, boolean convertNs, Item item, Vector3 position, float rotation) {
		// With convertNs false only non-ItemNs items move, with true only ItemNs items; missing
		// items are skipped.
		if (item != null && (!convertNs || item instanceof ItemNs) && (convertNs || !(item instanceof ItemNs))) {
			// Points take only x and y, with z and rotation ignored; other items get full position
			// and Y rotation.
			if (item instanceof ItemPoint) {
				((ItemPoint)item).setPoint(position.x, position.y, true);
			} else {
				item.setLayout(item.getLayout(layout).setPosition(position.x, position.y, position.z).setRotationY(rotation));

				if (item instanceof ItemNs) {
					// An ItemNs item is reattached against the floor that contains it, using the
					// window helper for windows.
					ItemFloor itemFloor = provider.itemProject.getItemFloor(item);

					if (item instanceof ItemWindow) {
						helperAttachWindow.attach(itemFloor, (ItemWindow)item, null);
					} else {
						helperAttach.attach(itemFloor, (ItemNs)item);
					}
				}
			}
		}
	}
}
