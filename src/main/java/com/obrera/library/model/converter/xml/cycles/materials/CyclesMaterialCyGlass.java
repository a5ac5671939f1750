/*
 * Builds a node graph in which the gamma-corrected colour tints a Glass node, and a mix node picks
 * between that and a Transparent BSDF. The mix factor is the light path's is_shadow_ray. It is 0
 * for camera and other rays, which picks closure1, the glass. It is 1 for shadow rays, which picks
 * closure2, the transparent shader.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Tinted glass, clear or rough. Shadow rays pass it as if transparent, so light still reaches the
 * rooms behind windows.
 */
public class CyclesMaterialCyGlass extends CyclesMaterial {
	private final Color color;
	private final boolean rough;

	public CyclesMaterialCyGlass(Color color, boolean rough) {
		this.color = color;
		this.rough = rough;
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeColor(xml, "RGB", color);
		nodeGamma(xml, "Gamma", 1.5f);
		nodeGlass(xml, "Glass", rough ? 0.2f : 0.01f, 1.45f);
		nodeTransparentBsdf(xml, "Transparent");
		nodeLightPath(xml, "LightPath");
		nodeMixClosure(xml, "MixShader");

		connection(xml, "RGB", "color", "Gamma", "color");
		connection(xml, "Gamma", "color", "Glass", "color");
		connection(xml, "Glass", "BSDF", "MixShader", "closure1");
		connection(xml, "Transparent", "BSDF", "MixShader", "closure2");
		connection(xml, "LightPath", "is_shadow_ray", "MixShader", "fac");
		connection(xml, "MixShader", "closure", "output", "surface");
	}
}
