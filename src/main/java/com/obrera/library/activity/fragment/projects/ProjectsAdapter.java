/*
 * Supplies the views for the project grid: project tiles, folder tiles and a create-new tile,
 * which is switched on in the constructor. View types come from the base
 * FragmentControllerListAdapter, and this class creates and binds the view for each type. It
 * shares the collaborators handed in by the fragment.
 */
package com.obrera.library.activity.fragment.projects;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.squareup.otto.Bus;

class ProjectsAdapter extends FragmentControllerListAdapter<Project, Folder> {

    private final Bus bus;
    private final ProjectManager projectManager;
    private final Formatter formatter;
    private final UserManager userManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final UiState uiState;
    /**
     * May be null when no folder is active; createViewItem checks this.
     */
    private final Folder folder;



    ProjectsAdapter(GridLayoutManager gridLayoutManager, Bus bus, ProjectManager projectManager, Formatter formatter, BitmapTargetManager bitmapTargetManager, Folder folder, UserManager userManager, UiState uiState) {
        super(gridLayoutManager);

        // Turns on the create-new tile that createViewUi builds.
        setEnabledViewNew(true);

        this.folder = folder;
        this.bus = bus;
        this.formatter = formatter;
        this.projectManager = projectManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.userManager = userManager;
        this.uiState = uiState;
    }

    @Override
    protected ListItemProjectView createViewItem(ViewGroup parent) {
        // folder != null tells each project tile whether the list is showing the contents of a
        // folder.
        return new ListItemProjectView(parent.getContext(), bitmapTargetManager, projectManager, formatter, bus, folder != null, userManager);
    }

    @Override
    protected void bindViewItem(View v, Project item) {
        // The project is stored as the view's tag. The second argument is true when the list also
        // contains folders.
        v.setTag(item);
        ((ListItemProjectView) v).setItem(item, !getListFolders().isEmpty());
    }

    @Override
    protected View createViewFolder(ViewGroup parent) {
        return new ListItemFolderView(parent.getContext());
    }

    @Override
    protected void bindFolder(View v, Folder item) {
        ((ListItemFolderView) v).setFolder(item);
    }

    @Override
    protected View createViewUi(ViewGroup parent, int type) {
        // The create-new view type becomes the create-new tile; every other type is handled by
        // the base adapter.
        return type == VIEW_TYPE_UI_ITEM_NEW ? new ListItemNewView(parent.getContext(), bitmapTargetManager, bus, uiState) : super.createViewUi(parent, type);
    }
}
