/*
 * Mixes diffuse with glossy, then mixes that result with translucency. The RGB colour passes
 * through a gamma of 1.5 and feeds both the diffuse and the translucent node, while the glossy
 * node keeps its default colour.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyColor extends CyclesMaterial {
	private final Color color;
	private final float translucency;
	private final boolean glossy;
	private final float shininess;

	public CyclesMaterialCyColor(Color color, float translucency, boolean glossy, float shininess) {
		this.color = color;
		this.translucency = translucency;
		this.glossy = glossy;
		this.shininess = shininess;
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeDiffuseBsdf(xml, "Diffuse", 0);
		nodeGlossyBsdf(xml, "Glossy", glossy ? 0.01f : 0.2f, null);
		nodeGamma(xml, "Gamma", 1.5f);
		nodeColor(xml, "RGB", color);
		nodeTranslucentBsdf(xml, "Translucent");
		// The glossy closure's weight is 0.05 when glossy is set and shininess / 3 otherwise. For
		// example, a shininess of 0.6 gives 0.2.
		nodeMixClosure(xml, "MixShader", glossy ? 0.05f : shininess == 0 ? 0 : shininess / 3f);
		// A translucency of exactly 1 is lowered to 0.9, so the diffuse and glossy mix still
		// contributes 10%. Other values pass through unchanged.
		nodeMixClosure(xml, "MixShader.001", translucency == 1 ? 0.9f : translucency);

		connection(xml, "RGB", "color", "Gamma", "color");
		connection(xml, "Gamma", "color", "Diffuse", "color");
		connection(xml, "Gamma", "color", "Translucent", "color");

		connection(xml, "Diffuse", "BSDF", "MixShader", "closure1");
		connection(xml, "Glossy", "BSDF", "MixShader", "closure2");
		connection(xml, "MixShader", "closure", "MixShader.001", "closure1");
		connection(xml, "Translucent", "BSDF", "MixShader.001", "closure2");
		connection(xml, "MixShader.001", "closure", "output", "surface");
	}
}
