/*
 * Builds a small node graph: an RGB node passed through a 1.5 gamma feeds the Principled BSDF's
 * base colour, which drives the output surface. Connections refer to nodes by the names given when
 * they were made.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Metallic paint under a glossy clear coat.
 */
public class CyclesMaterialCyCarPaint extends CyclesMaterial {
	private final Color color;

	public CyclesMaterialCyCarPaint(Color color) {
		this.color = color;
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeColor(xml, "RGB", color);
		nodeGamma(xml, "Gamma", 1.5f);
		nodePrincipledBsdf(xml, "Principled", null, 0.6f, 0.3f, 0.5f, 1f, 0.03f);

		connection(xml, "RGB", "color", "Gamma", "color");
		connection(xml, "Gamma", "color", "Principled", "base_color");
		connection(xml, "Principled", "BSDF", "output", "surface");
	}
}
