/*
 * Supplies the project-specific parts of the title-editing dialog. The project is fetched without
 * waiting, by id, for the logged-in user. Saving sets its title and persists it through the
 * project manager, posting a ProjectChangeEvent for each project the save emits; save errors are
 * ignored.
 */
package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.R;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscriber;

public class ProjectRename extends TitleEdit<Project, Void> {

    @Inject
    protected UserManager userManager;
    @Inject
    protected ProjectManager projectManager;
    @Inject
    protected Bus bus;

    @Override
    protected Project getModel(long id) {
        return projectManager.getInstant(userManager.getLoggedIn(), id);
    }

    @Override
    protected String getModelTitle(Project model) {
        // Null-safe, so a missing project gives a null title instead of failing.
        return model == null ? null : model.title;
    }

    @Override
    protected String getTitle(Project model) {
        return getString(R.string.rename_project);
    }

    @Override
    protected void save(Project model, String title) {
        // Without a loaded project nothing is saved; this dialog never creates a project.
        if (model != null) {
            model.title = title;
            projectManager.save(userManager.getLoggedIn(), model).subscribe(new Subscriber<Project>() {
                @Override
                public void onCompleted() {
                }
                @Override
                public void onError(Throwable e) {
                }
                @Override
                public void onNext(Project project) {
                    bus.post(new ProjectManager.ProjectChangeEvent());
                }
            });
        }
    }

}
