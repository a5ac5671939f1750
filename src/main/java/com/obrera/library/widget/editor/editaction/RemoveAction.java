/*
 * Removes items from their floors in execute and records each one; update drains that record to
 * clear the items from the 2D or 3D scene. update depends on execute having run first, since
 * listRemoved is only filled there.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveAction extends EditAction {

	private final boolean select;
	private final String[] uids;
	private final List<Item> listRemoved = new ArrayList<Item>();

	public RemoveAction(String uid) {
		super(uid);
		uids = new String[] {uid};
		// Only the single-uid form clears the selection and reports each removed item.
		select = true;
	}

	public RemoveAction(String[] uids) {
		super((String)null);
		this.uids = uids;
		select = false;
	}

	public void execute(EditActionProvider provider) {
		for(String uid : uids){
			Item item = provider.getItem(uid);
			ItemFloor itemFloor = provider.itemProject.getItemFloor(item);
			// Items without a floor are skipped and not recorded, so update never touches them.
			if(itemFloor != null){
				itemFloor.removeItem(item);
				listRemoved.add(item);
			}
		}
	}
	public void update(EditActionProvider provider) {
		if(select)
			provider.helper.select(null);

		boolean model3DRemoved = false;

		for(Iterator<Item> iterator = listRemoved.iterator(); iterator.hasNext();){
			Item item = iterator.next();
			// Draining the list means a repeated update finds nothing left to remove.
			iterator.remove();

			if(select)
				onItemChanged(provider, item);

			// The 2D scene takes precedence; the 3D removal runs only when no 2D scene is set, and
			// a removed window triggers one wall rebuild after the loop.
			if(provider.scene2D != null) {
				provider.scene2D.remove(item);
			} else if(provider.scene3D != null) {
				provider.scene3D.removeAndAdd(new Item[] {item}, new Model3DInstance[] {}, null, provider.scene3D.getSceneSetIteration());
				if(item instanceof ItemWindow)
					model3DRemoved = true;
			}
		}
		if(provider.scene3D != null){
			if(select)
				provider.scene3D.setSelected(null);
			provider.scene3D.invalidateShadowMap();
			if(model3DRemoved)
				provider.scene3D.rebuildWalls(false);
		}
	}
}
