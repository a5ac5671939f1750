/*
 * Builds a Cycles shader graph that tints a diffuse image texture with a flat color, with optional
 * normal and roughness maps. The RGB color passes through Gamma and is multiplied with the diffuse
 * texture. The product feeds both the Principled base color and the Translucent color. Principled
 * and Translucent are blended by translucency, that result is blended with Transparent by opacity,
 * and a last blend driven by the texture alpha is used only when textureTransparent is set.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyMatWTex extends CyclesMaterial {
	private final float translucency;
	private final MaterialInfo materialInfo;
	private final float transparency;
	private final String pathTextureDiffuse;
	private final String pathTextureRoughness;
	private final String pathTextureNormal;
	private final Color color;
	private final float roughness;
	private final float specular;
	private final Texture texture;
	private final boolean textureTransparent;
	private final Item item;

	public CyclesMaterialCyMatWTex (
		final MaterialInfo materialInfo,
		final float translucency,
		final float transparency,
		final String pathTextureDiffuse, final String pathTextureNormal, final String pathTextureRoughness,
		final Color color,
		final float roughness,
		final float specular,
		final boolean textureTransparent,
		final Texture texture,
		final Item item
	) {
		this.translucency = translucency;
		this.transparency = transparency;
		this.pathTextureDiffuse = pathTextureDiffuse;
		this.pathTextureRoughness = pathTextureRoughness;
		this.pathTextureNormal = pathTextureNormal;
		this.materialInfo = materialInfo;

		this.color = color;
		this.roughness = roughness;
		this.specular = specular;

		this.texture = texture;
		this.textureTransparent = textureTransparent;
		this.item = item;
	}

	@Override
	public void create (final XmlBuilder xml) {
		nodeGamma(xml, "Gamma", 1.5f);
		nodeColor(xml, "RGB", color);
		nodeMix(xml, "Mix", "multiply", 1f, null, null);
		nodePrincipledBsdf(xml, "Principled", Color.RED, 0f, roughness, specular);
		nodeTransparentBsdf(xml, "Transparent");
		nodeTranslucentBsdf(xml, "Translucent");
		// A translucency of exactly 1 becomes 0.5, so Principled and Translucent get equal weight;
		// any other value, such as 0.3, is passed unchanged.
		nodeMixClosure(xml, "MixTranslucency", translucency == 1f ? 0.5f : translucency);
		// The factor is opacity: a transparency of 0.2 gives 0.8, which weights this mix toward
		// closure2, the translucency blend, and away from Transparent.
		nodeMixClosure(xml, "MixTransparency", 1f - transparency);
		// The factor of 1 is replaced once the diffuse alpha is linked to fac below.
		nodeMixClosure(xml, "MixTransparencyTexture", 1f);
		nodeImageTexture(xml, "ImageTextureDiffuse", pathTextureDiffuse, texture, item);

		// The normal map is built only when a path exists; otherwise Principled keeps its default
		// normal.
		if (pathTextureNormal != null) {
			nodeImageTexture(xml, "ImageTextureNormal", pathTextureNormal, texture, item, true);
			// The strength falls back to 1 when the material has no normal info or that info has
			// no intensity snapshot.
			nodeNormalMap(xml, "NormalMap", materialInfo.normal == null ? 1f : materialInfo.normal.intensitySnapshot == null ? 1f : materialInfo.normal.intensitySnapshot);
			connection(xml, "ImageTextureNormal", "color", "NormalMap", "color");
			connection(xml, "NormalMap", "normal", "Principled", "normal");
		}
		// A roughness texture, when present, drives Principled roughness through its link, so the
		// roughness field then has no effect there.
		if (pathTextureRoughness != null) {
			nodeImageTexture(xml, "ImageTextureRoughness", pathTextureRoughness, texture, item, true);
			connection(xml, "ImageTextureRoughness", "color", "Principled", "roughness");
		}

		connection(xml, "RGB", "color", "Gamma", "color");
		connection(xml, "Gamma", "color", "Mix", "color1");
		connection(xml, "ImageTextureDiffuse", "color", "Mix", "color2");
		connection(xml, "Mix", "color", "Principled", "base_color");
		connection(xml, "Mix", "color", "Translucent", "color");
		connection(xml, "Principled", "BSDF", "MixTranslucency", "closure1");
		connection(xml, "Translucent", "BSDF", "MixTranslucency", "closure2");
		connection(xml, "Transparent", "BSDF", "MixTransparency", "closure1");
		connection(xml, "MixTranslucency", "closure", "MixTransparency", "closure2");
		connection(xml, "Transparent", "BSDF", "MixTransparencyTexture", "closure1");
		connection(xml, "MixTransparency", "closure", "MixTransparencyTexture", "closure2");
		// Texture alpha 0 selects Transparent and alpha 1 selects the opacity blend, so cut-out
		// areas of the image become see-through.
		connection(xml, "ImageTextureDiffuse", "alpha", "MixTransparencyTexture", "fac");
		// The alpha-driven node is always built and wired, but it reaches the surface output only
		// when textureTransparent is true; otherwise the opacity blend is the output.
		connection(xml, "MixTransparency" + (textureTransparent ? "Texture" : ""), "closure", "output", "surface");
	}
}
