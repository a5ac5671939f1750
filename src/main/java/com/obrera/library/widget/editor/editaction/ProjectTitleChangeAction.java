/*
 * An undoable step that renames the project. It writes the title through ProjectManager when the
 * project has an id, and always through the persistence helper.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.User;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;

/**
 * Renames the stored project and the copy the editor holds.
 */
public class ProjectTitleChangeAction extends EditAction {
	private final Long id;
	private final String title;
	private final ProjectManager projectManager;
	private final HelperProjectPersistence persistence;
	private final User user;

	public ProjectTitleChangeAction(Long id, String title, ProjectManager projectManager, HelperProjectPersistence persistence, User user) {
		// The id as text serves as the uid; it is null for a project that was never saved.
		super(id == null ? null : String.valueOf(id));
		this.id = id;
		this.title = title;
		this.projectManager = projectManager;
		this.persistence = persistence;
		this.user = user;
	}

	@Override
	public void execute(EditActionProvider provider) {
		// A project that was never saved has no row yet; its title goes with the next save.
		if (id != null) {
			projectManager.setProjectTitle(user, id, title);
		}
		// Runs with a null id as well, so the editor's copy always takes the new title.
		persistence.setTitle(id, title);
	}
}
