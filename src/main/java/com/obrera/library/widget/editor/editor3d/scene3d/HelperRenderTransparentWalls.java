/*
 * Fades walls that lie between the camera and the point it looks at to a low opacity and back, by
 * adding, animating and removing a BlendingAttribute on their materials. render is meant to be
 * called every frame. When the instance list changes, it regroups each visible wall's model
 * instances. When the list, the enable setting or the camera changes, it decides afresh which
 * walls should be see-through, and on every call it steps each pending fade and drops the finished
 * ones. A wall is picked when its footprint overlaps a ground triangle spread in front of the
 * camera and a ray from it, pointing away from the camera, hits another wall on the same floor.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.graphics.PointF;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigation;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HelperRenderTransparentWalls {
	/**
	 * Opacity change per render call; a fade between 1 and OPACITY_TRANSPARENT takes 25 calls
	 * (0.75 / 0.03).
	 */
	private static final float ANIMATION_STEP = 0.03f;
	private static final float OPACITY_TRANSPARENT = 0.25f;
	/**
	 * Copies of the last seen camera position and direction, filled on the first check.
	 */
	private Vector3[] cameraState = null;
	private final Vector2 temp = new Vector2();
	private final Vector2 tempDirection = new Vector2();
	private final Vector2 tempTarget = new Vector2();
	private final Vector3 temp3 = new Vector3();
	/**
	 * Three ray pairs: even entries are start points on the wall, odd entries are the far ends.
	 */
	private final Vector2[] tempRays = new Vector2[]{new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2()};

	private Model3DInstance[] list = null;
	private List<TransparentWallData> listWalls = new ArrayList<>();
	/**
	 * Fades still running; a state leaves this list once it reaches its target opacity.
	 */
	private List<TransparentWallState> listStates = new ArrayList<>();
	/**
	 * Near and far limits (2 and 12) for how far ahead of the camera the triangle's base lies.
	 */
	private final PointF targetDistance = new PointF(2, 12);
	/**
	 * Null after a null list; while null, the next decision is always recomputed.
	 */
	private Boolean enable = null;

	/**
	 * True only for a visible wall whose instance in list has a first material carrying a blended
	 * BlendingAttribute, such as one mid-fade or already faded.
	 */
	boolean isTransparent(Item item, Model3DInstance[] list) {
		if (item instanceof ItemWall && !((ItemWall) item).hidden) {
			for (Model3DInstance instance : list) {
				if (instance.item == item && instance.instance.materials.size > 0) {
					Material material = instance.instance.materials.get(0);

					if (material.has(BlendingAttribute.Type) && ((BlendingAttribute) material.get(BlendingAttribute.Type)).blended) {
						return true;
					}
				}
			}
		}
		return false;
	}

	void render(ViewOptions viewOptions, Camera camera, Scene3DRenderData renderData) {
		// Transparency is on when the option is set or the navigation is isometric; a null
		// viewOptions turns it off.
		final boolean enableNew = viewOptions != null && (viewOptions.transparentWalls || viewOptions.navigation3D == Editor3DNavigation.NAVIGATION_ISOMETRIC);
		boolean changed;

		// Compared by reference, so only a different array triggers regrouping. A null list also
		// resets enable and returns at once.
		if (list != renderData.list) {
			list = renderData.list;
			changed = true;
			listStates.clear();
			listWalls.clear();

			if (list == null) {
				enable = null;
				return;
			} else {
				final List<ItemWall> listItems = new ArrayList<>();
				final List<Model3DInstance> listInstances = new ArrayList<>();

				for (Model3DInstance instance : renderData.list) {
					// Each wall is collected once, even if several instances share it.
					if (instance.item instanceof ItemWall && !((ItemWall) instance.item).hidden && !listItems.contains(instance.item)) {
						listItems.add((ItemWall) instance.item);
					}
				}

				for (ItemWall item : listItems) {
					listInstances.clear();

					// A wall's instances may sit in both the generic and the coplanar
					// no-depth-write layers; both are gathered so they fade together.
					for (Model3DInstance instance : renderData.renderGeneric) {
						if (instance.item == item) {
							listInstances.add(instance);
						}
					}

					for (Model3DInstance[] instances : renderData.renderCoplanarNoDepthWrite) {
						for (Model3DInstance instance : instances) {
							if (instance.item == item) {
								listInstances.add(instance);
							}
						}
					}

					if (!listInstances.isEmpty()) {
						listWalls.add(new TransparentWallData(listInstances.toArray(new Model3DInstance[listInstances.size()])));
					}
				}
			}
		} else {
			// On an unchanged list the camera is checked only when enable is set and unchanged,
			// because the || stops at the first true term.
			changed = enable == null || enable != enableNew || hasCameraChanged(camera);
		}

		if (changed) {
			enable = enableNew;
			// With transparency off the polygon is null, so every wall gets a non-blended state
			// and fades back to opaque.
			Polygon polygon = enable ? createCameraTriangle(camera) : null;
			listStates.clear();

			for (TransparentWallData data : listWalls) {
				listStates.add(data.createTransparentWallState(
					polygon != null &&
					Intersector.overlapConvexPolygons(polygon, data.getPolygon()) &&
					!isOutsideWall(camera, data)
				));
			}
			// Render layers are invalidated whenever states are rebuilt, and again on every call
			// that still has a fade running.
			renderData.invalidateRenderLayers();
		}

		if (!listStates.isEmpty()) {
			for (Iterator<TransparentWallState> iterator = listStates.iterator(); iterator.hasNext(); ) {
				// animate returns false once a fade is done, so finished states are dropped and
				// later calls do nothing until the next change.
				if (!iterator.next().animate()) {
					iterator.remove();
				}
			}
			renderData.invalidateRenderLayers();
		}
	}

	/**
	 * Casts rays from points at 5%, 50% and 95% along the wall, pointing straight away from the
	 * camera in the ground plane and 9000 units long. Returns false as soon as one crosses the
	 * end-to-end segment of another wall on the same floor, found through the wall's parent's
	 * parent; otherwise returns true.
	 */
	private boolean isOutsideWall(Camera camera, TransparentWallData data) {
		tempRays[0].set(data.getOffsetPoints()[0]);
		tempRays[2].set(data.getOffsetPoints()[1]);
		tempRays[4].set(data.getOffsetPoints()[2]);

		for (int i = 0; i < tempRays.length; i += 2) {
			tempRays[i + 1].set(tempRays[i]).add(tempDirection.set(tempRays[i]).sub(camera.position.x, camera.position.z).nor().scl(9000));
		}
		final ItemFloor floor = (ItemFloor) data.instances[0].item.getParentItem().getParentItem();
		Vector2[] points;

		for (TransparentWallData dataLocal : listWalls) {
			if (dataLocal != data && floor == dataLocal.instances[0].item.getParentItem().getParentItem()) {
				points = dataLocal.getPoints();

				for (int i = 0; i < tempRays.length; i += 2) {
					if (Intersector.intersectSegments(tempRays[i], tempRays[i + 1], points[0], points[1], null)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The first call stores copies and reports a change; later calls compare exactly and update
	 * the copies only when the camera moved or turned.
	 */
	private boolean hasCameraChanged(Camera camera) {
		if (cameraState == null) {
			cameraState = new Vector3[]{new Vector3(camera.position), new Vector3(camera.direction)};
			return true;
		} else if (cameraState[0].equals(camera.position) && cameraState[1].equals(camera.direction)) {
			return false;
		} else {
			cameraState[0].set(camera.position);
			cameraState[1].set(camera.direction);
			return true;
		}
	}

	/**
	 * Builds a triangle in the ground (x, z) plane with its tip at the camera and its base centred
	 * on a target point ahead. The target is where the view ray meets the ground if that lies 2 to
	 * 12 units away. Otherwise it is the point along the flattened view direction at the nearer
	 * limit, or at 12 when the hit is too far or not ahead of the camera; for example, a hit 20
	 * units away gives a target 12 units ahead.
	 */
	private Polygon createCameraTriangle(Camera camera) {
		final float intersection = Intersector.intersectLinePlane(camera.position.x, camera.position.y, camera.position.z, temp3.set(camera.position).add(camera.direction).x, temp3.y, temp3.z, Scene3D.PLANE_GROUND, temp3);
		Float distance;

		tempDirection.set(camera.direction.x, camera.direction.z).nor();

		if (intersection > 0) {
			final float distanceIntersection = temp.set(temp3.x, temp3.z).dst(camera.position.x, camera.position.z);

			if (distanceIntersection > targetDistance.y) {
				distance = targetDistance.y;
			} else if (distanceIntersection < targetDistance.x) {
				distance = targetDistance.x;
			} else {
				distance = null;
				tempTarget.set(temp);
			}
		} else {
			distance = targetDistance.y;
		}

		if (distance != null) {
			tempTarget.set(tempDirection).scl(distance).add(camera.position.x, camera.position.z);
		}
		// scl(6) changes tempDirection itself, so both base corners lie 6 units to either side of
		// the target, giving a base 12 units wide.
		return new Polygon(new float[]{
			camera.position.x, camera.position.z,
			temp.set(tempDirection.scl(6)).rotate(90).add(tempTarget).x, temp.y,
			temp.set(tempDirection).rotate(-90).add(tempTarget).x, temp.y,
		});
	}

	/**
	 * Groups one wall's model instances; the first instance's item supplies the geometry, and
	 * polygon, points and offsets are computed on first use and cached.
	 */
	private static class TransparentWallData {
		private final Model3DInstance[] instances;
		private Polygon polygon = null;
		private Vector2[] points = null;
		private Vector2[] offset = null;

		private TransparentWallData(Model3DInstance[] instances) {
			this.instances = instances;
		}

		private Polygon getPolygon() {
			if (this.polygon == null) {
				float points[];
				ItemWall item = (ItemWall) this.instances[0].item;
				// The footprint comes from the parent ground's wall info, with each coordinate
				// scaled to 3D units.
				points = ((ItemGround) item.getParentItem()).getWallInfo(item).getPolygonPoints(true);

				for (int i = 0; i < points.length; i++) {
					points[i] = ItemLayout.to3DScale(points[i]);
				}
				this.polygon = new Polygon(points);
			}
			return this.polygon;
		}

		private Vector2[] getOffsetPoints() {
			getPoints();

			if (this.offset == null) {
				// Sample points at 5%, 50% and 95% of the way from the first end to the second.
				this.offset = new Vector2[]{
					new Vector2(this.points[1]).sub(this.points[0]).scl(0.05f).add(this.points[0]),
					new Vector2(this.points[1]).sub(this.points[0]).scl(0.5f).add(this.points[0]),
					new Vector2(this.points[1]).sub(this.points[0]).scl(0.95f).add(this.points[0])
				};
			}
			return this.offset;
		}

		private Vector2[] getPoints() {
			if (points == null) {
				points = new Vector2[]{new Vector2(), new Vector2()};
				ItemWall itemWall = (ItemWall) this.instances[0].item;

				itemWall.getPoint(points[0], true, true);
				itemWall.getPoint(points[1], true, false);
				ItemLayout.to3DScale(points[0]);
				ItemLayout.to3DScale(points[1]);
			}
			return points;
		}

		/**
		 * For a blended state, every instance's userData gets the centre of the bounds of all the
		 * wall's instances; otherwise it is cleared to null.
		 */
		private TransparentWallState createTransparentWallState(boolean blended) {
			BoundingBox bounds;

			if (blended) {
				bounds = new BoundingBox(this.instances[0].bounds);

				for (Model3DInstance instance : instances) {
					bounds.ext(instance.bounds);
				}
			} else {
				bounds = null;
			}

			ModelInstance[] instances = new ModelInstance[this.instances.length];

			for (int i = 0; i < this.instances.length; i++) {
				instances[i] = this.instances[i].instance;
				instances[i].userData = bounds == null ? null : bounds.getCenter(new Vector3());
			}
			return new TransparentWallState(instances, blended);
		}
	}

	/**
	 * Drives one wall's fade: blended selects fading toward OPACITY_TRANSPARENT, otherwise toward
	 * full opacity.
	 */
	private static class TransparentWallState {
		private final ModelInstance[] instances;
		private final boolean blended;
		private BlendingAttribute blendingAttribute = null;

		private TransparentWallState(ModelInstance[] instances, boolean blended) {
			this.blended = blended;
			this.instances = instances;
			BlendingAttribute blendingAttribute = null;

			for (ModelInstance instance : instances) {
				if (instance.materials.size > 0 && instance.materials.get(0).has(BlendingAttribute.Type)) {
					BlendingAttribute temp = (BlendingAttribute) instance.materials.get(0).get(BlendingAttribute.Type);

					// Picks the most transparent blended attribute among the first materials,
					// falling back to an unblended one, so a new state continues from the current
					// opacity instead of jumping.
					if (blendingAttribute == null || !blendingAttribute.blended || (temp.blended && temp.opacity < blendingAttribute.opacity)) {
						blendingAttribute = temp;
					}
				}
			}

			if (blendingAttribute != null) {
				setBlendingAttribute(blendingAttribute.opacity);
			}
		}

		private void setBlendingAttribute(float opacity) {
			// One shared attribute is put on every material, so later changing its opacity moves
			// them all at once.
			blendingAttribute = new BlendingAttribute(true, opacity);

			for (ModelInstance instance : instances) {
				for (Material material : instance.materials) {
					material.set(blendingAttribute);
				}
			}
		}

		private boolean animate() {
			// No attribute counts as fully opaque.
			float opacity = blendingAttribute == null ? 1 : blendingAttribute.opacity;

			if (blended) {
				if (opacity == OPACITY_TRANSPARENT) {
					return false;
				} else {
					opacity = Math.max(opacity - ANIMATION_STEP, OPACITY_TRANSPARENT);
				}
			} else {
				// Reaching 1 removes the attribute from every material, leaving the wall without
				// blending.
				if (opacity == 1) {
					for (ModelInstance instance : instances) {
						for (Material material : instance.materials) {
							material.remove(BlendingAttribute.Type);
						}
					}
					blendingAttribute = null;
					return false;
				} else {
					opacity = Math.min(opacity + ANIMATION_STEP, 1);
				}
			}

			// The first step of a fade from opaque adds the attribute before its opacity is set.
			if (blendingAttribute == null) {
				setBlendingAttribute(opacity);
			}
			blendingAttribute.opacity = opacity;
			return true;
		}
	}
}
