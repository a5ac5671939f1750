/*
 * Builds the model in three passes: the material list first, then the optional material sets, then
 * the parts, which refer back into the material list by index. Bounds are required, while
 * boundsClosed and size2D stay null when absent.
 */
package com.obrera.library.model.converter.json.from;

import android.util.Pair;

import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemMaterialSets;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.item.model2d.Model2DPart;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "model" of a catalog item's data: {level, overTheFloor, doubleSided, bounds [width,
 * depth, height] (cm), boundsClosed?, size2D?, materials [...], materialSets? {default, list [{sku,
 * materials}]}, parts [{type, points, close, material (position)?, stroke, strokeWidth, fill}]}.
 */
@Singleton
public class ToModel2D implements Converter<Pair<JSONObject, CatalogItem>, Model2D> {
	@Inject
	protected Lazy<BuiltInDataManager> builtInDataManager;

	@Override
	public Model2D convert(Pair<JSONObject, CatalogItem> data) throws JSONException {
		// Data without a "model" object throws JSONException.
		final JSONObject json = data.first.getJSONObject("model");
		final ItemMaterial[] materials = ToItemMaterial.convert(json.optJSONArray("materials"), builtInDataManager.get());

		ItemMaterialSets sets = null;
		final JSONObject setsJson = json.optJSONObject("materialSets");
		if (setsJson != null) {
			sets = new ItemMaterialSets(setsJson.optString("default", null));
			// A materialSets object must hold a list array, or this throws.
			final JSONArray list = setsJson.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				final JSONObject set = list.getJSONObject(i);
				sets.add(new ItemMaterialSet(set.optString("sku", null), ToItemMaterial.convert(set.optJSONArray("materials"), builtInDataManager.get())));
			}
		}

		final JSONArray partsJson = json.getJSONArray("parts");
		final Model2DPart[] parts = new Model2DPart[partsJson.length()];
		for (int i = 0; i < parts.length; i++) {
			final JSONObject part = partsJson.getJSONObject(i);
			// The material is an index into the model's material array. A value of -1 or any
			// out-of-range index leaves the part without a material, e.g. index 3 when there are
			// three materials.
			final int material = part.optInt("material", -1);
			// Defaults are a line type, an open outline, stroke 0, stroke width 1 and fill 0.
			parts[i] = new Model2DPart(part.optInt("type", Model2DPart.TYPE_LINE), ints(part.getJSONArray("points")), part.optBoolean("close", false),
				material >= 0 && material < materials.length ? materials[material] : null,
				part.optInt("stroke", 0), (float) part.optDouble("strokeWidth", 1), part.optInt("fill", 0));
		}

		return new Model2D(parts, json.optInt("level", 0), materials, sets, (float) json.optDouble("overTheFloor", 0), json.optBoolean("doubleSided", false),
			ints(json.getJSONArray("bounds")), ints(json.optJSONArray("boundsClosed")), ints(json.optJSONArray("size2D")));
	}

	/**
	 * Null in gives null out, so optional arrays pass through as null; entries that cannot be read
	 * as numbers throw.
	 */
	private static int[] ints(JSONArray json) throws JSONException {
		if (json == null) {
			return null;
		}
		final int[] result = new int[json.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = json.getInt(i);
		}
		return result;
	}
}
