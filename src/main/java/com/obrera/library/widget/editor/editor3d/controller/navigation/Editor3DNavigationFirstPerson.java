/*
 * First-person mode: the camera stands at eye height and turns in place instead of orbiting a
 * target. Pan and the left pad walk through HelperNavigationFirstPersonMovement. The mover is
 * given the scene obstacles filtered to the viewer's height band, and ObstacleCache keeps that
 * list until the height or the scene array changes. Pinch and the right pad turn the view: yaw is
 * taken around world up and pitch around the camera's left axis, both driven by how the midpoint
 * of the pointers moves. cancel clears the stored pinch pointers.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DRenderData;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

public class Editor3DNavigationFirstPerson extends Editor3DNavigation {
	/**
	 * Holds the previous pointer pair. cancel sets it to null, and the next pinch refills it from
	 * the current pointers so that its first delta is zero.
	 */
	private Vector2[] pinchModeOld = new Vector2[]{new Vector2(), new Vector2()};
	private Vector2 temp = new Vector2();
	private Vector3 temp3 = new Vector3();
	private ObstacleCache obstaclesCache = null;
	private final Provider<Scene3D> scene;

	private final HelperNavigationFirstPersonMovement helperMovement = new HelperNavigationFirstPersonMovement();

	public Editor3DNavigationFirstPerson(NavigationState state, Provider<Scene3D> scene) {
		super(state);
		this.scene = scene;
	}

	@Override
	public void initialize(float positionVisibleFloorY, boolean animated) {
		// The target view is a copy of the current state with distance 90 and the position raised
		// to y 180.
		NavigationState to = new NavigationState(state);
		to.setDistanceFromTarget(90);
		to.getPosition(temp3);
		temp3.y = 180;
		to.setPosition(temp3);

		animationInitialize.start(state, to, animated);
	}

	@Override
	public void resetCamera(float positionVisibleFloorY, @NonNull Camera camera) {
		state.setToCamera(camera, positionVisibleFloorY);
	}

	@Override
	public void cancel() {
		this.pinchModeOld = null;
	}

	@Override
	public void setPosition(float x, float y) {
		animationInitialize.end();
		state.setTarget(x, y);
		// getTarget writes into temp3 and returns it, so the position is placed exactly on the new
		// target.
		state.setPosition(state.getTarget(temp3));
	}

	@Override
	public void pan(float positionVisibleFloorY, double distanceX, double distanceY) {
		animationInitialize.end();
		Scene3D scene = this.scene.get();
		helperMovement.move(state, getNavigationObstacles(scene, positionVisibleFloorY), false, distanceX, distanceY);
	}

	@Override
	public void pinch(Vector2 pointer1Old, Vector2 pointer2Old, Vector2 pointer1, Vector2 pointer2) {
		animationInitialize.end();

		if (pinchModeOld == null) {
			pinchModeOld = new Vector2[] {
					new Vector2(pointer1),
					new Vector2(pointer2)
			};
		}

		// Gives the midpoint shift. For example, old x values 100 and 300 (midpoint 200) and new
		// values 110 and 310 (midpoint 210) give result.x = 10.
		getPinchMoveDelta(pinchModeOld[0], pinchModeOld[1], pointer1, pointer2, temp);

		rotateAroundPosition(temp);

		pinchModeOld[0].set(pointer1);
		pinchModeOld[1].set(pointer2);
	}

	private void  rotateAroundPosition(Vector2 direction) {
		// Yaw is half the negated x delta. getLeft then overwrites temp3 for the pitch axis, which
		// is safe only because the first call has already used temp3.
		state.rotateAroundPosition(-direction.x * 0.5f, temp3.set(0, 1, 0));
		state.rotateAroundPosition(direction.y * 0.5f, state.getLeft(temp3));
	}

	@Override
	public void onDirectionalEvent(float positionVisibleFloorY, Vector2 dPad, Vector2 dPadR) {
		if (!dPad.isZero() && !dPadR.isZero()) {
			animationInitialize.end();
		}

		if (!dPad.isZero()) {
			helperMovement.move(state, getNavigationObstacles(scene.get(), positionVisibleFloorY), true, ItemLayout.to3DScale(dPad.scl(-1, 1).scl(DIRECTIONAL_EVENT_MOVEMENT_SCALE)).x, dPad.y);
		}

		// This runs even when the right pad is zero, which turns by zero. scl also scales the
		// caller's vector in place.
		rotateAroundPosition(dPadR.scl(3.5f));
	}

	private Vector2 getPinchMoveDelta(Vector2 pointer1Old, Vector2 pointer2Old, Vector2 pointer1, Vector2 pointer2, Vector2 result) {
		Vector2 p1 = new Vector2(pointer1.x + pointer2.x, pointer1Old.x + pointer2Old.x).scl(0.5f);
		result.x = p1.x - p1.y;

		p1.set(pointer1.y + pointer2.y, pointer1Old.y + pointer2Old.y).scl(0.5f);
		result.y = p1.x - p1.y;

		return result;
	}

	private Scene3DRenderData.NavigationObstacle[] getNavigationObstacles(Scene3D scene, float positionVisibleFloorY) {
		if (scene == null) {
			// With no scene, null is handed to the mover as the obstacle list.
			return null;
		}

		// The height key is the visible floor plus the camera's y.
		float y = positionVisibleFloorY + state.getPosition(temp3).y;
		Scene3DRenderData.NavigationObstacle[] sceneObstacles = scene.getNavigationObstacles();

		// The scene array is compared by reference, so the list is rebuilt only for a new array
		// instance, a new height, or a missing cache.
		if (obstaclesCache == null || obstaclesCache.y != y || obstaclesCache.obstaclesScene != sceneObstacles) {
			List<Scene3DRenderData.NavigationObstacle> list = new ArrayList<>();

			// vertical range covered by the viewer, from below eye level to above it
			ItemLayout.to3DScale(temp.set(y - 170, 60 + y));

			// An obstacle is kept when its vertical bounds overlap the band from temp.x to temp.y;
			// touching edges count as overlap.
			for (Scene3DRenderData.NavigationObstacle item : sceneObstacles) {
				if (temp.x <= item.bounds.getMax(temp3).y && temp.y >= item.bounds.getMin(temp3).y) {
					list.add(item);
				}
			}

			this.obstaclesCache = new ObstacleCache(y, sceneObstacles, list.toArray(new Scene3DRenderData.NavigationObstacle[list.size()]));
		}

		return obstaclesCache.obstacles;
	}

	/**
	 * Stores the height and the scene array the filtered list was built from, so later calls can
	 * tell whether it is still current.
	 */
	private static class ObstacleCache {
		private final float y;
		private final Scene3DRenderData.NavigationObstacle[] obstacles;
		private final Scene3DRenderData.NavigationObstacle[] obstaclesScene;

		private ObstacleCache(float y, Scene3DRenderData.NavigationObstacle[] obstaclesScene, Scene3DRenderData.NavigationObstacle[] obstacles) {
			this.y = y;
			this.obstacles = obstacles;
			this.obstaclesScene = obstaclesScene;
		}
	}
}
