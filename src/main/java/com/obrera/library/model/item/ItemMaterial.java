/*
 * Holds a material slot as either a texture or a colour, and turns it into libGDX attributes.
 * Copies take every field but the name and keep the same Texture object. getColorInt decides which
 * colour counts: colorDraw first, then color, then opaque white. A texture always wins over a
 * colour, both in setToMaterial3D and in the Cycles shader writer.
 */
package com.obrera.library.model.item;

import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.obrera.library.model.Texture;
import com.obrera.library.widget.editor.editor3d.model.Material3D;

/**
 * A material slot of an item: a texture or a colour (ARGB). name is the slot key ("floor", "ceil",
 * "indoor", "outdoor"...) and position the index of the model material it replaces.
 */
public class ItemMaterial {
	public final String name;
	/**
	 * Index of the model material this slot replaces; 0 until set.
	 */
	public int position = 0;
	/**
	 * Both colours are ARGB ints; the int constructor sets both to the same value.
	 */
	public Integer color = null;
	public Integer colorDraw = null;
	public Texture texture = null;
	public boolean isOnlyColor = false;

	public ItemMaterial(String name) {
		this.name = name;
	}

	public ItemMaterial(String name, int color) {
		this(name);
		this.color = color;
		this.colorDraw = color;
	}

	public ItemMaterial(String name, String textureName) {
		this(name);
		this.texture = new Texture(textureName);
	}

	public ItemMaterial(ItemMaterial material) {
		this(material, material.name);
	}

	/**
	 * Copies everything but the name; a null source gives an empty material.
	 */
	public ItemMaterial(ItemMaterial material, String name) {
		this(name);
		if (material != null) {
			position = material.position;
			color = material.color;
			colorDraw = material.colorDraw;
			// The Texture object is shared, not copied.
			texture = material.texture;
			isOnlyColor = material.isOnlyColor;
		}
	}

	public static ItemMaterial clone(ItemMaterial material) {
		// Null stays null here, whereas the single-argument copy constructor needs a non-null
		// source.
		return material == null ? null : new ItemMaterial(material);
	}

	public static Color createColor3D(int color) {
		Color result = new Color();
		// Reads the int as ARGB: 0x80FF0000 is red with alpha about 0.5.
		Color.argb8888ToColor(result, color);
		return result;
	}

	public boolean getIsEmpty() {
		// isOnlyColor and position do not count, so a material with only those set is still empty.
		return texture == null && color == null && colorDraw == null;
	}

	public int getColorInt() {
		return colorDraw != null ? colorDraw : color != null ? color : 0xFFFFFFFF;
	}

	public Material3D createMaterial3D(Item item, TextureProvider textureProvider) {
		Material3D material = new Material3D();
		setToMaterial3D(item, material, textureProvider);
		return material;
	}

	/**
	 * Sets only what this material holds, so an empty material leaves the model's own one as is. A
	 * texture is shown untinted; a colour alone drops the diffuse texture.
	 */
	public void setToMaterial3D(Item item, Material material, TextureProvider textureProvider) {
		if (texture != null) {
			// With no provider or a failed load nothing is set, and the model keeps its own
			// material.
			com.badlogic.gdx.graphics.Texture loaded = textureProvider == null ? null : textureProvider.load(texture.name);
			if (loaded != null) {
				// Repeat wrapping makes UVs beyond 0–1 tile the texture.
				loaded.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.Repeat, com.badlogic.gdx.graphics.Texture.TextureWrap.Repeat);
				material.set(new TextureAttributeExtended(loaded, item, texture));
				// A white diffuse keeps the texture untinted.
				material.set(ColorAttribute.createDiffuse(Color.WHITE));
			}
		} else if (colorDraw != null || color != null) {
			// Removing the diffuse texture lets the colour show on its own.
			material.remove(TextureAttribute.Diffuse);
			material.set(ColorAttribute.createDiffuse(createColor3D(getColorInt())));
		}
	}
}
