/*
 * Emits an emission shader of the given strength and color straight into the surface output. The
 * constructor takes strength before color.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialLight extends CyclesMaterial {
	private final Color color;
	private final float emission;

	public CyclesMaterialLight (final float emission, final Color color) {
		this.color = color;
		this.emission = emission;
	}

	@Override
	public void create (final XmlBuilder xml) {
		nodeEmission(xml, "Emission", emission, color);
		connection(xml, "Emission", "emission", "output", "surface");
	}
}
