/*
 * Attaches windows to the nearest room wall and snaps them onto it, either in bulk for floors and
 * rooms or during a drag. The wall list is built from room walls shifted into floor coordinates.
 * The current window and its grab offset are kept in fields. move picks the closest wall within
 * range, stores that wall's id on the window, and sets the window's rotation and position on the
 * wall's middle line. A drag is start, then any number of move calls, then stop. The working
 * vectors are shared fields, so an instance must not serve overlapping calls.
 */
package com.obrera.library.widget.editor.helper;

import android.util.Pair;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.MathUtils;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

public class HelperAttachWindow {

	/**
	 * A wall counts only when its distance is strictly below this value, measured in the units of
	 * the wall segments.
	 */
	private static final int SNAPPING_DISTANCE_WALL = 50;

	private final HelperSnapping helperSnapping = new HelperSnapping();

	private final ItemLayout layout = new ItemLayout();

	private final Vector2 vector = new Vector2();
	private final Vector2 vectorResult = new Vector2();
	private final Vector2 vectorPoint = new Vector2();
	private final Vector2 vectorPointMove = new Vector2();
	private final Vector2 vectorItem = new Vector2();

	private final Vector2 vectorTemp = new Vector2();
	private final Vector3 vector3Temp = new Vector3();

	/**
	 * Filled by initializeWallInfo and emptied by stop. While it is empty, getNearest returns
	 * null.
	 */
	private WallsInfoWallSnap[] list = new WallsInfoWallSnap[0];
	private ItemWindow item = null;
	private float pointStartProjection = 0;

	public boolean attach(ItemProject project) {
		boolean changed = false;
		for (Pair<Integer, ItemFloor> data : project.getFloors(false)) {
			if (attach(data.second)) {
				changed = true;
			}
		}
		return changed;
	}

	public boolean attach(ItemFloor floor) {
		return floor != null && attach(floor, floor.getWindows(), null);
	}

	public boolean attach(ItemFloor floor, ItemWindow item, ViewOptions viewOptions) {
		return attach(floor, new ItemWindow[]{item}, viewOptions);
	}

	/**
	 * The room's parent must be an ItemFloor. Only this room's walls are candidates, so any window
	 * on the floor that is not near them gets detached.
	 */
	public boolean attach(ItemRoom room) {
		return room != null && attach(new Item[]{room}, ((ItemFloor) room.getParentItem()).getWindows(), null);
	}

	private boolean attach(ItemFloor floor, ItemWindow[] items, ViewOptions viewOptions) {
		return floor != null && attach(floor.getChildren(), items, viewOptions);
	}

	private boolean attach(Item[] rooms, ItemWindow[] items, ViewOptions viewOptions) {
		boolean changed = false;
		initializeWallInfo(rooms);
		for (ItemWindow item : items) {
			initializeItem(item, null);
			String old = item.getAttachedTo();
			// Each window snaps from its own current position, with no grab offset.
			move(ItemLayout3DHelper.item(item, layout).getPosition(vectorTemp), viewOptions);
			if (!changed) {
				String attachedTo = item.getAttachedTo();
				// Only a new non-null attachment counts: null to w1 or w1 to w2 is a change, but
				// w1 to null is not. Once changed is true, later windows are not compared.
				changed = attachedTo != null && (old == null || !old.equals(attachedTo));
			}
		}
		return changed;
	}

	public void start(ItemFloor floor, ItemWindow item, Vector2 point, ViewOptions viewOptions) {
		initializeItem(item, point);
		initializeWallInfo(floor.getChildren());
		move(point, viewOptions);
	}

	public void stop() {
		item = null;
		list = new WallsInfoWallSnap[0];
	}

	/**
	 * Returns true only when a wall was found and the window was snapped. A miss still clears the
	 * attachment.
	 */
	public boolean move(Vector2 point, ViewOptions viewOptions) {
		if (item != null) {
			WallsInfoWallSnap wall = getNearest(vectorPointMove.set(point.x, point.y));
			item.setAttachedTo(wall == null ? null : ((ItemWall) wall.wall).getUid());
			if (wall != null) {
				snap(wall, vectorTemp.set(point.x, point.y), viewOptions);
				return true;
			}
		}
		return false;
	}

