/*
 * Shows the logged-in user's projects in the active folder and lets the user create projects,
 * import them or add folders from a floating action button menu. Loading, creating and importing
 * each have their own flag, and every change to a flag is followed by reset(). getIsLoading and
 * getPreloaderTitle read these flags to decide whether a preloader shows and what it says. Otto
 * bus events drive the flow: the button event opens the menu, a create request builds or stores a
 * new project, and a project change event reloads the list. cannotSave decides whether creation
 * and import open an in-memory project or a stored one.
 */
package com.obrera.library.activity.fragment.projects;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.GridLayoutManager;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerList;
import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.helper.HelperHandleActionView;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.HelperProjectImport;
import com.obrera.library.activity.helper.event.FloatingActionButtonMenuEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.fab.helper.HelperFabPopupViewMenu;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Projects extends FragmentControllerList {

    @Inject
    protected ProjectManager projectManager;
    @Inject
    protected Formatter formatter;
    @Inject
    protected UserManager userManager;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected HelperProjectImport helperProjectImport;
    @Inject
    protected HelperHandleActionView helperHandleActionView;

    /**
     * Starts true so the preloader shows until the first load in projectChanged finishes.
     */
    private boolean loadingProjects = true;
    private boolean creatingNewProject = false;
    private boolean importingProject = false;
    /**
     * Set after a project is created, so the next onResume reloads the list.
     */
    private boolean reloadNeeded = false;
    private HelperFabPopupViewMenu popupMenu = null;
    /**
     * True only between onResume and onPause; the popup menu opens only while it is true.
     */
    private boolean resumed = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        helperHandleActionView.consume(this);
    }

    @Override
    protected FragmentControllerListAdapter createAdapter(GridLayoutManager layoutManager) {
        return new ProjectsAdapter(layoutManager, bus, projectManager, formatter,
                getBitmapTargetManager(), getActiveFolder(), userManager, getUiState(getActivity()));
    }

    @Override
    protected void onLoadedFirstTime() {
        // A null event is accepted because projectChanged ignores its argument and only triggers a
        // reload.
        projectChanged(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(reloadNeeded) {
            projectChanged(null);
        }

        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Subscribe
    public void floatingActionButtonMenu(FloatingActionButtonMenuEvent event) {

        if(popupMenu == null) {
            popupMenu = new HelperFabPopupViewMenu(getActivity(), R.menu.create_projects, new HelperFabPopupViewMenu.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClickAfterClosed(@IdRes int id) {
                    if (id == R.id.action_import_project) {
                        // The flag passed to the import helper is true only when the user is
                        // allowed to save.
                        importProject(helperProjectImport.importProject(getActivity(), !cannotSave()));
                    } else if (id == R.id.action_new_project) {
                        bus.post(new ProjectManager.ProjectRequestCreateEvent());
                    }
                }

                @Override
                public void onMenuItemClick(@IdRes int id) {
                    if (id == R.id.action_new_folder) {
                        FolderEdit.show(bus, Folder.TYPE_PROJECTS);
                    }
                }
            });
        }

        if(resumed) {
            popupMenu.open();
        };
    }

    @Subscribe
    public void createNewProject(ProjectManager.ProjectRequestCreateEvent event) {

        Activity activity = getActivity();

        // With no attached activity there is nothing to open, so the create flag is cleared and
        // the list state is refreshed.
        if(activity == null) {

            creatingNewProject = false;

            reset();

        } else if (cannotSave()) {

            // When saving is locked, the project is only built in memory with a default title and
            // then opened, without calling projectManager.createNew.
            Project model = new Project();

            model.title = activity.getString(R.string.new_project);

            new ContentRequestBuilder(model, false, null, true).request();

        } else {

            creatingNewProject = true;

            reset();

            // Results are observed on the main thread because the callbacks change flags and open
            // content from the UI.
            projectManager.createNew(userManager.getLoggedIn(), true).observeOn(AndroidSchedulers.mainThread()).subscribe(model -> {
                reloadNeeded = true;
                creatingNewProject = false;
                new ContentRequestBuilder(model, false, null, true).request();
            }, throwable -> {
                creatingNewProject = false;
                reset();
            });
        }
    }

    public boolean cannotSave() {
        // True only when purchases do not unlock items and the logged-in user is not paid from any
        // source. For example, a paid user or an unlocking configuration makes it false.
        return !configuration.purchaseUnlocksItems() && !userManager.getIsPaidFromAnySource(userManager.getLoggedIn());
    }

    public void importProject(Observable<Project> observable) {

        importingProject = true;

        reset();

        observable.subscribe(new Subscriber<Project>() {
            @Override
            public void onCompleted() {

                importingProject = false;

                reset();
            }

            @Override
            public void onError(Throwable throwable) {

                HelperMessage.showManagerError(getActivity(), throwable);

                // Delegates to onCompleted, so an error clears the importing flag the same way a
                // normal finish does.
                onCompleted();
            }

            @Override
            public void onNext(Project project) {
                // When saving is locked, each imported project is opened directly. Otherwise it
                // was stored, and only a message naming its title is shown.
                if(cannotSave()) {

                    new ContentRequestBuilder(project, false, null, true).request();

                } else {

                    HelperMessage.show(getActivity(), R.string.success_project_import, project.title);
                }
            }
        });
    }

    @Override
    public Observable<Void> onStopping() {
        return popupMenu == null ? super.onStopping() : popupMenu.dispose();
    }


    @Subscribe
    public void projectChanged(ProjectManager.ProjectChangeEvent event) {

        loadingProjects = true;

        reset();

        // Loads the projects of the logged-in user in the active folder. onCompleted does nothing
        // because onNext already clears the flag.
        projectManager.get(userManager.getLoggedIn(), getActiveFolder()).subscribe(new Subscriber<List<Project>>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable throwable) {
                // A load failure is shown to the user and the loading flag is cleared.
                HelperMessage.showManagerError(getActivity(), throwable);

                loadingProjects = false;

                reset();
            }

            @Override
            public void onNext(List<Project> projects) {

                ProjectsAdapter adapter = (ProjectsAdapter) getAdapter();

                // The adapter can be null; the items are then skipped, but the loading flag is
                // still cleared.
                if(adapter != null) {
                    adapter.setItems(projects);
                }

                loadingProjects = false;

                reset();
            }
        });
    }

    @Override
    protected boolean getIsLoading() {
        // Loading is reported when the base class or any of the three task flags says so.
        return super.getIsLoading() || loadingProjects || creatingNewProject || importingProject;
    }

    @Override
    protected int getFoldersType() {
        return Folder.TYPE_PROJECTS;
    }

    @Override
    protected String getMessageEmptyList() {
        return getString(R.string.list_projects_empty);
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, getDrawerState(), true);
    }

    @Override
    protected String getPreloaderTitle() {
        // Base loading comes first and keeps the base title. Otherwise importing beats creating,
        // which beats plain loading, so importing and creating at the same time shows the
        // importing text.
        return super.getIsLoading() ? super.getPreloaderTitle() :
                getString(importingProject ? R.string.importing_project : creatingNewProject ? R.string.creating_project : R.string.loading_projects);
    }

}
