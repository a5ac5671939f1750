/*
 * Keeps a ground's walls as its children. Whenever the wall array is set, each wall gets this
 * ground as parent and its layout, and the cached wall outlines are cleared. getWallsInfo rebuilds
 * that cache on first use through resetWalls, which also hands each wall its own outline. Layout
 * changes are pushed on to every wall. The floor material is stored under the name "floor" and
 * handed out only as copies.
 */
package com.obrera.library.model.item;

import com.obrera.library.model.item.wall.WallsBuilder;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGround;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.HashMap;
import java.util.Map;

/**
 * A floor surface outlined by its walls, which are its children and follow its layout. The wall
 * outlines are built by WallsBuilder and kept until resetWalls.
 */
public class ItemGround extends Item {
	protected ItemWall[] walls;
	protected ItemMaterial materialFloor = null;
	private WallsInfo wallsInfo = null;

	/**
	 * Deep copy: the walls are copied too, with uids from the provider when there is one.
	 */
	public ItemGround(ItemGround item, ProviderUid provider) {
		super(item, provider);
		// Walls are copied before createWalls, so the copy and the source never share wall
		// objects.
		ItemWall[] list = new ItemWall[item.walls.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = new ItemWall(item.walls[i], provider);
		}
		walls = createWalls(list);
		materialFloor = ItemMaterial.clone(item.materialFloor);
	}

	public ItemGround(String uid, ItemWall[] walls, ItemFloor floor) {
		super(uid);
		this.walls = createWalls(walls);
		setParentItem(floor);
	}

	@Override
	public ItemWall[] getChildren() {
		return walls;
	}

	/**
	 * Puts the walls in a new array and makes this ground their parent, with its layout.
	 */
	protected ItemWall[] createWalls(ItemWall[] walls) {
		// A null array becomes an empty one; the clone keeps later changes to the caller's array
		// from reaching this ground.
		ItemWall[] list = walls == null ? new ItemWall[0] : walls.clone();
		ItemLayout layout = getLayout(new ItemLayout());
		for (ItemWall wall : list) {
			wall.setParentItem(this);
			wall.setLayout(layout);
		}
		// A new wall set makes the old outlines stale, so the next getWallsInfo rebuilds them.
		wallsInfo = null;
		return list;
	}

	public void resetWalls() {
		// Rebuilds from the current walls even when the cache is set, then passes each wall its
		// entry.
		wallsInfo = WallsBuilder.build(walls);
		for (ItemWall wall : walls) {
			wall.updateInfo(wallsInfo.get(wall));
		}
	}

	public WallsInfo getWallsInfo() {
		if (wallsInfo == null) {
			resetWalls();
		}
		return wallsInfo;
	}

	public WallsInfoWall getWallInfo(ItemWall wall) {
		return getWallsInfo().get(wall);
	}

	public ItemMaterial getMaterialFloor() {
		return ItemMaterial.clone(materialFloor);
	}

	public void setMaterialFloor(ItemMaterial material) {
		// The copy is renamed "floor"; a null argument gives an empty floor material rather than
		// null.
		materialFloor = new ItemMaterial(material, "floor");
		// Only an existing drawable is updated; its first entry is the DrawableGround made in
		// createDrawables.
		DrawablesEditor drawables = getDrawables();
		if (drawables != null) {
			((DrawableGround) drawables.list[0]).setMaterial(materialFloor);
		}
	}

	public Map<String, ItemMaterial> getMaterialMap() {
		Map<String, ItemMaterial> map = new HashMap<>();
		// The value is a copy, and it is null when no floor material was ever set.
		map.put("floor", getMaterialFloor());
		return map;
	}

	@Override
	protected DrawablesEditor createDrawables() {
		// A ground without walls has nothing to draw, so it gets no drawables.
		if (walls == null || walls.length < 1) return null;
		DrawableGround drawable = new DrawableGround(this);
		if (materialFloor != null) {
			drawable.setMaterial(materialFloor);
		}
		return DrawablesEditor.create(drawable);
	}

	@Override
	protected void onLayoutChanged(ItemLayout layout) {
		super.onLayoutChanged(layout);
		if (walls != null) {
			for (ItemWall wall : walls) {
				wall.setLayout(layout);
			}
		}
	}
}
