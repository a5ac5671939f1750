/*
 * An undoable step that sets the earth's material in the project. In the 3D editor only, it then
 * reloads the earth's model so the scene shows the new material.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

/**
 * Sets the material of the ground around the plan.
 */
public class ProjectBackgroundChangeAction extends EditAction {
	private final ItemMaterial material;

	public ProjectBackgroundChangeAction(ItemMaterial material) {
		super((String) null);
		// Copied, so later changes to the caller's material do not alter this step.
		this.material = new ItemMaterial(material);
	}

	@Override
	public void execute(EditActionProvider provider) {
		ItemEarth earth = provider.itemProject.getEarth();
		// A project without earth is left unchanged.
		if (earth != null) {
			earth.setMaterial(material);
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		if (provider.scene3D != null && provider.itemProject.getEarth() != null) {
			Model3DLoaderTask.queue(provider.itemProject.getEarth(), provider, "project_background").subscribe();
		}
	}
}
