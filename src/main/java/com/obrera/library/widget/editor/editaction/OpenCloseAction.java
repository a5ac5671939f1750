/*
 * Sets the closed flag of one ItemNs in execute; update then reports the change and, when a 3D
 * scene exists, queues a model reload for that item.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class OpenCloseAction extends EditAction {

	private final boolean closed;

	public OpenCloseAction(String uid, boolean closed) {
		super(uid);
		this.closed = closed;
	}

	public void execute(EditActionProvider provider) {
		// An unknown uid leaves the model untouched.
		ItemNs item = (ItemNs)provider.getItem(uid);
		if(item != null)
			item.setClosed(closed);
	}

	public void update(EditActionProvider provider) {
		ItemNs item = (ItemNs)provider.getItem(uid);

		if(item != null){
			onItemChanged(provider, item);
			if(provider.scene3D != null)
				Model3DLoaderTask.queue(item, provider, null).subscribe();
		}
	}
}
