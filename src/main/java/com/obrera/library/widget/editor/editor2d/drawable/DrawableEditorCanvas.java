/*
 * Carries the per-frame state each drawable reads in draw: the target canvas, a copy of the view
 * matrix and the view options.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableEditorCanvas {
	public Canvas canvas = null;
	final Matrix matrix = new Matrix();
	ViewOptions viewOptions = null;
	
	public DrawableEditorCanvas() {
	}
	
	public DrawableEditorCanvas setup(@NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull ViewOptions viewOptions) {
		this.canvas = canvas;
		// Copied with set, so later changes to the caller's matrix do not reach drawables.
		this.matrix.set(matrix);
		this.viewOptions = viewOptions;
		
		return this;
	}
}
