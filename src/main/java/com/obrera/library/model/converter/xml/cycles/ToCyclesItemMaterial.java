/*
 * Writes one shader element under the caller's name, so a mesh written later can refer to that
 * name. A material with a texture takes the textured path, where each map's file is looked up in
 * the convert state by channel. Otherwise the colour comes from getColorInt, which takes
 * colorDraw, else color, else opaque white, so a material with neither is white as well.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ConvertState;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ItemConverterData;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColorPbr;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMatWTex;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.XmlBuilder;

/**
 * Writes an item material (floor, wall side, box face, earth) as a named shader: a texture, shown
 * untinted as in the 3D editor, with its normal and roughness maps when the texture has them, or
 * else the plain colour. A null material gives white.
 */
public class ToCyclesItemMaterial implements Converter<ToCyclesItemMaterial.ItemConverterDataMaterial, Void> {

    @Override
    public Void convert(ItemConverterDataMaterial data) throws Exception {
        final ItemMaterial material = data.item;
        final Texture texture = material == null ? null : material.texture;

        // The name must match the one later passed to the mesh's create call, or the mesh finds no
        // shader.
        data.builder.begin("shader").set("name", data.shaderName);

        if (texture != null) {
            final ConvertState state = data.state;
            new CyclesMaterialCyMatWTex(
                state.getMaterialInfo(texture), 0, 0,
                state.getTexturePath(texture, "diffuse", data),
                state.getTexturePath(texture, "normal", data),
                state.getTexturePath(texture, "roughness", data),
                Color.WHITE, 1f, 0.5f, false, texture, data.itemTarget
            ).create(data.builder);
        } else {
            // The ARGB int becomes a libGDX Color: 0xFF336699 gives red 0.2, green 0.4, blue 0.6
            // and alpha 1.
            new CyclesMaterialCyColorPbr(ItemMaterial.createColor3D(material == null ? 0xFFFFFFFF : material.getColorInt()), 0, false, 0).create(data.builder);
        }

        data.builder.end("shader");
        return null;
    }

    /**
     * Carries the material as item and the item it lies on as itemTarget, which only the textured
     * shader receives.
     */
    public static class ItemConverterDataMaterial extends ItemConverterData<ItemMaterial> {
        final Item itemTarget;

        public ItemConverterDataMaterial(XmlBuilder builder, ConvertState state, ItemMaterial material, float zOffset, String shaderName, Item itemTarget) {
            super(builder, state, material, zOffset, shaderName);
            this.itemTarget = itemTarget;
        }
    }
}
