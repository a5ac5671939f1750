/*
 * Two static readers: the object form maps one material field by field, and the array form applies
 * it to each element and fills in missing positions.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.Texture;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a material as FromItemProject writes it; textures come from the built-in texture list,
 * with the material's own scale and rotation when it has them.
 */
class ToItemMaterial {

	static ItemMaterial convert(JSONObject json, BuiltInDataManager builtInDataManager) {
		final ItemMaterial material = new ItemMaterial(json.optString("name", null));
		material.position = json.optInt("position", 0);
		// The has() guards keep an absent color null rather than 0, matching the writer, which
		// omits null colors.
		material.color = json.has("color") ? json.optInt("color") : null;
		material.colorDraw = json.has("colorDraw") ? json.optInt("colorDraw") : null;
		material.isOnlyColor = json.optBoolean("onlyColor", false);
		if (json.has("texture")) {
			final Texture texture = builtInDataManager.getTexture(json.optString("texture"));
			// A plain built-in texture is shared as is. A copy is made only when the JSON sets a
			// scale or a rotation, and the override that is not set stays null.
			material.texture = json.has("textureScale") || json.has("textureRotate") ? new Texture(texture,
				json.has("textureScale") ? (float) json.optDouble("textureScale") : null,
				json.has("textureRotate") ? (float) json.optDouble("textureRotate") : null) : texture;
		}
		return material;
	}

	/**
	 * Positions missing in the JSON are the array indexes.
	 */
	static ItemMaterial[] convert(JSONArray json, BuiltInDataManager builtInDataManager) throws JSONException {
		// A null array gives an empty result, never null.
		final ItemMaterial[] list = new ItemMaterial[json == null ? 0 : json.length()];
		for (int i = 0; i < list.length; i++) {
			final JSONObject object = json.getJSONObject(i);
			list[i] = convert(object, builtInDataManager);
			// For example, a third element without a position gets 2.
			if (!object.has("position")) {
				list[i].position = i;
			}
		}
		return list;
	}
}
