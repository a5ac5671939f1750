/*
 * Immutable holder built from raw numbers; getSamples returns samplesAA.
 */
package com.obrera.library.services.renderrealistic;

/**
 * Cycles integrator values for one render: anti-aliasing samples, whether all lights are sampled
 * for indirect light, and the bounce limits.
 */
public class RenderIntegratorSettings {
	public final int samplesAA;
	public final boolean sampleAllIndirect;
	public final int lightsBouncesMin;
	public final int lightsBouncesMax;
	public final boolean directLight;

	public RenderIntegratorSettings(int samplesAA, int sampleAllIndirect, int lightsBouncesMin, int lightsBouncesMax, boolean directLight) {
		this.samplesAA = samplesAA;
		// Any nonzero value counts as true, so 2 gives true and 0 gives false.
		this.sampleAllIndirect = sampleAllIndirect != 0;
		this.lightsBouncesMin = lightsBouncesMin;
		this.lightsBouncesMax = lightsBouncesMax;
		this.directLight = directLight;
	}

	public int getSamples() {
		return samplesAA;
	}
}
