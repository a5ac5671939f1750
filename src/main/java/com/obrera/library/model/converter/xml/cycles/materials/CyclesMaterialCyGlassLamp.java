/*
 * Mixes a glass closure with a transparent closure by the translucency factor. The RGB colour
 * reaches the glass node through a gamma of 1.5 and the transparent node through a gamma of 0.05.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyGlassLamp extends CyclesMaterial {
	private final Color color;
	private final float translucency;
	private final boolean rough;

	public CyclesMaterialCyGlassLamp(Color color, boolean rough, float translucency) {
		this.color = color;
		this.rough = rough;

		// A translucency of 0 or below falls back to 0.6, and exactly 1 becomes 0.9. Other
		// positive values are kept as given.
		if (translucency > 0) {
			this.translucency = translucency == 1 ? 0.9f : translucency;
		} else {
			this.translucency = 0.6f;
		}
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeColor(xml, "RGB", color);
		nodeGamma(xml, "GammaGlass", 1.5f);
		// A gamma of 0.05 pulls each channel close to 1. For example, 0.5 raised to 0.05 is about
		// 0.966, so the transparent part is nearly white.
		nodeGamma(xml, "GammaTransparency", 0.05f);
		nodeTransparentBsdf(xml, "Transparency");
		// The index of refraction is fixed at 1.45. A rough lamp gets a roughness of 0.2, and a
		// smooth one gets 0.01.
		nodeGlass(xml, "Glass", rough ? 0.2f : 0.01f, 1.45f);
		nodeMixClosure(xml, "MixShader", translucency);

		connection(xml, "RGB", "color", "GammaGlass", "color");
		connection(xml, "RGB", "color", "GammaTransparency", "color");

		connection(xml, "GammaGlass", "color", "Glass", "color");
		connection(xml, "GammaTransparency", "color", "Transparency", "color");


		connection(xml, "Glass", "BSDF", "MixShader", "closure1");
		connection(xml, "Transparency", "BSDF", "MixShader", "closure2");

		connection(xml, "MixShader", "closure", "output", "surface");
	}
}
