/*
 * Sets a room's height in execute, then has its floor recompute heights and the room reset its
 * walls. update reloads the whole editor when a 3D scene exists.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class RoomHeightAction extends EditAction {

	private final float height;

	public RoomHeightAction(String uid, float height) {
		super(uid);
		this.height = height;
	}

	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		if(item != null) {

			// A uid that resolves to a non-room item raises an exception, while an unknown uid is
			// skipped.
			if(!(item instanceof ItemRoom))
				throw new RuntimeException("Expected ItemRoom but got " + item.getClass().getName() + " with uid " + uid);

			ItemRoom itemRoom = (ItemRoom)item;
			itemRoom.height = height;
			((ItemFloor)itemRoom.getParentItem()).resetHeight();
			itemRoom.resetWalls();
		}
	}

	public void update(EditActionProvider provider) {

		if(provider.scene3D != null)
			provider.helper.reloadEditor().subscribe(new Subscriber<Editor.LoadingData>() {
				@Override public void onCompleted() {}
				@Override public void onError(Throwable e) {}
				@Override public void onNext(Editor.LoadingData loadingData) {}
			});
	}
}
