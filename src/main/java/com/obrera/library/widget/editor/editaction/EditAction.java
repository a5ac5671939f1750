/*
 * Base of the editor's undoable steps. execute changes the project through an EditActionProvider,
 * and update then refreshes what the running editor shows; subclasses override either one.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;

/**
 * One undoable step. History keeps the instance and runs it again on redo, so execute must work
 * from the stored values each time.
 */
public abstract class EditAction {
	/**
	 * Uid of the item the action is about; null for project-wide actions.
	 */
	protected final String uid;

	protected EditAction(String uid) {
		this.uid = uid;
	}

	/**
	 * Changes the project.
	 */
	public abstract void execute(EditActionProvider provider);

	/**
	 * Refreshes the editor scene after execute.
	 */
	public void update(EditActionProvider provider) {
	}

	/**
	 * Hook for the item the action works on; the item may be null. Nothing is needed here by
	 * default, since the editors refresh their scenes in update.
	 */
	protected void onItemChanged(EditActionProvider provider, Item item) {
	}
}
