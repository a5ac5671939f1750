/*
 * Holds an orbit camera as a position and a target point guarded by one lock, and derives
 * direction, spherical angles, up and left vectors from them. Distances read through
 * getDistanceFromTarget are always clamped to distanceLimits, so setters that rebuild one point
 * from the other also snap the distance into range. Movement and rotation methods turn touch
 * deltas into a new target, position or direction, and setToCamera copies the result into a libGDX
 * Camera. The state is saved as six floats in a Bundle and resets to a fixed target and a
 * context-scaled default position.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;
import android.os.Bundle;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

@SuppressWarnings("WeakerAccess")
public class NavigationState {
	private static final Vector3 AXIS3_X = new Vector3(1, 0, 0);
	private static final Vector3 AXIS3_Y = new Vector3(0, 1, 0);
	private static final Vector2 AXIS2_X = new Vector2(1, 0);
	private static final Vector2 AXIS2_Y = new Vector2(0, 1);
	private static final Vector3 VECTOR_101 = new Vector3(1, 0, 1);
	/**
	 * Default target; its height is also the base that moveTarget's speed formula subtracts above
	 * 300.
	 */
	private static final Vector3 DEFAULT_TARGET = new Vector3(0, 180, 0);

	private final Vector3 position = new Vector3();
	private final Vector3 target = new Vector3();
	
	private final Vector3 temp = new Vector3();
	private final Vector3 temp2 = new Vector3();
	private final Vector3 temp20 = new Vector3();
	private final Vector2 temp3 = new Vector2();
	private final Vector2 temp30 = new Vector2();
	private final Vector2 temp31 = new Vector2();

	private final Object lock = new Object();
	private final Vector3 defaultPosition;
	/**
	 * Minimum and maximum orbit distance, both scaled by the camera distance scale.
	 */
	private final float[] distanceLimits;

	public NavigationState(Context context) {
		final float cameraDistanceScale = Scene3D.getCameraDistanceScale(context);
		// Offset from the default target by (-500,707,500) times the scale, so the camera starts
		// above and to one side looking down.
		defaultPosition = new Vector3(-500, 707, 500).scl(cameraDistanceScale).add(DEFAULT_TARGET);
		distanceLimits = new float[]{30 * cameraDistanceScale, 2500 * cameraDistanceScale};
		reset();
	}

	public NavigationState(final NavigationState state) {
		this.position.set(state.position);
		this.target.set(state.target);
		// The default position and the limits array are shared with the source, not copied, and
		// the source's lock is not taken.
		this.defaultPosition = state.defaultPosition;
		this.distanceLimits = state.distanceLimits;
	}

	public Bundle toBundle() {
		final Bundle bundle = new Bundle();
		synchronized (lock) {
			// Position x,y,z then target x,y,z; fromBundle expects exactly this layout and ignores
			// any array whose length is not 6.
			bundle.putFloatArray("data", new float[]{position.x, position.y, position.z, target.x, target.y, target.z});
		}
		return bundle;
	}

	public void fromBundle(final Bundle bundle) {
		if (bundle == null || !bundle.containsKey("data")) {
			return;
		}

		final float[] data = bundle.getFloatArray("data");

		if (data == null || data.length != 6) {
			return;
		}

		synchronized (lock) {
			position.set(data[0], data[1], data[2]);
			target.set(data[3], data[4], data[5]);
		}
	}

	public void reset() {
		synchronized (lock) {
			target.set(DEFAULT_TARGET);
			position.set(defaultPosition);
		}
	}

	void rotateAroundTarget(final float angle, final Vector3 axis) {
		synchronized (lock) {
			// Offset from position to target at the clamped distance, rotated around axis by angle
			// in degrees (as Vector3.rotate takes it); position moves and target stays fixed.
			getDirection(temp2).scl(getDistanceFromTarget());
			temp2.rotate(axis, angle);
			position.set(target).sub(temp2);
		}
	}

	void rotateAroundPosition(final float angle, final Vector3 axis) {
		synchronized (lock) {
			getDirection(temp2).scl(getDistanceFromTarget());
			temp2.rotate(axis, angle);
			// Same offset, but target is re-placed from position, so the camera turns in place.
			target.set(position).add(temp2);
		}
	}

	void getRawPositionAndTarget(final Vector3 position, final Vector3 target) {
		synchronized (lock) {
			position.set(this.position);
			target.set(this.target);
		}
	}

	void setRawPositionAndTarget(final Vector3 position, final Vector3 target) {
		synchronized (lock) {
			this.position.set(position);
			this.target.set(target);
		}
	}

	void setPosition(final Vector3 position) {
		synchronized (lock) {
			final float distance = getDistanceFromTarget();
			getDirection(temp);
			// Direction and clamped distance are read before position is replaced, so the target
			// follows and the view direction is kept.
			target.set(this.position.set(position)).add(temp.scl(distance));
		}
	}

	void setTarget(final float x, final float z) {
		synchronized (lock) {
			temp2.set(target).x = x;
			temp2.z = z;
			setTarget(temp2);
		}
	}

	void setY(final float y) {
		synchronized (lock) {
			// Equal heights make the view direction horizontal.
			target.y = position.y = y;
		}
	}

	void setTarget(final Vector3 target) {
		synchronized (lock) {
			final float distance = getDistanceFromTarget();
			getDirection(temp);
			// The caller's vector is clamped in place to 0..8000 on x and z before being copied,
			// so the argument itself changes.
			target.x = (float) limit(target.x, 0, 8000);
			target.z = (float) limit(target.z, 0, 8000);
			position.set(this.target.set(target)).sub(temp.scl(distance));
		}
	}

	void setDirection(final Vector3 direction) {
		synchronized (lock) {
			final float distance = getDistanceFromTarget();
			// Target stays fixed; position is placed at the clamped distance behind it along the
			// normalized direction.
			position.set(target).sub(temp.set(direction).nor().scl(distance));
		}
	}

	void set(final NavigationState navigationState) {
		setRawPositionAndTarget(navigationState.position, navigationState.target);
	}

	private float getLimitedDistance(final float distance) {
		return (float) limit(distance, distanceLimits[0], distanceLimits[1]);
	}

	void setDistanceFromTarget(final float distance) {
		synchronized (lock) {
			getDirection(temp2);
			position.set(target).sub(temp2.scl(getLimitedDistance(distance)));
		}
	}
	
	float getDistanceFromTarget() {
		synchronized (lock) {
			// Returns the clamped value, not the raw one; e.g. a raw distance of 10 with a minimum
			// of 30 reads as 30.
			return getLimitedDistance(temp.set(target).sub(position).len());
		}
	}

	Vector2 getDirectionMoveForward(final Vector2 result) {
		synchronized (lock) {
			getDirection(temp2);
			// Perpendicular to both X and (1,0,1) means x and z are both zero, i.e. looking
			// straight up or down, where the x/z projection is zero; the up vector supplies the
			// heading instead.
			if (temp2.isPerpendicular(AXIS3_X) && temp2.isPerpendicular(VECTOR_101)) {
				getUp(temp2);
			}
			return result.set(temp2.x, temp2.z).nor();
		}
	}

	Vector3 getTarget(final Vector3 result) {
		synchronized (lock) {
			return result.set(target);
		}
	}

	Vector3 getDirection(final Vector3 result) {
		synchronized (lock) {
			return result.set(target).sub(position).nor();
		}
	}

	private double limit(final double value, final double min, final double max) {
		return Math.max(min, Math.min(max, value));
	}

	public Vector2 getSphericalAngles(final Vector2 result) {
		synchronized (lock) {
			// x is the inclination, 0 looking straight down, π/2 horizontal and π straight up; y
			// is the azimuth of the horizontal heading taken from the X axis.
			getDirection(temp2);

			/* Inclination is measured from Y axis */
			result.set(
				temp30.set((float) Math.sqrt(1 - temp2.y * temp2.y), -temp2.y).angleRad(AXIS2_Y),
				-temp30.set(-temp2.x, -temp2.z).angleRad(AXIS2_X));

			return result;
		}
	}

	Vector3 getUp(final Vector3 result) {
		synchronized (lock) {
			getDirection(temp);

			/* Adding float error that sometimes direction matches the axis exactly which causes it to snap to a wrong angle */
			if (result.set(temp).crs(AXIS3_Y).isZero()) {
				temp.x += 0.0001f;
			}

			// Up is perpendicular to the direction and lies in the vertical plane that contains
			// it.
			return result.set(temp).crs(AXIS3_Y).nor().crs(temp).nor();
		}
	}

	Vector3 getLeft(final Vector3 result) {
		synchronized (lock) {
			return getUp(result).crs(getDirection(temp2)).nor();
		}
	}

	void setToCamera(final Camera camera, final float aboveFloor) {
		synchronized (lock) {
			getDirection(camera.direction);
			// camera.direction is scaled here to reach the position, which is why it is normalized
			// again below; height is floored at 25 before aboveFloor is added.
			camera.position.set(target).sub(camera.direction.scl(getDistanceFromTarget()));
			camera.position.y = Math.max(25, camera.position.y) + aboveFloor;

			camera.direction.nor();
			ItemLayout.to3DScale(camera.position);

			getUp(camera.up);
			camera.update();
		}
	}

	void movePosition(final double x, final double y) {
		synchronized (lock) {
			getDirectionMoveForward(temp3);
			temp20.set(position);
			// y steps along negative forward and x along forward turned by rotate90(-1);
			// setPosition then carries the target by the same offset.
			temp20.x += temp31.set(temp3).scl(-(float) y).x;
			temp20.z += temp31.y;
			temp20.x += temp31.set(temp3).rotate90(-1).scl((float) x).x;
			temp20.z += temp31.y;

			setPosition(temp20);
		}
	}

	void movePositionZ(final double z) {
		synchronized (lock) {
			// Height cannot drop below 0; position is then re-placed at the clamped distance from
			// the unchanged target along the new direction.
			position.y = (float) Math.max(0, position.y + z);
			float dst = getDistanceFromTarget();
			getDirection(temp).scl(dst);
			position.set(target).sub(temp);
		}
	}

	Vector3 getPosition(final Vector3 result) {
		// This method holds the lock across the helper calls.
		synchronized (lock) {
			// Built from the target and the clamped distance, so it can differ from the stored
			// position when that lies outside the limits.
			return result.set(target).sub(getDirection(temp2).scl(getDistanceFromTarget()));
		}
	}

	void moveTarget(final double x, final double y) {
		synchronized (lock) {
			getSphericalAngles(temp3);
			getTarget(temp2);
			// Speed grows with target height: y 180 gives 1 + 180/200 = 1.9, y 400 gives 1 +
			// (400-180)/10 = 23.
			final double speed = 1 + (temp2.y > 300 ? (temp2.y - DEFAULT_TARGET.y) / 10f : temp2.y / 200f);
			// Deltas are rotated by the azimuth so a drag follows the view heading; setTarget then
			// clamps x and z and carries the position along.
			temp2.x += (Math.cos(temp3.y) * y - Math.sin(temp3.y) * x) * speed;
			temp2.z += (Math.sin(temp3.y) * y + Math.cos(temp3.y) * x) * speed;
			setTarget(temp2);
		}
	}

	void rotateAroundTargetWithSphericalCoordinates(final Vector2 angles) {
		rotateAroundTargetWithSphericalCoordinates(angles, null, null);
	}

	void rotateAroundTargetWithSphericalCoordinates(final Vector2 angles, final Integer limitsVerticalMin, final Integer limitsVerticalMax) {
		synchronized (lock) {
			// angles.y is added to the inclination and angles.x to the azimuth.
			getSphericalAngles(temp3).add(angles.y, angles.x);

			/* Check if limits have been passed and revert */
			if (temp3.x > Math.toRadians(130) || temp3.x < Math.toRadians(1) || limitsVerticalMax != null && temp3.x > Math.toRadians(limitsVerticalMax) || limitsVerticalMin != null && temp3.x < Math.toRadians(limitsVerticalMin)) {
				// Only the inclination change is undone, so the azimuth still turns; the optional
				// limits are in degrees, inside the fixed 1° to 130° range.
				temp3.x -= angles.y;
			}

			setDirectionFromSphericalCoordinates(temp3);
		}
	}

	void clampDirectionSphericalCoordinates() {
		// The calls here each take the lock on their own; nothing holds it across the whole
		// read-clamp-write sequence.
		getSphericalAngles(temp3);
		temp3.x = (float) MathUtils.clamp(temp3.x, Math.toRadians(1), Math.toRadians(130));
		setDirectionFromSphericalCoordinates(temp3);
	}

	void setDirectionFromSphericalCoordinates(final Vector2 angles) {
		setDirection(getDirectionFromSphericalCoordinates(angles, temp2));
	}

	private Vector3 getDirectionFromSphericalCoordinates(final Vector2 vector, final Vector3 result) {
		final double y = Math.sin(vector.x);
		// Inverse of getSphericalAngles: inclination 0 gives (0,-1,0), straight down.
		return result.set((float) (-y * Math.cos(vector.y)), (float) -Math.cos(vector.x),  (float) (-y * Math.sin(vector.y)));
	}
}
