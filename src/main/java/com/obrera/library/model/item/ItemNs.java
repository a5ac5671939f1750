/*
 * Places a catalogue model and keeps its own copy of the model's material slots, renumbered so
 * slot i always has position i. Callers read copies through getMaterials and change slots through
 * setMaterials or setMaterialSet, both keyed by each material's position. After a change the 2D
 * drawable is rebuilt, but only if it already exists. The chosen material set is remembered only
 * while the slots still match it.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableModel;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

/**
 * A catalog model placed on a floor (furniture and the like). Its materials hold one slot per
 * model material, index = position; the closed variant of the model has the id modelId + "_0".
 */
public class ItemNs extends Item {
	/**
	 * Shared with copies of this item; only the materials and the set are copied.
	 */
	protected final Model2D model;
	private final String modelId;
	private boolean closed = false;
	private String attachedTo = null;
	private ItemMaterial[] materials;
	private ItemMaterialSet materialSet = null;

	public ItemNs(ItemNs item, ProviderUid provider) {
		super(item, provider);
		model = item.model;
		modelId = item.modelId;
		closed = item.closed;
		attachedTo = item.attachedTo;
		materials = copy(item.materials);
		materialSet = item.materialSet == null ? null : new ItemMaterialSet(item.materialSet);
	}

	public ItemNs(String uid, String modelId, Model2D model) {
		super(uid);
		this.model = model;
		this.modelId = modelId;
		this.materials = copy(model.materials);
	}

	private static ItemMaterial[] copy(ItemMaterial[] list) {
		// A null list gives no slots.
		ItemMaterial[] result = new ItemMaterial[list == null ? 0 : list.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ItemMaterial(list[i]);
			// Positions follow array order whatever the source said: a material at index 2 with
			// position 5 becomes position 2.
			result[i].position = i;
		}
		return result;
	}

	public String getModelId() {
		return modelId;
	}

	public boolean getClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * The uid of the wall a window sits in, or of the room an item moves with.
	 */
	public String getAttachedTo() {
		return attachedTo;
	}

	public void setAttachedTo(String attachedTo) {
		this.attachedTo = attachedTo;
	}

	public ItemMaterial[] getMaterials() {
		return copy(materials);
	}

	/**
	 * Only the slots the user may edit: colours and textures of the built-in or user texture list.
	 */
	public ItemMaterial[] getMaterialsEditable(BuiltInDataManager builtInDataManager) {
		int count = 0;
		ItemMaterial[] list = getMaterials();
		for (ItemMaterial material : list) {
			// Compacts within the copied list: count never passes the read index, so only slots
			// already read are overwritten. Slots [editable texture, non-editable texture, colour]
			// give a two-entry result with positions 0 and 2.
			if (isEditable(material, builtInDataManager)) list[count++] = material;
		}
		ItemMaterial[] result = new ItemMaterial[count];
		System.arraycopy(list, 0, result, 0, count);
		return result;
	}

	private static boolean isEditable(ItemMaterial material, BuiltInDataManager builtInDataManager) {
		return material.texture == null || builtInDataManager.getIsTextureEditable(material.texture);
	}

	/**
	 * Editable materials replace the slot of their position; a set the result no longer matches is
	 * dropped.
	 */
	public void setMaterials(ItemMaterial[] list, BuiltInDataManager builtInDataManager) {
		for (ItemMaterial material : list) {
			// Null entries, positions past the end and non-editable textures are skipped; every
			// other entry replaces its slot with a copy.
			if (material != null && material.position < materials.length && isEditable(material, builtInDataManager)) {
				materials[material.position] = new ItemMaterial(material);
			}
		}
		// The set stays remembered only if all its in-range materials still match their slots.
		if (materialSet != null && !matches(materialSet)) {
			materialSet = null;
		}
		if (getDrawables() != null) resetDrawable();
	}

	private boolean matches(ItemMaterialSet set) {
		if (set.materials != null) {
			for (ItemMaterial material : set.materials) {
				// Set materials whose position is past the slot count are not compared.
				if (material.position < materials.length && !same(material, materials[material.position])) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean same(ItemMaterial a, ItemMaterial b) {
		// Compares texture name and colorDraw only; color and position play no part.
		String textureA = a.texture == null ? null : a.texture.name, textureB = b.texture == null ? null : b.texture.name;
		return (textureA == null ? textureB == null : textureA.equals(textureB))
			&& (a.colorDraw == null ? b.colorDraw == null : a.colorDraw.equals(b.colorDraw));
	}

	public ItemMaterialSet getMaterialSet() {
		return materialSet;
	}

	/**
	 * The set's materials are put into their slots; null only forgets the set.
	 */
	public void setMaterialSet(ItemMaterialSet set) {
		// Stored as a copy, so later changes to the caller's set do not affect it. Unlike
		// setMaterials, no editable check is made.
		materialSet = set == null ? null : new ItemMaterialSet(set);
		if (set != null && set.materials != null) {
			for (ItemMaterial material : set.materials) {
				if (material != null && material.position < materials.length) {
					materials[material.position] = new ItemMaterial(material);
				}
			}
			if (getDrawables() != null) resetDrawable();
		}
	}

	public ItemMaterialSets getMaterialSets() {
		return model.materialSets;
	}

	/**
	 * Model size in cm: x width, y depth, z height.
	 */
	public Vector3 getSize(Vector3 out) {
		int[] bounds = getBounds(false);
		// A model with only two bounds gets height 0: bounds {80, 60} give (80, 60, 0).
		return out.set(bounds[0], bounds[1], bounds.length > 2 ? bounds[2] : 0);
	}

	public int[] getBounds(boolean closed) {
		// Closed bounds are used only when they are asked for and present.
		return closed && model.boundsClosed != null ? model.boundsClosed : model.bounds;
	}

	public boolean getModelDoubleSided() {
		return model.doubleSided;
	}

	@Override
	protected DrawablesEditor createDrawables() {
		// The live slot array is passed, not a copy; the flag is true only for windows.
		return DrawablesEditor.create(new DrawableModel(model, materials, this instanceof ItemWindow));
	}
}
