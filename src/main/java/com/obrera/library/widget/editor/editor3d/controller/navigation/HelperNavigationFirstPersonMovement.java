/*
 * Keeps a first-person camera out of the walls of a floor plan. move applies the requested step to
 * a NavigationState, then compares the old and new positions in the x/z plane. If the new position
 * is within 70 units of an open door's span, the step stands. Otherwise the nearest wall that is
 * closer than 70 units (measured from its surface) pushes the position back out and slides it
 * along the wall. Every call shares the same scratch vectors, and the adjusted position is handed
 * back in the reused temp3.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.services.utility.MathUtils;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DRenderData;

class HelperNavigationFirstPersonMovement {
	private static final float MINIMUM_DISTANCE = 70;
	/**
	 * Slightly under MINIMUM_DISTANCE, so a position that the repel step placed exactly at the
	 * clearance is not counted as a hit because of float error.
	 */
	private static final float MINIMUM_DISTANCE_WITH_ERROR = 69.99f;
	private final Vector3[] tempPositions = new Vector3[]{new Vector3(), new Vector3()};
	private final Vector2[] tempSegment = new Vector2[]{new Vector2(), new Vector2()};
	private final Vector3 temp3 = new Vector3();
	private final Vector2 tempPositionOld = new Vector2();
	private final Vector2 tempPositionNew = new Vector2();
	private final Vector2 tempPosition = new Vector2();
	private final Vector2 tempDirection = new Vector2();
	private final Vector2 tempNearest = new Vector2();
	private final Vector2 tempAlongWall = new Vector2();
	private final Vector2 tempAlongWallPointOnWall = new Vector2();
	private final Vector2 tempAlongWallDirection = new Vector2();
	private final Vector2 tempRepelFromWall = new Vector2();
	private final ItemLayout tempDoorPointsLayout = new ItemLayout();
	private final Vector2 tempDoorPointsHalf = new Vector2();
	private final Vector3 tempDoorPoints = new Vector3();
	private final Vector2 tempPositionMovingThroughDoor = new Vector2();
	private final Vector2 tempDistanceToDoor = new Vector2();
	private final Vector2 tempDistanceToDoorVector = new Vector2();

	void move(final NavigationState state, final Scene3DRenderData.NavigationObstacle[] obstacles, final boolean moveTarget, final double deltaX, final double deltaY) {
		// Read before the step is applied; if moveAroundObstacles returns null, the state keeps
		// the unadjusted step.
		final Vector3 positionOld = state.getPosition(tempPositions[0]);

		if (moveTarget) {
			state.moveTarget(deltaX, deltaY);
		} else {
			state.movePosition(deltaX, deltaY);
		}

		// Both positions come from getPosition, which rebuilds them from the target and the
		// clamped distance, so they share one frame.
		final Vector3 positionNew = state.getPosition(tempPositions[1]);
		final Vector3 position = moveAroundObstacles(obstacles, positionOld, positionNew);

		if (position != null) {
			state.setPosition(position);
		}
	}

	private Vector3 moveAroundObstacles(final Scene3DRenderData.NavigationObstacle[] obstacles, final Vector3 positionOld, final Vector3 positionNew) {
		Vector3 result = null;

		if (obstacles != null && obstacles.length != 0) {
			// tempDirection holds the step as (3D x, 3D z), e.g. old (0,100,0) and new (3,100,4)
			// give (3,4) of length 5; moveAlongWall reads it later, so it must be set first.
			tempDirection.set(temp3.set(positionNew).sub(positionOld).x, temp3.z);
			if (!isMovingThroughOpenDoor(obstacles, positionNew)) {
				result = moveAroundWalls(obstacles, positionOld, positionNew);
			}
		}

		return result;
	}

	private boolean isMovingThroughOpenDoor(Scene3DRenderData.NavigationObstacle[] obstacles, Vector3 position) {
		Scene3DRenderData.NavigationObstacle nearest = null;
		Float nearestDistance = null;

		tempPositionMovingThroughDoor.set(position.x, position.z);

		for (Scene3DRenderData.NavigationObstacle obstacle : obstacles) {
			// Only open doors count; closed doors fall through to the wall check.
			if (obstacle.item instanceof ItemDoor && !((ItemDoor)obstacle.item).getClosed()) {
				String wallUid = ((ItemDoor)obstacle.item).getAttachedTo();

				Scene3DRenderData.NavigationObstacle wall = null;

				if (wallUid != null) {
					for (Scene3DRenderData.NavigationObstacle obstacleTemp : obstacles) {
						// A wall matches when the door's attached id ends with the wall's uid and
						// the wall is not hidden; the first match wins.
						if (obstacleTemp.item instanceof ItemWall && !((ItemWall)obstacleTemp.item).hidden && wallUid.endsWith(obstacleTemp.item.getUid())) {
							wall = obstacleTemp;
							break;
						}
					}
				}

				// A null distance means the point lies beside the doorway, so that door is
				// skipped; subtracting the wall thickness measures clearance from the wall
				// surface, as moveAroundWalls does.
				Float distance = getDistanceToDoor(getDoorPoints((ItemDoor)obstacle.item, tempSegment), tempPositionMovingThroughDoor);
				if (distance != null) {
					if (wall != null) {
						distance -= wall.getWallThicknessForPosition(position);
					}

					if (nearestDistance == null || distance < nearestDistance) {
						nearest = obstacle;
						nearestDistance = distance;
					}
				}
			}
		}

		// For example, 90 units from the door line with a wall thickness of 25 gives 65, which is
		// under 70, so walls are ignored for this step.
		return nearest != null && nearestDistance < MINIMUM_DISTANCE;
	}

	private Vector3 moveAroundWalls(final Scene3DRenderData.NavigationObstacle[] obstacles, final Vector3 positionOld, final Vector3 positionNew) {
		tempPositionOld.set(positionOld.x, positionOld.z);
		tempPosition.set(positionNew.x, positionNew.z);

		Scene3DRenderData.NavigationObstacle nearestWall = null;
		Float nearestWallDistance = null;

		for (Scene3DRenderData.NavigationObstacle obstacle : obstacles) {
			if (obstacle.item instanceof ItemWall) {
				// Distance runs from the new position to the wall segment, minus the thickness
				// sampled at the old position; a negative value means the position is inside the
				// wall.
				final float distance = (getNearestPointOnSegment(getWallPoints((ItemWall) obstacle.item, tempSegment), tempPosition, tempNearest).dst(tempPosition)) - obstacle.getWallThicknessForPosition(positionOld);
				if (nearestWallDistance == null || distance < nearestWallDistance) {
					nearestWallDistance = distance;
					nearestWall = obstacle;
				}
			}
		}

		if (nearestWall != null) {
			// Recomputed because the loop left tempSegment and tempNearest holding the last wall
			// checked, not the nearest one.
			getNearestPointOnSegment(getWallPoints((ItemWall) nearestWall.item, tempSegment), tempPosition, tempNearest);

			final float wallThickness = nearestWall.getWallThicknessForPosition(positionOld);
			final float distance = tempNearest.dst(tempPosition) - wallThickness;

			if (distance < MINIMUM_DISTANCE) {
				// The old position is first pushed out to exactly the clearance plus thickness
				// from the wall, then slid along the wall by the step length.
				moveRepelFromWall(tempSegment, tempPositionOld, tempPositionNew, wallThickness);
				moveAlongWall(tempSegment, tempDirection, tempPositionOld, tempPositionNew, wallThickness);

				for (Scene3DRenderData.NavigationObstacle obstacle : obstacles) {
					if (obstacle == nearestWall) {
						continue;
					}

					// If the slid position comes within the clearance of another wall's segment
					// (no thickness subtracted here), the step is dropped and the old position
					// kept.
					if (obstacle.item instanceof ItemWall && getNearestPointOnSegment(getWallPoints((ItemWall) obstacle.item, tempSegment), tempPositionNew, tempNearest).dst(tempPositionNew) < MINIMUM_DISTANCE_WITH_ERROR) {
						tempPositionNew.set(tempPositionOld);
						break;
					}
				}

				// Height comes from the old position; the vector returned is the temp3 field,
				// overwritten on the next call.
				return temp3.set(tempPositionNew.x, positionOld.y, tempPositionNew.y);
			}
		}

		return null;
	}

	private Vector2 moveRepelFromWall(final Vector2[] wall, final Vector2 positionOld, final Vector2 positionNew, final float wallThickness) {
		getNearestPointOnSegment(wall, positionOld, tempRepelFromWall);
		// Example: nearest wall point (0,0), old position (0,50), clearance 70 plus thickness 10
		// gives a new position of (0,80).
		return positionNew.set(positionOld).sub(tempRepelFromWall).nor().scl(MINIMUM_DISTANCE + wallThickness).add(tempRepelFromWall);
	}

	private Vector2 moveAlongWall(final Vector2[] wall, final Vector2 movementDirection, final Vector2 positionOld, final Vector2 positionNew, final float wallThickness) {
		tempAlongWallDirection.set(wall[1]).sub(wall[0]).nor();

		// The step length from tempDirection is the distance to travel, either as a straight slide
		// or as an arc.
		final float distance = movementDirection.len();

		getNearestPointOnSegment(wall, positionNew, tempAlongWallPointOnWall);

		Vector2 newPosition;

		// The nearest point equals an endpoint when the position is past the wall's end; it then
		// orbits that endpoint at the clearance radius by arc length over radius, e.g. step 8 at
		// radius 80 turns 0.1 rad, with the sign taken from the angle between the step and the
		// vector from the old position to the endpoint.
		if (tempAlongWallPointOnWall.equals(wall[0]) || tempAlongWallPointOnWall.equals(wall[1])) {
			final float rotationAngle = movementDirection.angleRad(tempAlongWall.set(tempAlongWallPointOnWall).sub(positionOld));
			newPosition = positionNew
				.set(tempAlongWall
					.set(positionNew).sub(tempAlongWallPointOnWall).nor()
					.scl(MINIMUM_DISTANCE + wallThickness)
					.rotateRad((rotationAngle > 0 ? 1 : -1) * (distance / (MINIMUM_DISTANCE + wallThickness)))
					.add(tempAlongWallPointOnWall));
		} else {
			// Otherwise the position slides in the wall direction whose sign matches the step,
			// capped at the length left to that end, e.g. 3 units from wall[1] with a step of 5
			// moves 3.
			boolean moveAlongWall = movementDirection.dot(tempAlongWallDirection) >= 0;
			newPosition = positionNew.add(tempAlongWallDirection.scl((moveAlongWall ? 1 : -1) * Math.min(tempAlongWall.set(moveAlongWall ? wall[1] : wall[0]).sub(tempAlongWallPointOnWall).len(), distance)));
		}
		return newPosition;
	}

	private Vector2 getNearestPointOnSegment(final Vector2[] segment, final Vector2 point, final Vector2 result) {
		return Intersector.nearestSegmentPoint(segment[0], segment[1], point, result);
	}

	private Vector2[] getWallPoints(final ItemWall item, final Vector2[] result) {
		item.getPoint(result[0], true, true);
		item.getPoint(result[1], true, false);
		return result;
	}

	private Vector2[] getDoorPoints(final ItemDoor item, final Vector2[] result) {
		// The half-width vector is half the door's x size, turned by rotation Y plus 90 degrees
		// (Vector2.rotate takes degrees); the endpoints start from the layout position and are
		// shifted by it in opposite directions.
		tempDoorPointsHalf.set(0.5f, 0.0f).scl(item.getSize(tempDoorPoints).x).rotate(item.getLayout(tempDoorPointsLayout).getRotationY() + 90);
		result[1].set(tempDoorPointsLayout.getPosition(result[0]));
		result[0].sub(tempDoorPointsHalf);
		result[1].add(tempDoorPointsHalf);
		return result;
	}

	private Float getDistanceToDoor(final Vector2[] door, final Vector2 point) {
		// The projection of the point, relative to door[0], onto the door vector is compared with
		// 0 and the door length; outside that range the point is past an end and null is returned,
		// otherwise the distance to the segment is returned.
		final float projection = MathUtils.project(tempDistanceToDoor.set(point).sub(door[0]), tempDistanceToDoorVector.set(door[1]).sub(door[0]));

		if (projection < 0 || projection > tempDistanceToDoorVector.len()) {
			return null;
		}
		return getNearestPointOnSegment(door, point, tempDistanceToDoor).dst(point);
	}
}
