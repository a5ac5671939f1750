/*
 * An undoable step that re-inserts a floor. The constructor keeps a private copy. Each execute
 * places a fresh copy in the first free floor slot and moves it down to the wanted number. update
 * reloads the editor because the set of floors changed.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

/**
 * Puts a copy of the floor, with the same uids, at the given floor number. The floors from that
 * number up move one place higher, so undoing a removal restores the old order.
 */
public class FloorAddAction extends EditAction {
	private final ItemFloor itemFloor;
	private final int number;

	public FloorAddAction(ItemFloor itemFloor, int number) {
		super(itemFloor.getUid());
		// Copied now, so later edits to the caller's floor do not change what gets added.
		this.itemFloor = ItemCloner.clone(itemFloor, null, null);
		this.number = number;
	}

	@Override
	public void execute(EditActionProvider provider) {
		Integer free = provider.itemProject.getNextFreeFloorNumber();
		// A fresh copy on every run keeps the stored floor untouched for a later redo.
		ItemFloor floor = ItemCloner.clone(itemFloor, null, null);
		if (free != null) {
			provider.itemProject.setFloor(floor, free);
			// Example: with floors 0 to 2, free is 3; for number 1 the copy goes to 3 and is then
			// moved to 1. When number is at or above free, the copy stays at free.
			if (free > number) {
				provider.itemProject.moveFloorToNewPosition(floor, number);
			}
		}
	}

	@Override
	public void update(EditActionProvider provider) {
		provider.helper.reloadEditor().subscribe(new Subscriber<Editor.LoadingData>() {
			@Override public void onCompleted() {}
			@Override public void onError(Throwable e) {}
			@Override public void onNext(Editor.LoadingData loadingData) {}
		});
	}
}
