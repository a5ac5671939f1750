/*
 * Supplies the folder-specific parts of the title-editing dialog. It loads a folder by id for the
 * logged-in user, reads and writes the folder's title, and picks the dialog heading. Saving
 * renames an existing folder. When no model was loaded, saving creates a new folder whose type
 * comes from the arguments bundle that show() fills.
 */
package com.obrera.library.activity.fragment.dialog;

import android.os.Bundle;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.Folder;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class FolderEdit extends TitleEdit<Folder, Void> {

    public static final String BUNDLE_FOLDER_TYPE = "folder_type";

    @Inject
    protected FolderManager folderManager;
    @Inject
    protected UserManager userManager;

    @Override
    protected Folder getModel(long id) {
        return folderManager.getById(userManager.getLoggedIn(), id);
    }

    @Override
    protected String getModelTitle(Folder model) {
        return model.title;
    }

    @Override
    protected String getTitle(Folder model) {
        // A null model means a folder is being created, so the heading offers a new folder instead
        // of a rename.
        return getString(model == null ? R.string.new_folder : R.string.rename_folder);
    }

    @Override
    protected void save(Folder model, String title) {
        if (model != null) {
            model.title = title;
            folderManager.save(userManager.getLoggedIn(), model);
        } else {
            // This default applies when the dialog was opened without a folder-type argument.
            int type = Folder.TYPE_PROJECTS;
            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey(BUNDLE_FOLDER_TYPE)) {
                type = bundle.getInt(BUNDLE_FOLDER_TYPE);
            }
            folderManager.createNew(userManager.getLoggedIn(), title, type);
        }
    }

    public static void show(Bus bus, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_FOLDER_TYPE, type);
        // The dialog is not opened here; a DialogEvent carrying this class and the bundle is
        // posted on the bus for its subscriber to handle.
        bus.post(new DialogEvent<>(FolderEdit.class, bundle));
    }

}
