/*
 * Writes a Cycles shader node graph as XML through an XmlBuilder. Subclasses implement create,
 * which first emits nodes through the node helpers and then wires their ports with connection.
 * Every helper opens its element, sets the node name and attributes, and closes the element before
 * returning, so all nodes and connect elements end up as siblings inside the shader element that
 * createShader opens. Optional arguments, either null references or values equal to an identity
 * default, are left out of the XML. A port that is left out can then be driven by a connection
 * instead of a fixed value.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.services.XmlBuilder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
abstract public class CyclesMaterial {
	/**
	 * The MixType, MathType and GlossyDistribution markers keep only source retention. They
	 * document which of the string constants below a parameter expects, and nothing checks the
	 * value at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface MixType {
	}

	static final String MIX_TYPE_MIX = "mix";
	static final String MIX_TYPE_MULTIPLY = "multiply";

	@Retention(RetentionPolicy.SOURCE)
	@interface MathType {
	}

	static final String MATH_TYPE_ADD = "add";
	static final String MATH_TYPE_MAXIMUM = "maximum";


	@Retention(RetentionPolicy.SOURCE)
	@interface GlossyDistribution {
	}

	static final String GLOSSY_DISTRIBUTION_BECKMANN = "beckmann";
	static final String GLOSSY_DISTRIBUTION_GGX = "GGX";
	static final String GLOSSY_DISTRIBUTION_SHARP = "sharp";

	/**
	 * The create implementation must leave the builder at the depth where it found it, with every
	 * begin matched by an end of the same type, so that end("shader") closes this element.
	 */
	public void createShader(XmlBuilder xml, String name) {
		create(xml.begin("shader").set("name", name));
		xml.end("shader");
	}

	abstract public void create(XmlBuilder xml);

	/**
	 * Each endpoint is written as a node name and a port joined by one space, for example
	 * from="RGB color" to="Gamma color". Node names must match the names passed to the node
	 * helpers exactly.
	 */
	void connection(XmlBuilder xml, String nodeFrom, String nodePortFrom, String nodeTo, String nodePortTo) {
		xml.begin("connect").set("from", nodeFrom + " " + nodePortFrom).set("to", nodeTo + " " + nodePortTo).end("connect");
	}

	void nodeColor(XmlBuilder xml, String name, Color color) {
		node(xml, "color", name);

		setColor(xml, "value", color);

		xml.end("color");
	}

	void nodeBackground(XmlBuilder xml, String name, float strength) {
		node(xml, "background", name);

		xml.set("strength", strength);

		xml.end("background");
	}

	/**
	 * A null fac leaves the factor attribute out, and a null color1 or color2 leaves that input
	 * out. Either can then be supplied by a connection.
	 */
	void nodeMix(XmlBuilder xml, String name, @MixType String type, Float fac, Color color1, Color color2) {
		nodeWithFac(xml, "mix", name, fac);

		setColor(xml, "color1", color1);
		setColor(xml, "color2", color2);

		xml.set("type", type).end("mix");
	}

	/**
	 * Writes no fac attribute, so the mix factor can come from a link to the "fac" port, as the
	 * light and lamp hood materials do.
	 */
	void nodeMixClosure(XmlBuilder xml, String name) {
		nodeWithFac(xml, "mix_closure", name, null);

		xml.end("mix_closure");
	}

	void nodeMixClosure(XmlBuilder xml, String name, float fac) {
		nodeWithFac(xml, "mix_closure", name, fac);

		xml.end("mix_closure");
	}

	/**
	 * Clearcoat and clearcoat roughness both default to 0.
	 */
	void nodePrincipledBsdf(XmlBuilder xml, String name, Color baseColor, float metallic, float roughness, float specular) {
		nodePrincipledBsdf(xml, name, baseColor, metallic, roughness, specular, 0f, 0f);
	}

	@SuppressWarnings("UnusedReturnValue")
	void nodePrincipledBsdf(XmlBuilder xml, String name, Color baseColor, float metallic, float roughness, float specular, float clearcoat, float clearcoatRoughness) {
		nodeWithRoughness(xml, "principled_bsdf", name, roughness);

		setColor(xml, "base_color", baseColor);
		xml.set("metallic", metallic).set("specular", specular).set("clearcoat", clearcoat).set("clearcoat_roughness", clearcoatRoughness);

		xml.end("principled_bsdf");
	}

	void nodeDiffuseBsdf(XmlBuilder xml, String name, float roughness) {
		nodeWithRoughness(xml, "diffuse_bsdf", name, roughness);

		xml.end("diffuse_bsdf");
	}

	/**
	 * Uses the beckmann distribution by default.
	 */
	void nodeGlossyBsdf(XmlBuilder xml, String name, float roughness, Color color) {
		nodeGlossyBsdf(xml, name, roughness, color, GLOSSY_DISTRIBUTION_BECKMANN);
	}

	void nodeGlossyBsdf(XmlBuilder xml, String name, float roughness, Color color, @GlossyDistribution String distribution) {
		nodeWithRoughness(xml, "glossy_bsdf", name, roughness);

		// set returns the builder, so distribution and then color land on the same open glossy
		// element. A null color writes no color attribute.
		setColor(xml.set("distribution", distribution), "color", color);

		xml.end("glossy_bsdf");
	}

	/**
	 * The colour is fixed to white. Materials that need another tint connect a colour to this
	 * node's "color" port.
	 */
	void nodeTranslucentBsdf(XmlBuilder xml, String name) {
		node(xml, "translucent_bsdf", name);

		setColor(xml, "color", Color.WHITE);

		xml.end("translucent_bsdf");
	}

	void nodeTransparentBsdf(XmlBuilder xml, String name) {
		node(xml, "transparent_bsdf", name);

		setColor(xml, "color", Color.WHITE);

		xml.end("transparent_bsdf");
	}

	void nodeGamma(XmlBuilder xml, String name, float value) {
		node(xml, "gamma", name);

		xml.set("gamma", value);

		xml.end("gamma");
	}

	void nodeBump(XmlBuilder xml, String name, float strength, float distance) {
		node(xml, "bump", name);

		xml.set("strength", strength).set("distance", distance);

		xml.end("bump");
	}

	void nodeNormalMap(XmlBuilder xml, String name, float strength) {
		node(xml, "normal_map", name);

		xml.set("strength", strength).set("attribute", "").set("space", "tangent");

		xml.end("normal_map");
	}

	void nodeImageTexture(XmlBuilder xml, String name, String src, Texture texture, Item item) {
		nodeImageTexture(xml, name, src, texture, item, false);
	}

	/**
	 * When nonColorData is true, color_space is written as "none" instead of "color".
	 */
	void nodeImageTexture(XmlBuilder xml, String name, String src, Texture texture, Item item, boolean nonColorData) {
		node(xml, "image_texture", name);

		xml.set("color_space", !nonColorData ? "color" : "none");
		xml.set("projection", "flat");

		// With no texture the scale is 1 and the rotation is 0. Each of these is written only when
		// it differs from that identity value.
		float scale = texture == null ? 1 : texture.getScaleMultipliedByDefault();
		float rotation = texture != null && texture.rotate != null ? texture.rotate : 0f;

		if (scale != 1) {
			// Scale applies to x and y only, and z stays at 1. For example, a scale of 2 writes "2
			// 2 1".
			xml.set("tex_mapping.scale", scale, scale, 1);
		}
		if (rotation != 0) {
			// ground and walls rotate in the opposite direction to other items
			xml.set("tex_mapping.rotation", 0, 0, (item instanceof ItemGround || item instanceof ItemWall ? 1 : -1) * (float) Math.toRadians(rotation));
		}
		if (src != null) {
			xml.set("filename", src);
		}

		xml.end("image_texture");
	}

	void nodeTextureCoordinate(XmlBuilder xml, String name) {
		node(xml, "texture_coordinate", name);

		xml.end("texture_coordinate");
	}

	void nodeEmission(XmlBuilder xml, String name, float strength, Color color) {
		node(xml, "emission", name);

		setColor(xml.set("strength", strength), "color", color);

		xml.end("emission");
	}

	void nodeGeometry(XmlBuilder xml, String name) {
		node(xml, "geometry", name);

		xml.end("geometry");
	}

	void nodeLightPath(XmlBuilder xml, String name) {
		node(xml, "light_path", name);

		xml.end("light_path");
	}

	@SuppressWarnings("SameParameterValue")
	void nodeGlass(XmlBuilder xml, String name, float roughness, float indexOfRefraction) {
		nodeWithRoughness(xml, "glass_bsdf", name, roughness);

		xml.set("distribution", "beckmann").set("IOR", indexOfRefraction);

		xml.end("glass_bsdf");
	}

	void nodeFresnel(XmlBuilder xml, String name, float indexOfRefraction) {
		node(xml, "fresnel", name);

		xml.set("IOR", indexOfRefraction);

		xml.end("fresnel");
	}

	void nodeLayerWeight(XmlBuilder xml, String name, float blend) {
		node(xml, "layer_weight", name);

		xml.set("blend", blend);

		xml.end("layer_weight");
	}

	void nodeSkyTexture(XmlBuilder xml, String name, float turbidity, float ground_albedo, float rotationX, float rotationY, float rotationZ) {
		node(xml, "sky_texture", name);

		xml
			.set("type", "hosek_wilkie")
			.set("turbidity", turbidity)
			.set("ground_albedo", ground_albedo)
			.set("sun_direction", -0.55f, -0.67f, 0.5f);

		// Rotations are given in degrees and converted to radians. The attribute is left out when
		// all three are zero. The sun direction and sky type are fixed.
		if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
			xml.set("tex_mapping.rotation", (float) Math.toRadians(rotationX), (float) Math.toRadians(rotationY), (float) Math.toRadians(rotationZ));
		}

		xml.end("sky_texture");
	}

	void nodeVoronoiTexture(XmlBuilder xml, String name, float scale) {
		node(xml, "voronoi_texture", name);

		xml
			.set("scale", scale)
			.set("coloring", "cells");

		xml.end("voronoi_texture");
	}

	void nodeWaveTexture(XmlBuilder xml, String name, float scale, float distortion, float detail, float detailScale) {
		node(xml, "wave_texture", name);

		xml
			.set("type", "bands")
			.set("profile", "sine")
			.set("scale", scale)
			.set("distortion", distortion)
			.set("detail", detail)
			.set("detail_scale", detailScale);

		xml.end("wave_texture");
	}

	/**
	 * Each of hue, saturation, value, fac and color is written only when it is non-null.
	 */
	void nodeHueSaturation(XmlBuilder xml, String name, Float hue, Float saturation, Float value, Float fac, Color color) {
		nodeWithFac(xml, "hsv", name, fac);

		setFloat(xml, "hue", hue);
		setFloat(xml, "saturation", saturation);
		setFloat(xml, "value", value);
		setColor(xml, "color", color);

		xml.end("hsv");
	}

	/**
	 * A null value1 or value2 leaves that input out, so it can be fed by a connection. The lamp
	 * hood's maximum node, for example, takes both of its inputs this way.
	 */
	void nodeMath(XmlBuilder xml, String name, @MathType String type, Float value1, Float value2) {
		node(xml, "math", name);

		xml.set("type", type);

		if (value1 != null) {
			xml.set("value1", value1.floatValue());
		}
		if (value2 != null) {
			xml.set("value2", value2.floatValue());
		}

		xml.end("math");
	}

	private void setColor(XmlBuilder xml, String port, Color color) {
		// Writes the red, green and blue components as three space-separated floats. Alpha is
		// dropped, and a null color writes nothing.
		if (color != null) xml.set(port, color.r + " " + color.g + " " + color.b);
	}

	private void setFloat(XmlBuilder xml, String name, Float value) {
		if (value != null) xml.set(name, value.floatValue());
	}

	/**
	 * Leaves the element open, like nodeWithFac, so the caller must end it with the same type.
	 */
	private void nodeWithRoughness(XmlBuilder xml, String type, String name, float roughness) {
		node(xml, type, name);

		xml.set("roughness", roughness);
	}

	private void nodeWithFac(XmlBuilder xml, String type, String name, Float fac) {
		node(xml, type, name);

		if (fac != null) {
			xml.set("fac", fac.floatValue());
		}
	}

	/**
	 * Opens the element and sets its name but never ends it. Each caller closes it with end(type)
	 * after adding its attributes.
	 */
	private void node(XmlBuilder xml, String type, String name) {
		xml.begin(type).set("name", name);
	}
}
