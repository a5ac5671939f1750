/*
 * Adapts editor items to assistant inputs: a room's walls become an Area outline, and item bounds
 * become Furniture. It also drives the bedroom layout search with a fixed furniture provider.
 * layoutNext expects the token returned by layoutStart.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

import java.util.ArrayList;
import java.util.List;

public class AssistantFactory {
	private final AssistantFurnitureLayoutBedroom layouter = new AssistantFurnitureLayoutBedroom();

	/**
	 * Only these model ids become FurnitureBed with clearance; any other id becomes plain
	 * Furniture without clearance.
	 */
	private boolean isBed(ItemNs item) {
		switch (item.getModelId()) {
			case "78":
			case "s/3792":
			case "s/1996":
			case "s/2001":
				return true;
		}
		return false;
	}

	public LayoutToken layoutStart(ItemRoom item) {
		return layouter.layoutStart(create(item), new ProviderFurniture() {
			@Override
			public Furniture[] get(Class<? extends Furniture> type) {
				// isAssignableFrom tests whether the requested type is a supertype of
				// FurnitureBed. Asking for Furniture.class therefore matches this branch and
				// yields the bed.
				if (type.isAssignableFrom(FurnitureBed.class)) {
					return new Furniture[] {
						new FurnitureBed("78", 110, 209)
					};
				} else if (type.isAssignableFrom(FurnitureWardrobe.class)) {
					return new Furniture[] {
						new FurnitureWardrobe("121", 200, 44)
					};
				} else {
					return new Furniture[] {};
				}
			}
		});
	}

	public Layout[] layoutNext(LayoutToken token) {
		return layouter.layoutNext(token);
	}

	public Furniture create(ItemNs item) {
		// bounds[0] and bounds[1] are used as width and height.
		int[] bounds = item.getBounds(false);

		if (isBed(item)) {
			return new FurnitureBed(item.getModelId(), bounds[0], bounds[1]);
		} else {
			return new Furniture(item.getModelId(), bounds[0], bounds[1]);
		}
	}

	/**
	 * Returns null when the room is null or has no walls.
	 */
	public Area create(ItemRoom item) {
		Area area = null;

		if (item != null) {
			ItemWall[] walls = item.getChildren();

			if (walls != null && walls.length > 0) {
				List<Float> pointsList = new ArrayList<>();

				Vector2 previous = null;
				Vector2 current = new Vector2();

				// Each wall contributes its two endpoints. A point is appended only when it
				// differs from the last appended one, so an endpoint shared by consecutive walls
				// appears once.
				for (ItemWall wall : walls) {
					wall.getPoint(current, true, true);

					if (previous == null || !previous.equals(current)) {
						if (previous == null) previous = new Vector2();
						pointsList.add(previous.set(current).x);
						pointsList.add(current.y);
					}

					wall.getPoint(current, true, false);

					if (!previous.equals(current)) {
						pointsList.add(previous.set(current).x);
						pointsList.add(current.y);
					}
				}

				// Closes the outline by repeating the first point when the last differs. Example:
				// walls A→B, B→C, C→A yield A,B,C,A, which is already closed, so nothing is added.
				if (pointsList.size() >= 1) {
					if (pointsList.get(0).floatValue() != pointsList.get(pointsList.size() - 2).floatValue() ||
						pointsList.get(1).floatValue() != pointsList.get(pointsList.size() - 1).floatValue()) {
						pointsList.add(pointsList.get(0));
						pointsList.add(pointsList.get(1));
					}

					float[] points = new float[pointsList.size()];
					for (int i = 0; i < points.length; i++) points[i] = pointsList.get(i);
					area = new Area(points);
				}
			}
		}

		return area;
	}
}
