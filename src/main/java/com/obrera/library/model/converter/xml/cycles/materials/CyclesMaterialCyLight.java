/*
 * Builds an emissive surface coloured by the RGB node with strength emit. The light path switches
 * it to a transparent closure for shadow rays.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyLight extends CyclesMaterial {
	private final Color color;
	private final float emit;

	public CyclesMaterialCyLight(Color color, float emit) {
		this.color = color;
		this.emit = emit;
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeColor(xml, "RGB", color);
		nodeTransparentBsdf(xml, "Transparent");
		// This mix has no fixed factor. Its fac comes only from the is_shadow_ray link, so it is 1
		// for shadow rays and 0 otherwise.
		nodeMixClosure(xml, "MixShader");
		nodeEmission(xml, "Emission", emit, Color.WHITE);
		nodeLightPath(xml, "LightPath");

		// This link drives the emission node's colour input in place of the white value given when
		// the node was created.
		connection(xml, "RGB", "color", "Emission", "color");
		// Shadow rays take the transparent closure, so the light source casts no shadow through
		// its own surface.
		connection(xml, "LightPath", "is_shadow_ray", "MixShader", "fac");
		connection(xml, "Emission", "emission", "MixShader", "closure1");
		connection(xml, "Transparent", "BSDF", "MixShader", "closure2");
		connection(xml, "MixShader", "closure", "output", "surface");
	}
}
