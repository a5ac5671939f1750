/*
 * Resets a ruler item held by reference rather than looked up by uid.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemRuler;

public class RepaintAction  extends EditAction{

	private final ItemRuler item;

	public RepaintAction(ItemRuler item) {
		super((String)null);
		this.item = item;
	}

	@Override
	public void execute(EditActionProvider provider) {
		item.reset();
	}
}
