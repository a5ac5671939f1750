/*
 * Holds an item's position, rotation, scale and flip bits in its own vectors. Getters fill a
 * vector the caller passes in, and setters return this for chaining. The static to3DScale and
 * from3DScale helpers convert between centimetres and metres. Their vector versions change the
 * vector passed in and return it.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * Position (cm, z above the floor), rotation (degrees, y is the plan rotation), scale (1 = model
 * size) and flip of an item. 3D units are metres, so to3DScale divides by 100.
 */
public class ItemLayout {
	/**
	 * Flip bits combine: 3 means both flips.
	 */
	public static final int FLIP_HORIZONTAL = 1;
	public static final int FLIP_VERTICAL = 2;
	private static final float SCALE_3D = 0.01f;

	/**
	 * Each layout owns its vectors, so set copies values and two layouts never share them.
	 */
	private final Vector3 position = new Vector3();
	private final Vector3 rotation = new Vector3();
	private final Vector3 scale = new Vector3(1, 1, 1);
	private int flip = 0;

	public ItemLayout set(ItemLayout layout) {
		position.set(layout.position);
		rotation.set(layout.rotation);
		scale.set(layout.scale);
		flip = layout.flip;
		return this;
	}

	/**
	 * Drops z, the height above the floor.
	 */
	public Vector2 getPosition(Vector2 out) {
		return out.set(position.x, position.y);
	}

	public Vector3 getPosition(Vector3 out) {
		return out.set(position);
	}

	public float getPositionX() {
		return position.x;
	}

	public float getPositionY() {
		return position.y;
	}

	public float getPositionZ() {
		return position.z;
	}

	/**
	 * Leaves z as it was.
	 */
	public ItemLayout setPosition(float x, float y) {
		position.x = x;
		position.y = y;
		return this;
	}

	public ItemLayout setPosition(float x, float y, float z) {
		position.set(x, y, z);
		return this;
	}

	public ItemLayout setPosition(Vector2 value) {
		return setPosition(value.x, value.y);
	}

	public ItemLayout setPositionZ(float z) {
		position.z = z;
		return this;
	}

	public Vector3 getRotation(Vector3 out) {
		return out.set(rotation);
	}

	public float getRotationY() {
		return rotation.y;
	}

	public ItemLayout setRotationX(float x) {
		rotation.x = x;
		return this;
	}

	public ItemLayout setRotationY(float y) {
		rotation.y = y;
		return this;
	}

	public ItemLayout setRotation(float x, float y, float z) {
		rotation.set(x, y, z);
		return this;
	}

	public Vector2 getScale(Vector2 out) {
		return out.set(scale.x, scale.y);
	}

	public Vector3 getScale(Vector3 out) {
		return out.set(scale);
	}

	public float getScaleX() {
		return scale.x;
	}

	public float getScaleY() {
		return scale.y;
	}

	public float getScaleZ() {
		return scale.z;
	}

	public ItemLayout setScale(float x, float y, float z) {
		scale.set(x, y, z);
		return this;
	}

	public int getFlip() {
		return flip;
	}

	/**
	 * Any int is stored; only bits 1 and 2 are read by the checks below.
	 */
	public ItemLayout setFlip(int flip) {
		this.flip = flip;
		return this;
	}

	public ItemLayout setFlip(boolean horizontal, boolean vertical) {
		return setFlip((horizontal ? FLIP_HORIZONTAL : 0) | (vertical ? FLIP_VERTICAL : 0));
	}

	public boolean isFlippedHorizontally() {
		return (flip & FLIP_HORIZONTAL) != 0;
	}

	public boolean isFlippedVertically() {
		return (flip & FLIP_VERTICAL) != 0;
	}

	/**
	 * 250 cm gives 2.5 metres.
	 */
	public static float to3DScale(float value) {
		return value * SCALE_3D;
	}

	/**
	 * Scales the given vector in place, so the caller's vector holds metres afterwards.
	 */
	public static Vector2 to3DScale(Vector2 value) {
		return value.scl(SCALE_3D);
	}

	public static Vector3 to3DScale(Vector3 value) {
		return value.scl(SCALE_3D);
	}

	/**
	 * The inverse of to3DScale: 2.5 metres gives 250 cm.
	 */
	public static float from3DScale(float value) {
		return value / SCALE_3D;
	}

	public static Vector3 from3DScale(Vector3 value) {
		return value.scl(1f / SCALE_3D);
	}
}
