/*
 * Holds the result of HelperProjectPersistence's loads. The model may also be null when a stored
 * project is not found.
 */
package com.obrera.library.widget.editor.helper;

import com.obrera.library.model.Project;
import com.obrera.library.model.item.ItemProject;

/**
 * A stored project and its plan; item is null when only the model was read.
 */
public class ProjectLoadInfo {
	public final Project model;
	public final ItemProject item;

	public ProjectLoadInfo(Project model, ItemProject item) {
		this.model = model;
		this.item = item;
	}
}
