/*
 * Applies a new scale to one item's layout in execute. In update, it refreshes the 3D scene either
 * by reloading the item's model or by updating its layout and rebuilding walls.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class ResizeAction extends EditAction {

	/**
	 * Copied in the constructor, so later changes to the caller's vector do not alter this action.
	 */
	private final Vector3 size = new Vector3();

	public ResizeAction(String uid, Vector3 size) {
		super(uid);
		this.size.set(size);
	}

	@Override
	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);
		if(item == null)
		{
			// A missing item is only logged when no project is loaded; otherwise execute does
			// nothing.
			if(provider.itemProject == null)
				provider.helper.log("resize_empty_project", "uid: " + uid);
		}
		else
		{
			ItemLayout layout = item.getLayout(new ItemLayout());

			layout.setScale(size.x, size.y, size.z);

			item.setLayout(layout);
		}
	}

	@Override
	public void update(EditActionProvider provider) {

		Item item = provider.getItem(uid);
		onItemChanged(provider, item);

		if(item != null && provider.scene3D != null) {
			if(item instanceof ItemPr) {
				Model3DLoaderTask.queue(provider.getItem(uid), provider, "item_resize_" + uid).subscribe();
			} else {
				provider.scene3D.modifyLayout(item, true);
				provider.scene3D.rebuildWalls(true);
			}
		}
	}
}
