/*
 * Builds a lamp hood surface. Diffuse and glossy are mixed, that result is mixed with translucency
 * by the translucency factor, and the final mix blends in a transparent closure. The weight of the
 * final mix depends on the ray type. The RGB colour reaches the diffuse and translucent nodes
 * through a gamma of 1.5 and the transparent node through a gamma of 0.1.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyLampHood extends CyclesMaterial {
	private final Color color;
	private final float translucency;

	public CyclesMaterialCyLampHood(Color color, float translucency) {
		this.color = color;

		// A translucency of 0 or below falls back to 0.7, and exactly 1 becomes 0.9.
		if (translucency > 0) {
			this.translucency = translucency == 1 ? 0.9f : translucency;
		} else {
			this.translucency = 0.7f;
		}
	}

	@Override
	public void create(XmlBuilder xml) {
		nodeColor(xml, "RGB", color);
		nodeGamma(xml, "GammaTranslucent", 1.5f);
		nodeGamma(xml, "GammaTransparent", 0.1f);
		nodeTranslucentBsdf(xml, "Translucent");
		nodeTransparentBsdf(xml, "Transparent");
		nodeDiffuseBsdf(xml, "Diffuse", 0);
		nodeGlossyBsdf(xml, "Glossy", 0.2f, Color.WHITE);
		// Neither this mix nor MixShaderFinal writes a fac. MixShaderFinal gets its factor from
		// the math chain below, while this one has no link to its fac port.
		nodeMixClosure(xml, "MixShaderDiffuseGlossy");
		nodeMixClosure(xml, "MixShaderTranslucent", translucency);
		nodeMixClosure(xml, "MixShaderFinal");
		nodeLightPath(xml, "LightPath");
		// Both inputs of the maximum node are left unset because they come from the light path
		// outputs. The add node receives only value1 by link, and its value2 is fixed at 0.6.
		nodeMath(xml, "MathMaximum", MATH_TYPE_MAXIMUM, null, null);
		nodeMath(xml, "MathAdd", MATH_TYPE_ADD, null, 0.6f);

		connection(xml, "RGB", "color", "GammaTransparent", "color");
		connection(xml, "RGB", "color", "GammaTranslucent", "color");

		connection(xml, "GammaTransparent", "color", "Transparent", "color");
		connection(xml, "GammaTranslucent", "color", "Translucent", "color");
		connection(xml, "GammaTranslucent", "color", "Diffuse", "color");

		connection(xml, "Diffuse", "BSDF", "MixShaderDiffuseGlossy", "closure1");
		connection(xml, "Glossy", "BSDF", "MixShaderDiffuseGlossy", "closure2");

		connection(xml, "MixShaderDiffuseGlossy", "closure", "MixShaderTranslucent", "closure1");
		connection(xml, "Translucent", "BSDF", "MixShaderTranslucent", "closure2");

		// The final factor is max(is_camera_ray, is_reflection_ray) + 0.6. That is 1.6 for camera
		// or reflection rays and 0.6 for any other ray, which weights these two cases differently
		// between transparent and the translucent mix.
		connection(xml, "LightPath", "is_camera_ray", "MathMaximum", "value1");
		connection(xml, "LightPath", "is_reflection_ray", "MathMaximum", "value2");
		connection(xml, "MathMaximum", "value", "MathAdd", "value1");
		connection(xml, "MathAdd", "value", "MixShaderFinal", "fac");

		connection(xml, "Transparent", "BSDF", "MixShaderFinal", "closure1");
		connection(xml, "MixShaderTranslucent", "closure", "MixShaderFinal", "closure2");
		connection(xml, "MixShaderFinal", "closure", "output", "surface");
	}
}
