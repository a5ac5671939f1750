/*
 * Sets or clears an ItemNs item's material set and reloads its 3D model.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class MaterialSetAction extends EditAction {
	private final ItemMaterialSet materialSet;

	public MaterialSetAction(ItemNs item, ItemMaterialSet materialSet) {
		super(item.getUid());
		// A null set is kept as null and later passed to setMaterialSet; otherwise the stored set
		// is built with the ItemMaterialSet constructor.
		this.materialSet = materialSet == null ? null : new ItemMaterialSet(materialSet);
	}

	@Override
	public void execute(EditActionProvider provider) {
		ItemNs item = provider.getItem(uid);

		onItemChanged(provider, item);

		item.setMaterialSet(materialSet);
	}

	@Override
	public void update(EditActionProvider provider) {
		// Only the 3D scene needs a reload; 2D is left unchanged.
		if (provider.scene3D != null) {
			Model3DLoaderTask.queue(provider.getItem(uid), provider, null).subscribe();
		}
	}
}
