/*
 * Builds a fully metallic principled surface with roughness 0.05 and specular 0.5. Its base colour
 * comes from the RGB node raised through a gamma of 1.5 rather than from a fixed value.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyChrome extends CyclesMaterial {
	private final Color color;

	public CyclesMaterialCyChrome(Color color) {
		this.color = color;
	}

	@Override
	public void create(XmlBuilder xml) {
		nodePrincipledBsdf(xml, "Principled", null, 1f, 0.05f, 0.5f);
		nodeGamma(xml, "Gamma", 1.5f);
		nodeColor(xml, "RGB", color);

		connection(xml, "RGB", "color", "Gamma", "color");
		connection(xml, "Gamma", "color", "Principled", "base_color");
		connection(xml, "Principled", "BSDF", "output", "surface");
	}
}
