/*
 * Describes a piece by id, width, height, the wall side it attaches to, and an optional clearance
 * for each side. The IntDef annotation has source retention, so the attach constants are only
 * checked by tooling at build time.
 */
package com.obrera.library.assistant;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Furniture {
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = { ATTACH_NONE, ATTACH_LEFT, ATTACH_TOP, ATTACH_RIGHT, ATTACH_BOTTOM })
	public @interface AttachToWallSide {}
	public static final int ATTACH_NONE = 0;
	public static final int ATTACH_LEFT = 1;
	public static final int ATTACH_TOP = 2;
	public static final int ATTACH_RIGHT = 3;
	public static final int ATTACH_BOTTOM = 4;

	public final String id;
	public final int width;
	public final int height;
	public final float[] clearance;
	public final int attachToWallSide;

	public Furniture(String id, int width, int height) {
		this(id, width, height, ATTACH_NONE, 0, 0, 0, 0);
	}

	protected Furniture(String id, int width, int height, @AttachToWallSide int attachToWallSide, float clearanceLeft, float clearanceTop, float clearanceRight, float clearanceBottom) {
		this.id = id;
		this.width = width;
		this.height = height;
		this.attachToWallSide = attachToWallSide;

		// The clearance array is left, top, right, bottom. It is null when no side is positive, so
		// readers must check for null.
		if (clearanceLeft > 0 || clearanceTop > 0 || clearanceRight > 0 || clearanceBottom > 0) {
			this.clearance = new float[] { clearanceLeft, clearanceTop, clearanceRight, clearanceBottom };
		} else this.clearance = null;
	}
}
