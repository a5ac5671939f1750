/*
 * Writes a new rotation into one item's layout in execute, then reports the change and updates the
 * item's layout in the 3D scene.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

public class RotateAction extends EditAction {

	private final Vector3 rotation = new Vector3();

	public RotateAction(String uid, Vector3 rotation) {
		super(uid);
		this.rotation.set(rotation);
	}

	public void execute(EditActionProvider provider) {

		Item item = provider.getItem(uid);

		// Unlike most actions here, a missing item is an error rather than being skipped.
		if(item == null) {
			throw new RuntimeException("Item with uid: " + uid + " not found during rotate");
		}

		item.setLayout(item.getLayout(new ItemLayout()).setRotation(rotation.x, rotation.y, rotation.z));
	}

	public void update(EditActionProvider provider) {

		Item item = provider.getItem(uid);

		onItemChanged(provider, item);

		if(provider.scene3D != null)
			provider.scene3D.modifyLayout(item, true);
	}
}
