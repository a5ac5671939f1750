/*
 * Serializes top-down. externalData keys go first, then activeFloor and earth, then a floors array
 * pre-filled with nulls up to FLOOR_LIMIT and overwritten at each present floor's index. Items go
 * through a type switch that writes className and kind-specific fields. Grounds and rooms then get
 * their walls and materials, and every kind gets a layout. Keys must match what ToItemProject and
 * ToItemAutodetect read.
 */
package com.obrera.library.model.converter.json.to;

import android.graphics.PointF;
import android.util.Pair;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;

import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a project in the form ToItemProject and ToItemAutodetect read. For rendering only the
 * floors up to the active one are written, as they are shown.
 */
@Singleton
public class FromItemProject {

	@Inject
	public FromItemProject() {
	}

	public JSONObject convert(ItemProject project, boolean forRender) throws JSONException {
		final JSONObject json = new JSONObject();
		// External keys go in first, so a stored key named activeFloor, earth or floors is
		// overwritten by the real value.
		for (Iterator<String> keys = project.externalData.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			json.put(key, project.externalData.get(key));
		}
		json.put("activeFloor", project.getActiveFloorNumber());

		final ItemEarth earth = project.getEarth();
		if (earth != null) {
			final PointF size = earth.getSize();
			json.put("earth", new JSONObject().put("width", size.x).put("height", size.y).put("material", material(earth.getMaterial())));
		}

		final JSONArray floors = new JSONArray();
		// Pre-filling fixes the array length at FLOOR_LIMIT, so put at an index replaces a slot
		// instead of growing the array; absent floors stay null, and the reader skips them.
		for (int i = 0; i < ItemProject.FLOOR_LIMIT; i++) {
			floors.put(JSONObject.NULL);
		}
		// getFloors pairs each floor with its slot index, and forRender narrows which floors it
		// yields.
		for (Pair<Integer, ItemFloor> floor : project.getFloors(forRender)) {
			floors.put(floor.first, floor(floor.second));
		}
		json.put("floors", floors);
		return json;
	}

	private static JSONObject floor(ItemFloor floor) throws JSONException {
		final JSONArray items = new JSONArray();
		for (Item item : floor.getChildren()) {
			final JSONObject json = item(item);
			if (json != null) {
				items.put(json);
			}
		}
		// putOpt drops a null uid or title, so the key is absent rather than JSON null.
		return new JSONObject().putOpt("uid", floor.getUid()).putOpt("title", floor.title).put("items", items);
	}

	private static JSONObject item(Item item) throws JSONException {
		final JSONObject json = new JSONObject().putOpt("uid", item.getUid());
		// ItemRoom is an ItemGround, as ToItemAutodetect passes rooms to setMaterialFloor, so it
		// must be tested first or rooms would be written as plain grounds; the wall block below
		// still runs for both.
		if (item instanceof ItemRoom) {
			final ItemRoom room = (ItemRoom) item;
			json.put("className", "Room").put("height", room.height).put("wallsWidth", room.getWallsWidthRaw()).put("type", room.getType())
				.put("floorHidden", room.getFloorHidden()).put("ceilingHidden", room.getCeilingHidden());
			final PointF title = room.getTitlePosition(new PointF());
			json.put("titlePosition", new JSONArray().put(title.x).put(title.y));
		} else if (item instanceof ItemGround) {
			json.put("className", "Ground");
		} else if (item instanceof ItemNs) {
			final ItemNs itemNs = (ItemNs) item;
			// Subclasses are checked before the Ns fallback so the name matches ToItemAutodetect's
			// dispatch.
			json.put("className", item instanceof ItemDoor ? "Door" : item instanceof ItemWindow ? "Window" : item instanceof ItemOpenClose ? "OpenClose" : "Ns")
				.put("modelId", itemNs.getModelId()).put("closed", itemNs.getClosed()).putOpt("attachedTo", itemNs.getAttachedTo())
				.put("materials", materials(itemNs.getMaterials()));
			final ItemMaterialSet set = itemNs.getMaterialSet();
			if (set != null) {
				json.put("materialSet", new JSONObject().putOpt("sku", set.sku).putOpt("materials", set.materials == null ? null : materials(set.materials)));
			}
		} else if (item instanceof ItemPr) {
			json.put("className", "Pr").put("textureMapping", ((ItemPr) item).textureMapping).put("materials", materials(((ItemPr) item).getMaterials()));
		} else {
			// Unrecognized kinds produce no JSON at all, not even a uid.
			return null;
		}
		if (item instanceof ItemGround) {
			final JSONArray walls = new JSONArray();
			for (ItemWall wall : ((ItemGround) item).getChildren()) {
				walls.put(wall(wall));
			}
			json.put("walls", walls).put("materials", materials(((ItemGround) item).getMaterialMap()));
		}
		return json.put("layout", layout(item.getLayout(new ItemLayout())));
	}

	private static JSONObject wall(ItemWall wall) throws JSONException {
		final JSONArray points = new JSONArray();
		for (ItemPoint point : wall.getPoints()) {
			points.put(new JSONObject().putOpt("uid", point.getUid()).put("x", point.getPoint().x).put("y", point.getPoint().y));
		}
		return new JSONObject().putOpt("uid", wall.getUid()).put("width", wall.width).put("hidden", wall.hidden)
			.put("points", points).put("materials", materials(wall.getMaterialMap()));
	}

	/**
	 * One Vector3 is reused for the three reads, so each result is copied into JSON before the
	 * next call overwrites it.
	 */
	private static JSONObject layout(ItemLayout layout) throws JSONException {
		final Vector3 vector = new Vector3();
		final JSONObject json = new JSONObject();
		layout.getPosition(vector);
		json.put("x", vector.x).put("y", vector.y).put("z", vector.z);
		layout.getRotation(vector);
		json.put("rx", vector.x).put("ry", vector.y).put("rz", vector.z);
		layout.getScale(vector);
		return json.put("sx", vector.x).put("sy", vector.y).put("sz", vector.z).put("flip", layout.getFlip());
	}

	private static JSONObject materials(Map<String, ItemMaterial> map) throws JSONException {
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, ItemMaterial> entry : map.entrySet()) {
			// Null entries are skipped, so an unset key disappears from the object.
			if (entry.getValue() != null) {
				json.put(entry.getKey(), material(entry.getValue()));
			}
		}
		return json;
	}

	private static JSONArray materials(ItemMaterial[] list) throws JSONException {
		final JSONArray json = new JSONArray();
		for (ItemMaterial material : list) {
			json.put(material == null ? JSONObject.NULL : material(material));
		}
		return json;
	}

	private static JSONObject material(ItemMaterial material) throws JSONException {
		final JSONObject json = new JSONObject().putOpt("name", material.name).put("position", material.position)
			.putOpt("color", material.color).putOpt("colorDraw", material.colorDraw);
		// onlyColor is written only when true; the reader defaults it to false.
		if (material.isOnlyColor) {
			json.put("onlyColor", true);
		}
		if (material.texture != null) {
			// Only the texture name and the material's overrides are stored; color, group and the
			// data scale come back from the built-in list when the project is read.
			json.put("texture", material.texture.name).putOpt("textureScale", material.texture.scale).putOpt("textureRotate", material.texture.rotate);
		}
		return json;
	}
}