	private void initializeItem(ItemWindow item, Vector2 point) {
		this.item = item;
		// Half the window's width along the local y axis, so a width of 100 gives (0, 50).
		vectorItem.set(.5f, 0).scl(item.getSize(vector3Temp).x).rotate(90);
		// The grab offset is the pointer's offset from the window position, projected onto the
		// half-width vector turned by the window's rotation. Java evaluates arguments left to
		// right, so sub reads vectorTemp before the second argument resets it.
		pointStartProjection = point != null ? MathUtils.project(vector.set(point).sub(item.getLayout(layout).getPosition(vectorTemp)), vectorTemp.set(vectorItem).rotate(layout.getRotationY())) : 0;
	}

	private void snap(WallsInfoWallSnap wall, Vector2 point, ViewOptions viewOptions) {
		// The window is turned perpendicular to the wall: a wall pointing along +x at 0 degrees
		// gives a rotation of -90.
		float angle = vector.set(wall.middle.direction).angle() - 90;
		// Copied because point may be vectorTemp, which is overwritten below.
		vectorPoint.set(point);
		// Puts the point on the wall's middle line at its projection from the segment start. For
		// example, start (0,0), direction (10,0) and a projection of 4 give (4,0).
		vectorResult.set(vector).nor().scl(MathUtils.project(vectorPoint.sub(wall.middle.start), vector)).add(wall.middle.start);
		if (pointStartProjection != 0) {
			// Shifts back along the window's width by the grab offset, so the grabbed spot stays
			// under the pointer.
			vectorResult.sub(vectorTemp.set(vectorItem).rotate(angle).nor().scl(pointStartProjection));
		}
		if (viewOptions != null) {
			helperSnapping.snapToGridAxisPointOnLineSegment(viewOptions, vectorResult, wall.middle);
		}
		item.setLayout(item.getLayout(layout).setRotationY(angle).setPosition(vectorResult));
	}

	private WallsInfoWallSnap getNearest(Vector2 point) {
		Float distanceSelected = null;
		WallsInfoWallSnap wallSelected = null;
		for (WallsInfoWallSnap wall : list) {
			float distance = 0;
			// A point inside the wall outline has distance 0. Otherwise the distance is the
			// smallest to the middle, bottom and top segments, stopping early once it reaches 0.
			if (!wall.polygon.contains(point.x, point.y)) {
				distance = helperSnapping.getDistanceSegmentPoint(wall.middle.start, wall.middle.end, point);
				if (distance > 0) {
					distance = Math.min(distance, helperSnapping.getDistanceSegmentPoint(wall.bottom.start, wall.bottom.end, point));
					if (distance > 0) {
						distance = Math.min(distance, helperSnapping.getDistanceSegmentPoint(wall.top.start, wall.top.end, point));
					}
				}
			}
			// The strict comparison keeps the earlier wall on ties, so among walls containing the
			// point the first listed wins.
			if (distance < SNAPPING_DISTANCE_WALL && (distanceSelected == null || distance < distanceSelected)) {
				distanceSelected = distance;
				wallSelected = wall;
			}
		}
		return wallSelected;
	}

	private void initializeWallInfo(Item[] listChildren) {
		List<WallsInfoWallSnap> list = new ArrayList<>();
		for (Item itemChild : listChildren) {
			if (itemChild instanceof ItemRoom) {
				ItemRoom item = (ItemRoom) itemChild;
				WallsInfoWall[] walls = item.getWallsInfo().get();
				item.getLayout(layout).getPosition(vectorTemp);
				for (WallsInfoWall wall : walls) {
					list.add(new WallsInfoWallSnap(wall, vectorTemp));
				}
			}
		}
		this.list = list.toArray(new WallsInfoWallSnap[list.size()]);
	}

	private static class WallsInfoWallSnap extends WallsInfoWall {

		private final Polygon polygon;

		private WallsInfoWallSnap(WallsInfoWall w, Vector2 position) {
			// Copies each segment with the room position added, putting all rooms' walls in one
			// coordinate space. The outline polygon is then built from the shifted wall.
			super(w.wall, createWithOrigin(w.top, position), createWithOrigin(w.middle, position), createWithOrigin(w.bottom, position), createWithOrigin(w.start, position), createWithOrigin(w.end, position));
			polygon = new Polygon(getPolygonPoints(false));
		}

		private static LineSegment[] createWithOrigin(LineSegment[] list, Vector2 position) {
			LineSegment[] listResult = list == null ? null : new LineSegment[list.length];
			for (int i = 0; list != null && i < list.length; i++) {
				listResult[i] = createWithOrigin(list[i], position);
			}
			return listResult;
		}

		private static LineSegment createWithOrigin(LineSegment segment, Vector2 position) {
			return new LineSegment(new Vector2(segment.start).add(position), new Vector2(segment.end).add(position));
		}
	}
}
