/*
 * Builds a non-metallic principled surface coloured by the RGB node, mixed with white-based
 * translucency by the translucency factor. Shininess and glossy set the roughness, specular and
 * clearcoat.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyColorPbr extends CyclesMaterial {
	private final Color color;
	private final float translucency;
	private final boolean glossy;
	private final float shininess;

	public CyclesMaterialCyColorPbr(Color color, float translucency, boolean glossy, float shininess) {
		this.color = color;
		this.translucency = translucency;
		this.glossy = glossy;
		this.shininess = shininess;
	}

	@Override
	public void create(XmlBuilder xml) {
		// For example, a shininess of 0.5 gives a roughness of 0.4 and a specular of 0.5, while a
		// shininess of 0.9 gives a roughness of 0.08 and a specular of 1. Glossy overrides both
		// values and also turns on a clearcoat of 1.
		float roughness = (1-shininess) * 0.8f;
		float specular = 0.5f;

		if (shininess >= 0.8) {
			specular = 1;
		}

		if (glossy) {
			roughness = 0.01f;
			specular = 1;
		}

		nodeColor(xml, "RGB", color);
		nodePrincipledBsdf(xml, "Principled", null, 0, roughness, specular, glossy ? 1f : 0f, 0f);
		nodeTranslucentBsdf(xml, "Translucent");

		nodeMixClosure(xml, "MixShader", translucency == 1 ? 0.9f : translucency);

		connection(xml, "RGB", "color", "Principled", "base_color");

		connection(xml, "Principled", "BSDF", "MixShader", "closure1");
		connection(xml, "Translucent", "BSDF", "MixShader", "closure2");
		connection(xml, "MixShader", "closure", "output", "surface");
	}
}
