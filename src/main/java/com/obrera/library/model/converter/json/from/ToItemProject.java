/*
 * Sets unknown top-level keys aside, then reads each non-null floor slot through ToItemAutodetect.
 * No uid provider is passed there, so stored uids are kept. Afterwards it sets the active floor
 * and builds the earth. One model provider serves every floor of a call, so a model used on
 * several floors is read once.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a project as FromItemProject writes it: {activeFloor, earth {width, height, material},
 * floors [null | {uid, title, items [...]}]}. Other top-level keys are kept in externalData. A
 * JSON without "floors" is not a project and throws.
 */
@Singleton
public class ToItemProject {
	/**
	 * Only these keys are read here; any other top-level key goes to externalData untouched.
	 */
	static final List<String> KEYS = Arrays.asList("activeFloor", "earth", "floors");
	/**
	 * Earth width and height when the JSON gives none.
	 */
	public static final float EARTH_SIZE = 7500;

	@Inject
	protected ToItemAutodetect converterItem;
	@Inject
	protected Provider<ProviderModel2D> providerModel;
	@Inject
	protected Lazy<BuiltInDataManager> builtInDataManager;

	/**
	 * Without a model provider a new one is used for this conversion.
	 */
	public ItemProject convert(JSONObject json, ProviderModel2D providerModel) throws JSONException {
		if (providerModel == null) {
			// Each call gets its own provider from the injector, so the model cache lasts one
			// conversion.
			providerModel = this.providerModel.get();
		}
		final JSONArray floors = json.getJSONArray("floors");

		final JSONObject externalData = new JSONObject();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			if (!KEYS.contains(key)) {
				externalData.put(key, json.get(key));
			}
		}
		final ItemProject project = new ItemProject(externalData);

		// Slots past FLOOR_LIMIT are ignored and null slots leave their floor unset; a floor keeps
		// its array index, so [null, {...}] fills floor 1 only.
		for (int i = 0; i < floors.length() && i < ItemProject.FLOOR_LIMIT; i++) {
			if (!floors.isNull(i)) {
				project.setFloor(floor(floors.getJSONObject(i), providerModel), i);
			}
		}
		project.setActiveFloor(json.optInt("activeFloor", 0));

		final JSONObject earthJson = json.optJSONObject("earth");
		// Each side falls back to EARTH_SIZE separately, so {"width": 100} gives a 100 by 7500
		// earth.
		final ItemEarth earth = new ItemEarth(
			earthJson == null ? EARTH_SIZE : (float) earthJson.optDouble("width", EARTH_SIZE),
			earthJson == null ? EARTH_SIZE : (float) earthJson.optDouble("height", EARTH_SIZE));
		if (earthJson != null && earthJson.has("material")) {
			earth.setMaterial(ToItemMaterial.convert(earthJson.getJSONObject("material"), builtInDataManager.get()));
		}
		project.setEarth(earth);
		return project;
	}

	private ItemFloor floor(JSONObject json, ProviderModel2D providerModel) throws JSONException {
		final ItemFloor floor = new ItemFloor(json.optString("uid", null));
		floor.title = json.optString("title", null);
		// Every floor needs an items array; items that convert to null are dropped.
		final JSONArray items = json.getJSONArray("items");
		final List<Item> list = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			final Item item = converterItem.convert(items.getJSONObject(i), null, floor, providerModel);
			if (item != null) {
				list.add(item);
			}
		}
		floor.setItems(list);
		return floor;
	}
}
