/*
 * Holds the state of one drag in the 2D painter. start sorts the dragged item into a kind of move,
 * records original positions and returns the items whose drawings change. execute then moves
 * everything for each pointer position, always measured from those originals. stop clears the
 * state. A drag fills either points or items, never both, and positions follows whichever one it
 * fills, index by index.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags the selected item live, from the pointer offset to where the drag began. Walls and rulers
 * go through HelperMoveWall, wall and ruler points move with the points lying on them, windows
 * slide along the nearest wall, and a room carries the items attached to it. With lockWalls set,
 * rooms, their walls and their points stay put.
 */
class HelperModifyMove {
	private final HelperSnapping helperSnapping = new HelperSnapping();
	private final HelperAttachWindow helperAttachWindow = new HelperAttachWindow();
	private final ItemLayout layout = new ItemLayout();
	private final Vector2 pointer = new Vector2();
	private final Vector2 pointerStart = new Vector2();
	/**
	 * vector and vectorTemp are scratch, overwritten by each calculation.
	 */
	private final Vector2 vector = new Vector2();
	private final Vector2 vectorTemp = new Vector2();
	/**
	 * items[i] or points[i] started at positions[i]; positions are not changed during a drag.
	 */
	private final List<Item> items = new ArrayList<>();
	private final List<Vector2> positions = new ArrayList<>();
	private final List<ItemPoint> points = new ArrayList<>();
	/**
	 * Every point of the active floor; these are the snapping targets for point drags.
	 */
	private ItemPoint[] snapPoints = new ItemPoint[0];
	private HelperMoveSnappingRulers snappingRulers = null;
	private HelperMoveWall helperMoveWall = null;
	/**
	 * The dragged ground, or the ground owning the dragged wall or point; its walls are rebuilt
	 * after points move.
	 */
	private ItemGround ground = null;
	private ItemRuler ruler = null;
	private ItemWindow window = null;
	private ViewOptions viewOptions = null;
	private boolean initialized = false;

	Item[] start(Scene2D scene, Item item, PointF initial, ViewOptions viewOptions) {
		// Ends any earlier drag so its state cannot carry into this one.
		stop();
		initialized = true;
		this.viewOptions = viewOptions == null ? new ViewOptions.Builder().build() : viewOptions;
		pointerStart.set(initial.x, initial.y);
		snappingRulers = new HelperMoveSnappingRulers(scene == null ? null : scene.getRulers());
		final ItemProject project = scene == null ? null : scene.getItemProject();
		final ItemFloor floor = project == null ? null : project.getActiveFloor();
		final List<Item> moving = new ArrayList<>();
		// A dragged point stands for its parent wall or ruler when the kind of move is chosen.
		final Item owner = item instanceof ItemPoint ? item.getParentItem() : item;

		// A null item still leaves initialized true, but nothing is collected, so execute has no
		// effect.
		if (item == null) {
			return new Item[0];
		} else if (owner instanceof ItemRuler) {
			ruler = (ItemRuler) owner;
			moving.add(ruler);
		} else if ((item instanceof ItemPoint || item instanceof ItemWall || item instanceof ItemGround) && this.viewOptions.lockWalls) {
			return new Item[0];
		} else if (item instanceof ItemGround) {
			ground = (ItemGround) item;
			moving.add(ground);
			addItem(ground);
			if (ground instanceof ItemRoom) {
				// Items that follow the room are moved as items, by the same offset as the room.
				for (ItemNs itemNs : ((ItemRoom) ground).getItemsMovedTogether()) {
					addItem(itemNs);
					moving.add(itemNs);
				}
			}
			return moving.toArray(new Item[moving.size()]);
		} else if (item instanceof ItemPoint || item instanceof ItemWall) {
			ground = owner instanceof ItemWall ? ((ItemWall) owner).getParentGround() : null;
			// The whole ground is reported as moving, since moving one wall reshapes it.
			moving.add(ground == null ? owner : ground);
		} else if (item instanceof ItemWindow && floor != null) {
			window = (ItemWindow) item;
			helperAttachWindow.start(floor, window, vector.set(pointerStart), this.viewOptions);
			addItem(item);
			moving.add(item);
			return moving.toArray(new Item[moving.size()]);
		} else {
			addItem(item);
			moving.add(item);
			return moving.toArray(new Item[moving.size()]);
		}

		// A wall, a point, or a ruler: the points to move are collected with those lying on them.
		if (item instanceof ItemPoint) {
			addPointWithCoincident((ItemPoint) item);
		} else {
			for (ItemPoint point : ((ItemWall) item).getPoints()) {
				addPointWithCoincident(point);
			}
		}
		if (floor != null) {
			snapPoints = floor.getPoints(true);
		}
		if (item instanceof ItemWall) {
			// Wall drags are handed to HelperMoveWall, which moves the collected points itself.
			helperMoveWall = new HelperMoveWall(snappingRulers);
			helperMoveWall.start((ItemWall) item, initial, points, snapPoints, this.viewOptions);
		}
		return moving.toArray(new Item[moving.size()]);
	}

