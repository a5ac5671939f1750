/*
 * Turns one model material into a Cycles material description. It picks a CyclesMaterial subclass
 * from substrings of the material id, then from the material's alpha, emission and transparency
 * flag, and has that object write itself into the supplied XmlBuilder. When the ItemMaterial has a
 * draw colour, that colour replaces the material's diffuse colour wherever the chosen material
 * takes a colour. MaterialData carries everything for one call. The Boolean result is true only
 * when CyclesMaterialCyLight was chosen. It is also false, with nothing written, when a textured
 * material lacks a first texture.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterial;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyCarPaint;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyChrome;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColor;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColorPbr;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyGlass;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyGlassLamp;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLampHood;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLight;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLightBulb;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMatWTex;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMirror;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyWater;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMaterialExtended;

public class ToCyclesMaterial implements Converter<ToCyclesMaterial.MaterialData, Boolean> {
    public Boolean convert(final MaterialData data) throws Exception {
        final ModelMaterialExtended material = data.modelMaterial;
        final XmlBuilder builder = data.builder;
        // A null id becomes the empty string. That matches none of the name tests, so it falls
        // through to the textured branch, which returns false if the material has no first
        // texture.
        final String materialName = material.id == null ? "" : material.id;
        final Integer itemColor = data.itemMaterial == null ? null : data.itemMaterial.colorDraw;
        final float matalpha = material.alpha;
        final boolean matalphastat = material.useTransparency;
        final float matemit = material.emit;
        final boolean hasLights = data.hasLights;
        // The draw colour is a packed int: its red, green and blue bytes are divided by 255 and
        // alpha is forced to 1. For example, 0xFF804020 becomes about (0.502, 0.251, 0.125, 1).
        final Color matdifcol = itemColor == null
            ? material.diffuse
            : new Color(
                android.graphics.Color.red(itemColor) / 255f,
                android.graphics.Color.green(itemColor) / 255f,
                android.graphics.Color.blue(itemColor) / 255f,
                1);
        final float matspecint = material.specularIntensity;
        final float mattranslu = material.translucency;
        final CyclesMaterial materialFactory;

        // The name tests run in this order and the first match wins. A name containing both
        // "water" and "color" is treated as water, and one containing both "color" and "chrome"
        // takes the color branch.
        if (materialName.contains("water")) {
            // The flag is true only when alpha is below 1 and transparency is enabled. Alpha 0.5
            // with the flag on gives true; alpha 1.0 gives false.
            materialFactory = new CyclesMaterialCyWater((matalpha < 1 && matalphastat));
        } else if (materialName.contains("color")) {
            if (materialName.contains("car")) {
                materialFactory = new CyclesMaterialCyCarPaint(matdifcol);
            } else if ((0 <= matalpha && matalpha < 1) && (matemit == 0) && matalphastat) {
                final float[] colorTemp = Colors.toHSV(matdifcol);
                // The HSV value (brightness) is raised to at least 0.2 while hue, saturation and
                // the original alpha are kept. A value of 0.05 becomes 0.2, and 0.6 is left
                // unchanged.
                colorTemp[2] = Math.max(0.2f, colorTemp[2]);
                final Color color = Colors.toGdxColor(android.graphics.Color.HSVToColor(colorTemp), matdifcol.a);
                // Alpha 0.6 or above selects the rough variant, so alpha 0.7 gives rough = true
                // and alpha 0.3 gives false.
                final boolean rough = matalpha >= 0.6;

                if (isLampGlass(materialName)) {
                    materialFactory = new CyclesMaterialCyGlassLamp(color, rough, mattranslu);
                } else {
                    materialFactory = new CyclesMaterialCyGlass(color, rough);
                }
            } else if (matemit >= 1) {
                final float[] colorTemp = Colors.toHSV(matdifcol);

                if (hasLights) {
                    // A black colour (HSV value 0) is given value 0.8, keeping its hue and
                    // saturation. It then goes to CyclesMaterialCyColor with a fixed 0.2 in the
                    // argument that the video branch fills with specular intensity.
                    if (colorTemp[2] == 0) {
                        colorTemp[2] = 0.8f;
                        materialFactory = new CyclesMaterialCyColor(Colors.toGdxColor(android.graphics.Color.HSVToColor(colorTemp), matdifcol.a), mattranslu, false, 0.2f);
                    } else if (isLampHood(materialName)) {
                        materialFactory = new CyclesMaterialCyLampHood(matdifcol, mattranslu);
                    } else {
                        materialFactory = new CyclesMaterialCyLightBulb(matdifcol, mattranslu);
                    }
                } else {
                    // This is the only branch that makes convert return true.
                    materialFactory = new CyclesMaterialCyLight(matdifcol, matemit);
                }
            } else if (isLampHood(materialName)) {
                materialFactory = new CyclesMaterialCyLampHood(matdifcol, mattranslu);
            } else if (isLightBulb(materialName)) {
                materialFactory = new CyclesMaterialCyLightBulb(matdifcol, mattranslu);
            } else {
                materialFactory = new CyclesMaterialCyColorPbr(matdifcol, mattranslu, materialName.contains("glos"), matspecint);
            }
        } else if (materialName.contains("chrome")) {
            if (materialName.contains("mirror")) {
                materialFactory = new CyclesMaterialCyMirror();
            } else {
                materialFactory = new CyclesMaterialCyChrome(matdifcol);
            }
        } else if (!materialName.contains("video")) {
            // At least one texture with a non-null first entry is required; otherwise nothing is
            // written to the builder and false is returned.
            if ((material.textures == null) || (material.textures.size <= 0) || (material.textures.get(0) == null)) {
                return false;
            }

            boolean alphaTexture = false;

            // One texture used for transparency is enough to set the flag.
            for (final ModelTexture texture : material.textures) {
                if (texture.usage == ModelTexture.USAGE_TRANSPARENCY) {
                    alphaTexture = true;
                    break;
                }
            }

            float roughness = 1.0f, specular = 0.5f;

            // Roughness defaults to 1.0. Cloth and skin names lower it to 0.9, and because the
            // next test runs afterwards, a name such as "wood_linen" ends at 0.75.
            if (materialName.contains("textile") || materialName.contains("linen") || materialName.contains("skin_man") || materialName.contains("skin_woman") || materialName.contains("boyskin") || materialName.contains("girlbody")) {
                roughness = 0.9f;
            }

            if (materialName.contains("wood") || materialName.contains("stone") || materialName.contains("leather")) {
                roughness = 0.75f;
            }

            // "glos" is tested last, so it overrides both earlier roughness values and also raises
            // specular to 1.0.
            if (materialName.contains("glos")) {
                roughness = 0.01f;
                specular = 1.0f;
            }

            // Material alpha is passed only when transparency is enabled and alpha is positive,
            // otherwise 0. The alpha-texture flag is true only when a transparency texture exists
            // and material alpha is exactly 0.
            materialFactory = new CyclesMaterialCyMatWTex(
                data.materialInfo,
                mattranslu, matalphastat && matalpha > 0 ? matalpha : 0,
                data.texturePathDiffuse, data.texturePathNormal, data.texturePathRoughness,
                matdifcol, roughness, specular, alphaTexture && matalpha == 0, data.texture, data.itemTarget
            );
        } else {
            materialFactory = new CyclesMaterialCyColor(matdifcol, mattranslu, false, matspecint);
        }

        // The chosen material writes into the caller's builder.
        materialFactory.create(builder);

        return materialFactory instanceof CyclesMaterialCyLight;
    }

    /**
     * The three name helpers accept null, but convert never passes null because the id was already
     * replaced with an empty string. They are consulted only inside the color branch.
     */
    private boolean isLampHood(final String materialName) {
        return (materialName != null) && materialName.contains("lamp_hood");
    }

    private boolean isLightBulb(final String materialName) {
        return (materialName != null) && materialName.contains("lamp_lightbulb");
    }

    private boolean isLampGlass(final String materialName) {
        return (materialName != null) && materialName.contains("glass_lamp");
    }

    /**
     * Carries the builder, source material, optional item colour, texture paths, texture info and
     * target item for a single convert call. The textured branch reads the paths, texture,
     * materialInfo and itemTarget.
     */
    public static class MaterialData {
        private final XmlBuilder builder;
        public final ModelMaterialExtended modelMaterial;
        public final ItemMaterial itemMaterial;
        private final String texturePathDiffuse;
        private final String texturePathNormal;
        private final String texturePathRoughness;
        private final boolean hasLights;
        private final Texture texture;
        private final MaterialInfo materialInfo;
        private final Item itemTarget;

        /**
         * Copies material, item material, texture paths, texture and materialInfo from another
         * instance, while taking a new builder, lights flag and target item.
         */
        public MaterialData(final XmlBuilder builder, final MaterialData data, final boolean hasLights, final Item itemTarget) {
            this.builder = builder;
            // With no source data, a gray default material is used and every texture-related field
            // stays null.
            modelMaterial = data == null ? new ModelMaterialExtended(Color.GRAY, 0, 1, false, 0, 0) : data.modelMaterial;
            itemMaterial = data == null ? null : data.itemMaterial;
            texturePathDiffuse = data == null ? null : data.texturePathDiffuse;
            texturePathNormal = data == null ? null : data.texturePathNormal;
            texturePathRoughness = data == null ? null : data.texturePathRoughness;
            this.hasLights = hasLights;
            texture = data == null ? null : data.texture;
            materialInfo = data == null ? null : data.materialInfo;
            this.itemTarget = itemTarget;
        }

        /**
         * @param itemMaterial - MAY be NULL
         */
        public MaterialData(final XmlBuilder builder, final ModelMaterialExtended modelMaterial, final ItemMaterial itemMaterial, final String texturePathDiffuse, final String texturePathNormal, final String texturePathRoughness, final Texture texture, final MaterialInfo materialInfo, final Item itemTarget) {
            this.builder = builder;
            this.modelMaterial = modelMaterial;
            this.itemMaterial = itemMaterial;
            this.texturePathDiffuse = texturePathDiffuse;
            this.texturePathNormal = texturePathNormal;
            this.texturePathRoughness = texturePathRoughness;
            this.texture = texture;
            // This constructor always reports no lights, so emitting colour materials built from
            // it take the CyclesMaterialCyLight branch.
            hasLights = false;
            this.materialInfo = materialInfo;
            this.itemTarget = itemTarget;
        }
    }
}
