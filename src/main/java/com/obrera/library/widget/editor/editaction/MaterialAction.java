/*
 * Applies one material to an item, choosing the target slot by item type and, for grounds and
 * rooms, by the material's name. For rooms the constructor can snapshot every wall's current
 * indoor or outdoor material. execute then reapplies those per-wall materials rather than
 * overwriting all walls with the new one. update reloads the item's 3D model.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MaterialAction extends EditAction {
	/**
	 * Wall uid to material saved at construction, and it stays empty unless keepWallsMaterials is
	 * set for a room and the name is indoor or outdoor.
	 */
	private final Map<String, ItemMaterial> wallsMaterials = new HashMap<>();
	private final ItemMaterial material;
	private final BuiltInDataManager builtInDataManager;

	public MaterialAction(Item item, ItemMaterial material, boolean keepWallsMaterials, BuiltInDataManager builtInDataManager) {
		super(item.getUid());

		this.builtInDataManager = builtInDataManager;
		this.material = new ItemMaterial(material);

		if (keepWallsMaterials && item instanceof ItemRoom) {
			int position;

			// Indoor maps to wall material slot 0 and outdoor to slot 1; any other name skips the
			// snapshot.
			if ("indoor".equals(material.name)) {
				position = 0;
			} else if ("outdoor".equals(material.name)) {
				position = 1;
			} else {
				return;
			}

			ItemWall[] list = ((ItemRoom)item).getChildren();

			for (ItemWall w : list) {
				wallsMaterials.put(w.getUid(), new ItemMaterial(w.getMaterials()[position]));
			}
		}
	}

	@Override
	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		onItemChanged(provider, item);

		if (item instanceof ItemPr) {
			((ItemPr)item).setMaterial(material);
		} else if (item instanceof ItemWall) {
			((ItemWall)item).setMaterial(material);
		} else if (item instanceof ItemNs) {
			ItemNs itemNs = (ItemNs)item;
			ItemMaterial[] materials = itemNs.getMaterials();

			// material.position selects which entry of the item's material array is replaced.
			materials[material.position] = material;

			itemNs.setMaterials(materials, builtInDataManager);
		} else if (item instanceof ItemGround) {
			// A name of floor sets the floor material on any ground; other names only matter for
			// rooms.
			if ("floor".equals(material.name)) {
				((ItemGround)item).setMaterialFloor(material);
			} else if (item instanceof ItemRoom) {
				Integer n = null;

				// Room slots are ceil 0, indoor 1, outdoor 2; any other name leaves n null and
				// nothing changes.
				switch (material.name) {
					case "ceil":
						n = 0;
						break;
					case "indoor":
						n = 1;
						break;
					case "outdoor":
						n = 2;
						break;
				}

				if (n != null) {
					ItemRoom itemRoom = (ItemRoom)item;
					ItemMaterial[] materials = itemRoom.getMaterials();

					materials[n] = material;

					itemRoom.setMaterials(materials[0], materials[1], materials[2]);

					// Only indoor and outdoor reach the walls: with no snapshot every wall gets
					// the new material, otherwise each wall gets its saved material back.
					if (n > 0) {
						if (wallsMaterials.isEmpty()) {
							ItemWall[] list = itemRoom.getChildren();
							for (ItemWall iteam : list) {
								iteam.setMaterial(materials[n]);
							}
						} else {
							Set<String> keys = wallsMaterials.keySet();
							for (String uidWall : keys) {
								((ItemWall)provider.getItem(uidWall)).setMaterial(wallsMaterials.get(uidWall));
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		if (provider.scene3D != null) {
			// The model reload is queued under a key built from the item uid.
			Model3DLoaderTask.queue(provider.getItem(uid), provider, "item_material_" + uid).subscribe();
		}
	}
}
