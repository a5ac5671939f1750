/*
 * Output of exporting a project for Cycles: RenderCycles passes samples as --samples and the file
 * as the last argument.
 */
package com.obrera.library.services.renderrealistic;

import java.io.File;

/**
 * The exported Cycles scene file and the number of samples to render it with.
 */
public class RenderCyclesData {
	public final File file;
	public final int samples;

	public RenderCyclesData(File file, int samples) {
		this.file = file;
		this.samples = samples;
	}
}