	private void addItem(Item item) {
		items.add(item);
		// The layout is read into the shared scratch, and the position is copied into a new vector
		// so it survives later reads.
		positions.add(item.getLayout(layout).getPosition(new Vector2()));
	}

	private void addPointWithCoincident(ItemPoint point) {
		// A point already collected is not added again, which keeps points and positions aligned.
		if (!points.contains(point)) {
			points.add(point);
			positions.add(point.getPoint(new Vector2(), false));
		}
		if (ground != null) {
			final Vector2 position = point.getPoint(new Vector2(), false);
			for (ItemWall wall : ground.getChildren()) {
				for (ItemPoint other : wall.getPoints()) {
					// Positions must be exactly equal, so a corner shared by two walls of the
					// ground moves as one, while a point a tiny distance away stays.
					if (!points.contains(other) && other.getPoint(vectorTemp, false).equals(position)) {
						points.add(other);
						positions.add(new Vector2(vectorTemp));
					}
				}
			}
		}
	}

	void execute(PointF point) {
		if (!initialized) {
			return;
		}
		pointer.set(point.x, point.y);
		// Wall drags also fill points, so HelperMoveWall has to be checked first.
		if (helperMoveWall != null) {
			helperMoveWall.move(pointer, points);
			resetShapes();
		} else if (!points.isEmpty()) {
			movePoints();
			resetShapes();
		} else if (!items.isEmpty()) {
			moveItems();
		}
	}

	private void movePoints() {
		vector.set(pointer).sub(pointerStart);
		// The first point decides the move; its scene position is snapped, and every point is
		// shifted by the same amount.
		final ItemPoint first = points.get(0);
		// The stored start of the first point, plus its current difference between getPoint with
		// true and with false, so the target is compared in the same terms as snapPoints, which
		// are read with true.
		final Vector2 start = first.getPoint(new Vector2(), true).sub(first.getPoint(vectorTemp, false)).add(positions.get(0));
		final Vector2 target = new Vector2(start).add(vector);
		helperSnapping.snapToGridPoint(viewOptions, target);
		if (viewOptions.snapToRulers) {
			snappingRulers.snapPoint(target);
		}
		if (viewOptions.snapToPoints) {
			// Distances are compared squared. Each closer hit narrows the limit, and a tie goes to
			// the later point. Dragged points are skipped, so a point cannot snap onto itself or
			// onto a point moving with it.
			float distance = Painter.SNAPPING_DISTANCE_2;
			Vector2 nearest = null;
			for (ItemPoint other : snapPoints) {
				if (!points.contains(other) && other.getPoint(vectorTemp, true).dst2(target) <= distance) {
					distance = vectorTemp.dst2(target);
					nearest = nearest == null ? new Vector2(vectorTemp) : nearest.set(vectorTemp);
				}
			}
			if (nearest != null) {
				target.set(nearest);
			}
		}
		// The snapped move. Example: start (100, 50) and pointer moved by (10, 0); if the grid
		// snaps the target to (112, 50), every point moves by (12, 0) from its stored position.
		vector.set(target).sub(start);
		for (int i = 0; i < points.size(); i++) {
			final Vector2 position = positions.get(i);
			points.get(i).setPoint(position.x + vector.x, position.y + vector.y);
		}
	}

	private void moveItems() {
		vector.set(pointer).sub(pointerStart);
		if (window != null) {
			// A window slides along the nearest wall; away from walls it moves freely.
			if (!helperAttachWindow.move(pointer, viewOptions)) {
				final Vector2 start = positions.get(0);
				window.setLayout(window.getLayout(layout).setPosition(vectorTemp.set(start).add(vector)));
			}
			return;
		}
		// Only the first item is snapped. The others get the same offset, so items carried by a
		// room keep their places relative to it.
		final Vector2 target = helperSnapping.snapToGridPoint(viewOptions, new Vector2(positions.get(0)).add(vector));
		vector.set(target).sub(positions.get(0));
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			item.setLayout(item.getLayout(layout).setPosition(vectorTemp.set(positions.get(i)).add(vector)));
		}
	}

	private void resetShapes() {
		// Runs after points move, so the ruler or the dragged ground is recomputed from its moved
		// points.
		if (ruler != null) {
			ruler.reset();
		} else if (ground instanceof ItemRoom) {
			((ItemRoom) ground).setWalls(((ItemRoom) ground).getChildren());
		} else if (ground != null) {
			ground.resetWalls();
		}
	}

	void stop() {
		if (helperMoveWall != null) {
			helperMoveWall.stop();
		}
		helperAttachWindow.stop();
		helperMoveWall = null;
		items.clear();
		positions.clear();
		points.clear();
		snapPoints = new ItemPoint[0];
		ground = null;
		ruler = null;
		window = null;
		initialized = false;
	}

	boolean getInitialized() {
		return initialized;
	}
}
