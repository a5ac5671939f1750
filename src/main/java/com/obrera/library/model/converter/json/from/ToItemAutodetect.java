/*
 * Dispatches on className to per-kind builders. They share the uid rule, the wall and point
 * readers, and ToItemMaterial for every material. Room and Ground take the floor and read walls,
 * Pr reads a material array, and the four model-backed kinds share one builder that needs the
 * model provider. The optional layout is applied last for every kind.
 */
package com.obrera.library.model.converter.json.from;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an item from its JSON (a project's item or a catalog item's data), by "className". With a
 * uid provider every item gets a new uid, else the stored one. Null for an unknown class or a model
 * the catalog does not hold.
 */
@Singleton
public class ToItemAutodetect {
	@Inject
	protected Lazy<BuiltInDataManager> builtInDataManager;

	/**
	 * A missing className throws JSONException; walls, points, coordinates and modelId are also
	 * required and throw, while most other keys fall back to defaults.
	 */
	public Item convert(JSONObject json, ProviderUid provider, ItemFloor floor, ProviderModel2D providerModel) throws JSONException {
		final Item item;
		switch (json.getString("className")) {
			case "Room":
				item = room(json, provider, floor);
				break;
			case "Ground":
				// Ground reads the same walls as a room but takes only the floor entry from its
				// materials.
				final ItemGround ground = new ItemGround(uid(json, provider), walls(json, provider), floor);
				setMaterialFloor(ground, json.optJSONObject("materials"));
				item = ground;
				break;
			case "Pr":
				final ItemPr itemPr = new ItemPr(uid(json, provider), ToItemMaterial.convert(json.optJSONArray("materials"), builtInDataManager.get()));
				// The constructor's value is the fallback, so JSON without the key keeps the
				// default mapping.
				itemPr.textureMapping = (float) json.optDouble("textureMapping", itemPr.textureMapping);
				item = itemPr;
				break;
			case "Ns":
			case "Window":
			case "Door":
			case "OpenClose":
				item = ns(json, provider, providerModel);
				break;
			default:
				// Unknown kinds yield null; ToItemProject drops such items from the floor.
				item = null;
		}
		// Model-backed items without a layout already got one inside ns, so the two branches never
		// both apply.
		if (item != null && json.has("layout")) {
			item.setLayout(layout(json.getJSONObject("layout")));
		}
		return item;
	}

	private static String uid(JSONObject json, ProviderUid provider) {
		// With a provider the stored uid is ignored, so every item, wall and point read in one
		// call gets a fresh uid; without one, a missing uid stays null.
		return provider != null ? provider.createUid() : json.optString("uid", null);
	}

	private ItemRoom room(JSONObject json, ProviderUid provider, ItemFloor floor) throws JSONException {
		final ItemRoom room = new ItemRoom(uid(json, provider), walls(json, provider), floor);
		room.height = (float) json.optDouble("height", ItemRoom.DEFAULT_HEIGHT);
		// The room's own current value is the fallback, so the constructor default survives when
		// the key is absent.
		room.setWallsWidth((float) json.optDouble("wallsWidth", room.getWallsWidthRaw()));
		if (json.has("type")) {
			room.setType(json.getString("type"), builtInDataManager.get());
		}
		final JSONArray title = json.optJSONArray("titlePosition");
		if (title != null) {
			room.setTitlePosition(new PointF((float) title.getDouble(0), (float) title.getDouble(1)));
		}
		final JSONObject materials = json.optJSONObject("materials");
		if (materials != null) {
			final ItemMaterial[] list = room.getMaterials();
			// names[i] fills list[i], so this order has to match the slot order that getMaterials
			// returns and setMaterials takes.
			final String[] names = {"ceil", "indoor", "outdoor"};
			for (int i = 0; i < names.length; i++) {
				// An absent key leaves the room's current material in that slot.
				if (materials.has(names[i])) list[i] = ToItemMaterial.convert(materials.getJSONObject(names[i]), builtInDataManager.get());
			}
			room.setMaterials(list[0], list[1], list[2]);
			setMaterialFloor(room, materials);
		}
		room.setFloorHidden(json.optBoolean("floorHidden", false));
		room.setCeilingHidden(json.optBoolean("ceilingHidden", false));
		room.resetWalls();
		return room;
	}

