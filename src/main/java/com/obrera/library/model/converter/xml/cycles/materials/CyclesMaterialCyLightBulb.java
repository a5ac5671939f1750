/*
 * Builds a bulb surface that mixes transparency with translucency by the translucency factor. Both
 * closures are tinted by the RGB colour, through a gamma of 0.05 for transparent and 0.75 for
 * translucent.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyLightBulb extends CyclesMaterial {
	private final Color color;
	private final float translucency;

	public CyclesMaterialCyLightBulb(Color color, float translucency) {
		this.color = color;

		// A translucency of 0 or below falls back to 0.7, and exactly 1 becomes 0.9. Other
		// positive values are kept as given.
		if (translucency > 0) {
			this.translucency = translucency == 1 ? 0.9f : translucency;
		} else {
			this.translucency = 0.7f;
		}
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeColor(xml, "RGB", color);
		// Gammas below 1 raise each channel toward 1. For example, a channel of 0.5 becomes about
		// 0.966 for the transparent node and about 0.59 for the translucent one.
		nodeGamma(xml, "GammaTransparent", 0.05f);
		nodeGamma(xml, "GammaTranslucent", 0.75f);
		nodeTransparentBsdf(xml, "Transparent");
		nodeTranslucentBsdf(xml, "Translucent");
		nodeMixClosure(xml, "MixShader", translucency);

		connection(xml, "RGB", "color", "GammaTransparent", "color");
		connection(xml, "RGB", "color", "GammaTranslucent", "color");

		connection(xml, "GammaTransparent", "color", "Transparent", "color");
		connection(xml, "GammaTranslucent", "color", "Translucent", "color");

		connection(xml, "Transparent", "BSDF", "MixShader", "closure1");
		connection(xml, "Translucent", "BSDF", "MixShader", "closure2");

		connection(xml, "MixShader", "closure", "output", "surface");
	}
}
