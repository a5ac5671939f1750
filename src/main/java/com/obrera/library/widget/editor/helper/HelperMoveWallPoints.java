/*
 * Builds forward and back MoveAction pairs for edits that are typed as numbers rather than
 * dragged. setLength derives a target point from the wall's fixed end and passes it to
 * setPosition. setPosition gathers the point, the points that coincide with it and a room's
 * attached items through HelperMove.addWithCoincident.
 */
package com.obrera.library.widget.editor.helper;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.MoveAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a typed wall length or point position into move actions for the point and the points
 * lying on it. Ruler points are not in the project history, so they are moved at once and null
 * is returned.
 */
public class HelperMoveWallPoints {
	/**
	 * A scratch layout that is reused for every attached item read in setPosition.
	 */
	private final ItemLayout layout = new ItemLayout();

	/**
	 * Moves point pointIndex along the wall so the wall gets the given length in centimetres,
	 * keeping the other end.
	 */
	public Pair<? extends EditAction, ? extends EditAction> setLength(ItemWall wall, int pointIndex, int length) {
		final ItemPoint[] points = wall.getPoints();
		// pointIndex must be 0 or 1; the other index, 1 - pointIndex, is the end that stays in
		// place.
		final Vector2 fixed = points[1 - pointIndex].getPoint(new Vector2(), true);
		final Vector2 moved = points[pointIndex].getPoint(new Vector2(), true);
		final Vector2 direction = new Vector2(moved).sub(fixed);
		if (direction.isZero()) {
			// A zero-length wall has no direction, so the point goes along +x; for example, length
			// 250 from a fixed end at (100, 0) gives (350, 0).
			direction.set(1, 0);
		}
		// Reuses direction as the result: the unit vector times length, plus fixed. From (0, 0) to
		// (3, 4) with length 10, this gives (6, 8).
		direction.nor().scl(length).add(fixed);
		return setPosition(points[pointIndex], direction);
	}

	/**
	 * The position is in scene coordinates.
	 */
	public Pair<? extends EditAction, ? extends EditAction> setPosition(ItemPoint point, Vector2 position) {
		if (point.getParentItem() instanceof ItemRuler) {
			point.setPoint(position.x, position.y, true);
			return null;
		}
		final List<Item> list = new ArrayList<>();
		// The point itself is listed first, before any points that coincide with it.
		HelperMove.addWithCoincident(list, point, point.getParentGround());
		if (point.getParentGround() instanceof ItemRoom) {
			for (Item item : ((ItemRoom) point.getParentGround()).getItemsMovedTogether()) {
				list.add(item);
			}
		}
		final List<String> uids = new ArrayList<>();
		final List<Vector3> positionsNew = new ArrayList<>(), positionsOld = new ArrayList<>();
		final List<Float> rotations = new ArrayList<>();
		final Vector2 temp = new Vector2();
		for (Item item : list) {
			if (item.getUid() == null) {
				continue;
			}
			uids.add(item.getUid());
			if (item instanceof ItemPoint) {
				((ItemPoint) item).getPoint(temp, true);
				positionsOld.add(new Vector3(temp.x, temp.y, 0));
				// Every coincident point gets the same new position, so joined points stay joined.
				positionsNew.add(new Vector3(position.x, position.y, 0));
				rotations.add(0f);
			} else {
				// Attached items keep their place and are attached again after the walls change.
				final Vector3 current = item.getLayout(layout).getPosition(new Vector3());
				positionsOld.add(current);
				positionsNew.add(current);
				rotations.add(layout.getRotationY());
			}
		}
		// Only the first recorded entry decides. When the point has a uid, that entry is the point
		// itself, so moving it onto its own position gives null.
		if (uids.isEmpty() || positionsOld.get(0).equals(positionsNew.get(0))) {
			return null;
		}
		final float[] rotationsArray = new float[rotations.size()];
		for (int i = 0; i < rotationsArray.length; i++) {
			rotationsArray[i] = rotations.get(i);
		}
		// Both actions share one rotations array, because nothing rotates here.
		return new Pair<>(
				new MoveAction(uids, positionsNew.toArray(new Vector3[uids.size()]), rotationsArray),
				new MoveAction(uids, positionsOld.toArray(new Vector3[uids.size()]), rotationsArray));
	}
}
