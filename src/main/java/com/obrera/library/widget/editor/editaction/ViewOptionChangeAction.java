/*
 * Changes no model state in execute; the given view options are applied through the helper only
 * when update runs.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class ViewOptionChangeAction extends EditAction {

	private final ViewOptions viewOptions;

	public ViewOptionChangeAction(ViewOptions viewOptions) {
		super((String)null);
		this.viewOptions = viewOptions;
	}

	@Override
	public void execute(EditActionProvider provider) {
	}

	@Override
	public void update(EditActionProvider provider) {
		provider.helper.setViewOptions(viewOptions);
	}
}
