/*
 * Keeps seven face materials in a fixed array, each at the index of its position, and hands them
 * out only as copies. Its 2D drawable is a closed 100 cm square outline around the origin, drawn
 * with the top material. That outline sits inside a model whose bounds are 100 cm on all three
 * axes.
 */
package com.obrera.library.model.item;

import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.item.model2d.Model2DPart;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableModel;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

/**
 * A box primitive of 100 cm per unit of layout scale, with one material per face slot (index =
 * position, 0 is the top that the plan shows) and a texture repeat length in cm.
 */
public class ItemPr extends Item {
	public static final int SIZE = 100;
	public static final int MATERIALS = 7;

	public float textureMapping = 100;
	private final ItemMaterial[] materials = new ItemMaterial[MATERIALS];

	public ItemPr(ItemPr item, ProviderUid provider) {
		super(item, provider);
		textureMapping = item.textureMapping;
		for (int i = 0; i < MATERIALS; i++) {
			materials[i] = new ItemMaterial(item.materials[i]);
		}
	}

	/**
	 * Slots missing from the list stay empty materials.
	 */
	public ItemPr(String uid, ItemMaterial[] list) {
		super(uid);
		for (int i = 0; i < MATERIALS; i++) {
			// Every slot starts as an empty "pr" material at its own position, so no slot is ever
			// null.
			materials[i] = new ItemMaterial("pr");
			materials[i].position = i;
		}
		for (ItemMaterial material : list) {
			// Entries outside 0–6 are dropped; the copies keep the source's name.
			if (material.position >= 0 && material.position < MATERIALS) materials[material.position] = new ItemMaterial(material);
		}
	}

	public ItemMaterial[] getMaterials() {
		ItemMaterial[] list = new ItemMaterial[MATERIALS];
		for (int i = 0; i < MATERIALS; i++) {
			list[i] = new ItemMaterial(materials[i]);
		}
		return list;
	}

	public void setMaterial(ItemMaterial material) {
		// Out-of-range positions are ignored silently.
		if (material.position >= 0 && material.position < MATERIALS) {
			materials[material.position] = new ItemMaterial(material);
			if (getDrawables() != null) resetDrawable();
		}
	}

	@Override
	protected DrawablesEditor createDrawables() {
		int half = SIZE / 2;
		// The corners run (-50, -50), (50, -50), (50, 50), (-50, 50).
		Model2DPart part = new Model2DPart(Model2DPart.TYPE_LINE, new int[]{-half, -half, half, -half, half, half, -half, half}, true, materials[0], 0xFF555555, 1, 0xFFCCCCCC);
		Model2D model = new Model2D(new Model2DPart[]{part}, 0, materials, null, 0, false, new int[]{SIZE, SIZE, SIZE}, null, null);
		return DrawablesEditor.create(new DrawableModel(model, materials, false));
	}
}