	private void setMaterialFloor(ItemGround ground, JSONObject materials) {
		if (materials != null && materials.has("floor")) {
			ground.setMaterialFloor(ToItemMaterial.convert(materials.optJSONObject("floor"), builtInDataManager.get()));
		}
	}

	private ItemWall[] walls(JSONObject json, ProviderUid provider) throws JSONException {
		final JSONArray list = json.getJSONArray("walls");
		final ItemWall[] walls = new ItemWall[list.length()];
		for (int i = 0; i < walls.length; i++) {
			final JSONObject wallJson = list.getJSONObject(i);
			final String uid = uid(wallJson, provider);
			final JSONArray points = wallJson.getJSONArray("points");
			// Only the first two entries of points are read, as the wall's two ends.
			final ItemWall wall = new ItemWall(uid, point(points.getJSONObject(0), provider), point(points.getJSONObject(1), provider));
			wall.width = (float) wallJson.optDouble("width", wall.width);
			wall.hidden = wallJson.optBoolean("hidden", false);
			final JSONObject materials = wallJson.optJSONObject("materials");
			// An empty materials object leaves the wall's materials untouched, the same as a
			// missing one.
			if (materials != null && materials.length() > 0) {
				final Map<String, ItemMaterial> map = new HashMap<>();
				for (Iterator<String> keys = materials.keys(); keys.hasNext(); ) {
					final String key = keys.next();
					map.put(key, ToItemMaterial.convert(materials.getJSONObject(key), builtInDataManager.get()));
				}
				wall.setMaterials(map);
			}
			walls[i] = wall;
		}
		return walls;
	}

	private static ItemPoint point(JSONObject json, ProviderUid provider) throws JSONException {
		return new ItemPoint(uid(json, provider), new Vector2((float) json.getDouble("x"), (float) json.getDouble("y")));
	}

	/**
	 * A new catalog item without a layout stands at its model's height over the floor.
	 */
	private ItemNs ns(JSONObject json, ProviderUid provider, ProviderModel2D providerModel) throws JSONException {
		final String modelId = json.getString("modelId");
		final Model2D model = providerModel.get(modelId);
		// The model is resolved before any uid is drawn, so a missing model takes no uid from the
		// provider.
		if (model == null) {
			return null;
		}
		final String uid = uid(json, provider);
		final String className = json.getString("className");
		// Ns, and any other class name that reaches here, gets the base ItemNs.
		final ItemNs item = "Door".equals(className) ? new ItemDoor(uid, modelId, model)
			: "Window".equals(className) ? new ItemWindow(uid, modelId, model)
			: "OpenClose".equals(className) ? new ItemOpenClose(uid, modelId, model)
			: new ItemNs(uid, modelId, model);
		item.setClosed(json.optBoolean("closed", false));
		item.setAttachedTo(json.optString("attachedTo", null));
		final JSONObject set = json.optJSONObject("materialSet");
		if (set != null) {
			// A stored set without a materials array gets an empty material list, not null.
			item.setMaterialSet(new ItemMaterialSet(set.optString("sku", null), ToItemMaterial.convert(set.optJSONArray("materials"), builtInDataManager.get())));
		}
		if (json.has("materials")) {
			item.setMaterials(ToItemMaterial.convert(json.getJSONArray("materials"), builtInDataManager.get()), builtInDataManager.get());
		}
		if (!json.has("layout")) {
			// The height rides on the layout's z, e.g. a model with overTheFloor 90 starts at z
			// 90.
			item.setLayout(item.getLayout(new ItemLayout()).setPositionZ(model.overTheFloor));
		}
		return item;
	}

	private static ItemLayout layout(JSONObject json) {
		// Missing keys default to the identity: position and rotation 0, scale 1, flip 0.
		return new ItemLayout()
			.setPosition((float) json.optDouble("x", 0), (float) json.optDouble("y", 0), (float) json.optDouble("z", 0))
			.setRotation((float) json.optDouble("rx", 0), (float) json.optDouble("ry", 0), (float) json.optDouble("rz", 0))
			.setScale((float) json.optDouble("sx", 1), (float) json.optDouble("sy", 1), (float) json.optDouble("sz", 1))
			.setFlip(json.optInt("flip", 0));
	}
}
