/*
 * Builds a comparable key for a render surface: a horizontal plane from a height, or a vertical
 * plane through a 2D segment moved by an offset, each tagged with a sublayer. The private
 * constructor normalizes every plane so flipped and nearly equal planes share one form. Equality
 * then needs equal rounded normals and distances within 1, and the hash uses only the normal so
 * matching planes share a bucket.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.services.utility.LineSegment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RenderPlane {
	public static final int SUBLAYER_DEFAULT = 0;
	public static final int SUBLAYER_OUTSIDE_WALL = 1;
	public static final int SUBLAYER_INSIDE_WALL = 2;
	public static final int SUBLAYER_ROOM_CEILING = 3;
	public static final int SUBLAYER_GROUND = 4;
	public static final int SUBLAYER_ROOM_FLOOR = 5;
	public static final int SUBLAYER_GRID = 6;

	@Retention(RetentionPolicy.SOURCE)
	public @interface Sublayer {}

	private final Plane plane;
	@Sublayer
	final int sublayer;

	private final int hash;

	public RenderPlane(float height, @Sublayer int sublayer) {
		// Horizontal plane with the normal pointing up and d set directly to height.
		this(new Plane(new Vector3(0, 1, 0), height), sublayer);
	}

	public RenderPlane(LineSegment line, Vector2 offset, @Sublayer int sublayer) {
		// The segment's 2D y becomes 3D z; two points stacked above start plus one above end span
		// a vertical plane through the segment, so start and end must differ.
		this(new Plane(new Vector3(line.start.x + offset.x, 0, line.start.y + offset.y),
				new Vector3(line.start.x + offset.x, 1, line.start.y + offset.y),
				new Vector3(line.end.x + offset.x, 2, line.end.y + offset.y)), sublayer);
	}

	private RenderPlane(Plane plane, @Sublayer int sublayer) {
		this.plane = normalize(plane);
		this.sublayer = sublayer;

		// Only the normal is hashed because equals tolerates differing d, and equal objects must
		// hash alike.
		hash = new Vector3(this.plane.normal).hashCode();
	}

	// makes d non-negative and rounds the normal so that nearly equal planes compare equal
	private Plane normalize(Plane plane) {
		final Vector3 n = new Vector3(plane.normal);
		float d = plane.d;

		// A plane and its flipped twin (-n, -d) are the same surface. Making d non-negative (and, when
		// d is zero, the first non-zero normal component positive) gives both one form, so they compare equal.
		if (d < 0 || (d == 0 && (n.x < 0 || (n.x == 0 && (n.y < 0 || (n.y == 0 && n.z < 0)))))) {
			n.scl(-1);
			d *= -1;
		}

		// Rounds to five decimals, e.g. 0.7071068 becomes 0.70711, so normals from slightly
		// different inputs compare equal.
		n.x = Math.round(n.x * 100000) / 100000f;
		n.y = Math.round(n.y * 100000) / 100000f;
		n.z = Math.round(n.z * 100000) / 100000f;

		if (Math.abs(n.x) < 0.00001) {
			n.x = 0;
		}
		if (Math.abs(n.y) < 0.00001) {
			n.y = 0;
		}
		if (Math.abs(n.z) < 0.00001) {
			n.z = 0;
		}

		return new Plane(n, d);
	}

	public Plane getPlane() {
		// Returns a fresh Plane so callers cannot change the key's stored state.
		return new Plane(plane.normal, plane.d);
	}

	@Override
	public boolean equals(Object obj) {
		// The distance tolerance of 1 means planes with d 3.0 and 3.8 and the same normal are
		// equal.
		return obj instanceof RenderPlane &&
			plane.normal.equals(((RenderPlane) obj).plane.normal) &&
			Math.abs(plane.d - ((RenderPlane) obj).plane.d) <= 1;
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
