/*
 * Emits one Principled BSDF with a white base, the value before roughness set to 1, roughness 0
 * and specular 0.5, wired directly to the surface output.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyMirror extends CyclesMaterial {
	@Override
	public void create (final XmlBuilder xml) {
		nodePrincipledBsdf(xml, "Principled", Color.WHITE, 1f, 0f, 0.5f);
		connection(xml, "Principled", "BSDF", "output", "surface");
	}
}
