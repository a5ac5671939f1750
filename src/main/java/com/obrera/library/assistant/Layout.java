/*
 * Holds an area, the furniture placed in it, and their summed weight. A child layout copies its
 * parent's pieces and appends one more. On first use, the free floor is computed by subtracting
 * each piece's box from the area geometry. Each box's outline is recorded at the same time for the
 * Minkowski sweeps.
 */
package com.obrera.library.assistant;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

public class Layout {
	public final LayoutFurniture[] furniture;
	final Area area;
	private Geometry geometry = null;
	private LinearRing[] geometrySidesFurniture = null;
	final float weight;

	public Layout(Area area, LayoutFurniture... furniture) {
		this.area = area;
		// A null varargs array becomes an empty one, so weight is 0.
		this.furniture = furniture == null ? new LayoutFurniture[0] : furniture;
		this.weight = computeWeight();
	}

	public Layout(Layout parent, LayoutFurniture furniture) {
		this.area = parent.area;
		// Parent pieces keep their order and the new piece goes last; a null piece makes a plain
		// copy.
		this.furniture = new LayoutFurniture[(furniture == null ? 0 : 1) + parent.furniture.length];
		System.arraycopy(parent.furniture, 0, this.furniture, 0, parent.furniture.length);

		if (furniture != null) this.furniture[this.furniture.length - 1] = furniture;

		this.weight = computeWeight();
	}

	private float computeWeight() {
		float weight = 0;

		for (LayoutFurniture piece : furniture) {
			weight += piece.weight;
		}

		return weight;
	}

	Geometry getGeometry() {
		if (geometry == null) {
			Geometry geometry = area.geometry;

			// With an empty area or no furniture, geometrySidesFurniture stays null.
			if (geometry.getArea() > 0 && furniture.length > 0) {
				geometrySidesFurniture = new LinearRing[furniture.length];

				for (int i = 0; i < furniture.length; i++) {
					Polygon box = furniture[i].layout.createGeometry();
					geometry = geometry.difference(box);
					geometrySidesFurniture[i] = (LinearRing)box.getExteriorRing();
				}
			}

			this.geometry = geometry;
		}

		return geometry;
	}

	LinearRing[] getGeometrySidesFurniture() {
		// Forces the lazy computation first, since the outlines are only filled there.
		getGeometry();
		return geometrySidesFurniture;
	}
}
