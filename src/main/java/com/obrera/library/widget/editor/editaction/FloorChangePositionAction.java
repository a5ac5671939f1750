/*
 * Moves a floor to a new index in the project and reloads the editor so every view reflects the
 * new floor order. execute skips uids that are missing or not floors, but update always reloads.
 */
package com.obrera.library.widget.editor.editaction;

import android.support.annotation.NonNull;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class FloorChangePositionAction extends EditAction {
	private final int newPosition;

	public FloorChangePositionAction(@NonNull String uid, int newPosition) {
		super(uid);

		this.newPosition = newPosition;
	}

	@Override
	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		if (item != null && item instanceof ItemFloor) {
			provider.itemProject.moveFloorToNewPosition((ItemFloor)item, newPosition);
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		// All subscriber callbacks are empty; the subscription just triggers the reload.
		provider.helper.reloadEditor().subscribe(new Subscriber<Editor.LoadingData>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(Editor.LoadingData loadingData) {
			}
		});
	}
}
