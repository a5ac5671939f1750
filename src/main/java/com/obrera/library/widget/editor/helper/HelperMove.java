/*
 * When start is called, records the position and rotation of every item that moves with the
 * selected item. On end, it compares them with the current values and builds a forward and a back
 * MoveAction over the same uids. start and end must be paired: end reads the lists that start
 * filled and then clears them, so a second end without a start gives null. getItemsMoved and
 * addWithCoincident are static so that HelperMoveWallPoints can gather the same set of items.
 */
package com.obrera.library.widget.editor.helper;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editaction.MoveAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records where the selected item, and whatever moves with it, stood when a move began, and turns
 * the move into a pair of actions once it ends.
 */
class HelperMove {
	/**
	 * A scratch layout that every getPosition and getRotation call overwrites.
	 */
	private final ItemLayout layout = new ItemLayout();
	/**
	 * The three lists run in parallel: index i of each belongs to the same item.
	 */
	private final List<Item> items = new ArrayList<>();
	private final List<Vector3> positions = new ArrayList<>();
	private final List<Float> rotations = new ArrayList<>();

	void start(Item item) {
		items.clear();
		positions.clear();
		rotations.clear();
		for (Item itemMoved : getItemsMoved(item)) {
			// An item without a uid cannot be named in a MoveAction, so it is not tracked.
			if (itemMoved.getUid() != null) {
				items.add(itemMoved);
				positions.add(getPosition(itemMoved, new Vector3()));
				rotations.add(getRotation(itemMoved));
			}
		}
	}

	/**
	 * Returns null when nothing moved.
	 */
	Pair<MoveAction, MoveAction> end() {
		boolean changed = false;
		final List<String> uids = new ArrayList<>();
		final Vector3[] positionsNew = new Vector3[items.size()];
		final float[] rotationsNew = new float[items.size()];
		final float[] rotationsOld = new float[items.size()];
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			uids.add(item.getUid());
			positionsNew[i] = getPosition(item, new Vector3());
			rotationsNew[i] = getRotation(item);
			rotationsOld[i] = rotations.get(i);
			// One changed item is enough for both actions to cover all tracked items, including
			// the ones that did not change.
			changed |= !positionsNew[i].equals(positions.get(i)) || rotationsNew[i] != rotationsOld[i];
		}
		final Vector3[] positionsOld = positions.toArray(new Vector3[positions.size()]);
		items.clear();
		positions.clear();
		rotations.clear();
		return changed ? new Pair<>(new MoveAction(uids, positionsNew, rotationsNew), new MoveAction(uids, positionsOld, rotationsOld)) : null;
	}

	private Vector3 getPosition(Item item, Vector3 out) {
		if (item instanceof ItemPoint) {
			final Vector2 point = ((ItemPoint) item).getPoint(new Vector2(), true);
			// A point has no layout, so its position is its scene point with z set to 0, and its
			// rotation is always 0.
			return out.set(point.x, point.y, 0);
		}
		return item.getLayout(layout).getPosition(out);
	}

	private float getRotation(Item item) {
		return item instanceof ItemPoint ? 0 : item.getLayout(layout).getRotationY();
	}

	/**
	 * A room takes its attached items along; a wall or a point moves the points lying on its
	 * points, and the room's attached items are stored so they are attached again.
	 */
	static List<Item> getItemsMoved(Item item) {
		final List<Item> list = new ArrayList<>();
		if (item instanceof ItemGround) {
			list.add(item);
		} else if (item instanceof ItemWall || item instanceof ItemPoint) {
			final ItemPoint[] points = item instanceof ItemWall ? ((ItemWall) item).getPoints() : new ItemPoint[]{(ItemPoint) item};
			// The first point's ground is used for every point. item is then replaced by that
			// ground, so a wall or point of a room also brings the room's attached items, although
			// the room itself is not added.
			final ItemGround ground = points[0].getParentGround();
			for (ItemPoint point : points) {
				addWithCoincident(list, point, ground);
			}
			item = ground;
		} else if (item != null) {
			list.add(item);
		}
		if (item instanceof ItemRoom) {
			Collections.addAll(list, ((ItemRoom) item).getItemsMovedTogether());
		}
		return list;
	}

	static void addWithCoincident(List<Item> list, ItemPoint point, ItemGround ground) {
		// contains keeps a point from being listed twice when coincident walls are visited.
		if (!list.contains(point)) {
			list.add(point);
		}
		if (ground != null) {
			final Vector2 position = point.getPoint(new Vector2(), false);
			final Vector2 temp = new Vector2();
			for (ItemWall wall : ground.getChildren()) {
				for (ItemPoint other : wall.getPoints()) {
					// Uses exact float equality, so points that are only nearly on top of one
					// another are not pulled along.
					if (!list.contains(other) && other.getPoint(temp, false).equals(position)) {
						list.add(other);
					}
				}
			}
		}
	}
}
