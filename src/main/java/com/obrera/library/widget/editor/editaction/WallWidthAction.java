/*
 * Collects target widths keyed by uid, either for a room and all its walls or for one wall and its
 * room, and writes them to the model in execute. update resets walls once per affected room, then
 * rebuilds them in the 3D scene.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.MathUtils;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallWidthAction extends EditAction {

	/**
	 * Holds one entry per uid; a second put for the same uid replaces the first.
	 */
	private final Map<String, Long> widths = new HashMap<>();

	public WallWidthAction(ItemRoom item, Long width) {
		super(item.getUid());
		// A null width keeps each item's current width, truncated to a whole number, so a wall of
		// 12.7 stores 12.
		addItem(item, width == null ? (long)item.getWallsWidth() : width.longValue());
		ItemWall[] walls = item.getChildren();
		for(ItemWall wall : walls)
			addItem(wall, width == null ? (long)wall.width : width.longValue());
	}

	public WallWidthAction(ItemWall item, long width, long roomWallsWidth) {
		super(item.getUid());
		addItem(item, width);
		addItem(item.getParentGround(), roomWallsWidth);
	}

	private void addItem(Item item, long width){
		// Every width is clamped to 5..1000, so 2000 becomes 1000 and 3 becomes 5.
		widths.put(item.getUid(), MathUtils.clamp(width, 5L, 1000L));
	}

	public void execute(EditActionProvider provider) {
		for(String uid : widths.keySet()){
			float width = widths.get(uid);
			Item item = provider.getItem(uid);
			if(item instanceof ItemWall)
				((ItemWall)item).width = width;
			else if(item instanceof ItemRoom)
				((ItemRoom)item).setWallsWidth(width);
		}
	}

	public void update(EditActionProvider provider) {
		List<ItemRoom> list = new ArrayList<>();
		for(String uid : widths.keySet()){
			Item item = provider.getItem(uid);
			// A wall maps to its parent room and a room maps to itself; the list check resets each
			// room's walls only once.
			ItemRoom itemRoom = (ItemRoom)(item != null && item instanceof ItemWall ? item.getParentItem() : item);
			if(itemRoom != null && !list.contains(itemRoom)){
				list.add(itemRoom);
				itemRoom.resetWalls();
			}
		}

		if(provider.scene3D != null)
			provider.scene3D.rebuildWalls(true);
	}
}
