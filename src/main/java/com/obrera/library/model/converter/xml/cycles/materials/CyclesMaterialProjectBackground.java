/*
 * Builds the world background: a Sky texture is sampled at generated coordinates and routed
 * through a Mix whose factor is 0. That factor passes color1, the sky, unchanged into a Background
 * node of strength 3. The Background node is the surface output.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialProjectBackground extends CyclesMaterial {
	@Override
	public void create (final XmlBuilder xml) {
		nodeBackground(xml, "Background", 3f);
		nodeMix(xml, "Mix", "mix", 0f, null, null);
		nodeTextureCoordinate(xml, "TextureCoordinate");
		nodeSkyTexture(xml, "Sky", 1f, 1f, -90f, 0f, 0f);
		connection(xml, "TextureCoordinate", "generated", "Sky", "vector");
		connection(xml, "Sky", "color", "Mix", "color1");
		connection(xml, "Mix", "color", "Background", "color");
		connection(xml, "Background", "background", "output", "surface");
	}
}
