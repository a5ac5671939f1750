/*
 * Makes the floor with the given uid the project's active floor, then reloads the editor. execute
 * ignores uids that are missing or not floors, but update reloads regardless.
 */
package com.obrera.library.widget.editor.editaction;

import android.support.annotation.NonNull;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class FloorActiveAction extends EditAction {
	public FloorActiveAction(@NonNull String uid) {
		super(uid);
	}

	@Override
	public void execute(EditActionProvider provider) {
		Item item = provider.getItem(uid);

		if (item != null && item instanceof ItemFloor) {
			provider.itemProject.setActiveFloor((ItemFloor)item);
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		// The subscriber ignores every callback; subscribing only starts the reload.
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
