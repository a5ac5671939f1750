/*
 * Builds a water shader whose surface ripples come from a Wave texture sampled at object
 * coordinates. The wave factor blends white and black into a height, and Bump turns that height
 * into a normal. When transparent, the Bump normal feeds a Glass shader that is swapped for
 * Transparent on shadow rays. Otherwise the Bump normal feeds a Glossy shader that is blended over
 * an unbumped Diffuse. Both branches end in MixFinal, which is the surface output.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyWater extends CyclesMaterial {
	private final boolean transparent;

	public CyclesMaterialCyWater (final boolean transparent) {
		this.transparent = transparent;
	}

	@Override
	public void create (final XmlBuilder xml) {
		nodeColor(xml, "RGB", new Color(0.321f, 0.738f, 0.787f, 1f));
		nodeTextureCoordinate(xml, "TextureCoordinate");
		nodeWaveTexture(xml, "Wave", 5f, 20f, 20f, 1f);
		nodeMix(xml, "Mix", "mix", null, Color.WHITE, Color.BLACK);
		// The fixed factor of 0.8 only applies in the opaque branch, where it weights Glossy over
		// Diffuse; the transparent branch replaces it with the light-path link.
		nodeMixClosure(xml, "MixFinal", 0.8f);
		nodeBump(xml, "Bump", 0.03f, 0.1f);

		connection(xml, "TextureCoordinate", "Object", "Wave", "Vector");
		connection(xml, "Wave", "Fac", "Mix", "Fac");
		connection(xml, "Mix", "Color", "Bump", "Height");

		// Nodes for only one branch are emitted, so Glass, Transparent and LightPath exist only
		// when transparent is set.
		if (transparent) {
			nodeGlass(xml, "Glass", 0f, 1.33f);
			nodeTransparentBsdf(xml, "Transparent");
			nodeLightPath(xml, "LightPath");
			connection(xml, "RGB", "color", "Glass", "color");
			connection(xml, "Bump", "normal", "Glass", "normal");
			// A shadow ray gives factor 1, which selects Transparent, so the water casts no glass
			// shadow; camera and other rays give 0 and see Glass.
			connection(xml, "LightPath", "is_shadow_ray", "MixFinal", "fac");
			connection(xml, "Glass", "BSDF", "MixFinal", "closure1");
			connection(xml, "Transparent", "BSDF", "MixFinal", "closure2");
		} else {
			nodeDiffuseBsdf(xml, "Diffuse", 0f);
			nodeGlossyBsdf(xml, "Glossy", 0f, Color.WHITE, "sharp");
			connection(xml, "RGB", "color", "Diffuse", "color");
			connection(xml, "Bump", "normal", "Glossy", "normal");
			connection(xml, "Diffuse", "BSDF", "MixFinal", "closure1");
			connection(xml, "Glossy", "BSDF", "MixFinal", "closure2");
		}
		connection(xml, "MixFinal", "closure", "output", "surface");
	}
}
