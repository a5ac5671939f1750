/*
 * Holds a 2D drawing description of an item in final fields: its parts, materials and material
 * sets, a level, a height over the floor, a double-sided flag and bounds arrays. The first
 * constructor works out the half-size from an explicit size or from the bounds. The second
 * constructor copies every field from a source model and swaps in new parts, sharing the source's
 * arrays by reference.
 */
package com.obrera.library.model.item.model2d;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSets;

public class Model2D {

	public final ItemMaterial[] materials;
	public final ItemMaterialSets materialSets;
	public final int level;
	public final float overTheFloor;
	public final boolean doubleSided;
	public final int[] bounds;
	public final int[] boundsClosed;
	public final int[] size2DHalf;
	public final Model2DPart[] parts;

	public Model2D(Model2DPart[] parts, int level, ItemMaterial[] materials, ItemMaterialSets materialSets, float overTheFloor, boolean doubleSided, int[] bounds, int[] boundsClosed, int[] size2D) {
		this.overTheFloor = overTheFloor;
		this.materials = materials;
		this.materialSets = materialSets;
		this.level = level;
		this.parts = parts;
		this.bounds = bounds;
		this.boundsClosed = boundsClosed;
		this.doubleSided = doubleSided;

		this.size2DHalf = new int[2];
		// When size2D is null, the half-size comes from the first two bounds values, so bounds
		// must then hold at least two entries.
		if(size2D == null) {
			this.size2DHalf[0] = bounds[0];
			this.size2DHalf[1] = bounds[1];
		} else {
			this.size2DHalf[0] = size2D[0];
			this.size2DHalf[1] = size2D[1];
		}
		// Halves each dimension and rounds up, so 7 gives 4 and 8 gives 4.
		this.size2DHalf[0] = (int) Math.ceil(this.size2DHalf[0] / 2f);
		this.size2DHalf[1] = (int) Math.ceil(this.size2DHalf[1] / 2f);
	}

	public Model2D(Model2D source, Model2DPart ... parts) {
		this.overTheFloor = source.overTheFloor;
		this.materials = source.materials;
		this.materialSets = source.materialSets;
		this.level = source.level;
		this.parts = parts;
		this.bounds = source.bounds;
		this.boundsClosed = source.boundsClosed;
		this.doubleSided = source.doubleSided;
		this.size2DHalf = source.size2DHalf;
	}
}
