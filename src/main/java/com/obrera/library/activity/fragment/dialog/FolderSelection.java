/*
 * Lets the user pick a target folder and moves an item into it. The content view loads the
 * logged-in user's folders of the argument's type into a list. The save button passes the selected
 * folder, plus the item id and class from the arguments, to move(). move() hands the request to
 * the snapshot or project manager by folder type. In both cases the dialog is dismissed when the
 * move completes or fails, and only a project move posts a change event.
 */
package com.obrera.library.activity.fragment.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrera.library.R;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.folderselection.FolderSelectionAdapter;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;

/**
 * Popup dialog to select folder to which item will be moved to
 */
public class FolderSelection extends Dialog<Void> {

    /**
     * Without BUNDLE_ID and BUNDLE_FOLDER_TYPE the dialog closes at once; BUNDLE_CLASS is only
     * passed on for snapshot moves.
     */
    public static final String BUNDLE_ID = "id";
    public static final String BUNDLE_CLASS = "class";
    public static final String BUNDLE_FOLDER_TYPE = "folder_type";

    @Inject
    protected Bus bus;
    @Inject
    protected Formatter formatter;
    @Inject
    protected FolderManager folderManager;
    @Inject
    protected Lazy<UserManager> userManager;
    /**
     * Lazy managers are only built on their first get(), so the project and snapshot managers are
     * created only when a move starts.
     */
    @Inject
    protected Lazy<ProjectManager> projectManager;
    @Inject
    protected Lazy<SnapshotManager> snapshotManager;

    /**
     * Created before the folder query is subscribed, because onNext writes the adapter into it.
     */
    private ListView viewList = null;

    @Override
    protected View createContentView(ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null || !bundle.containsKey(BUNDLE_ID) || !bundle.containsKey(BUNDLE_FOLDER_TYPE)) {
            dismiss();
            return null;
        }

        int folderType = bundle.getInt(BUNDLE_FOLDER_TYPE);

        viewList = new ListView(container.getContext());
        folderManager
            .getForType(userManager.get().getLoggedIn(), folderType)
            .subscribe(new Subscriber<List<Folder>>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                    dismiss();
                }

                @Override
                public void onNext(List<Folder> list) {
                    // Until this adapter is set, save clicks return early, so nothing can be moved
                    // before the folder list arrives.
                    viewList.setAdapter(new FolderSelectionAdapter(list, formatter));
                }
            });

        setTitle(Html.fromHtml(getString(R.string.popup_item_move_to_folder_title)), R.drawable.icon_folder_plus, 0xFF616161);

        container.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click before the folders have loaded, or after loading failed.
                if (viewList.getAdapter() == null) {
                    return;
                }
                setProgress(getString(R.string.moving_to_folder));

                // The arguments are read again at click time, while folderType is the local
                // captured when the view was built.
                move(userManager.get().getLoggedIn(), getArguments().getLong(BUNDLE_ID), getArguments().getString(BUNDLE_CLASS), ((FolderSelectionAdapter)viewList.getAdapter()).getSelected(), folderType);
            }
        });

        return viewList;
    }

    private void move(User user, long id, String className, final Folder folder, int folderType) {
        // folder type 2 holds snapshots, everything else is moved as a project
        if (folderType == Folder.TYPE_SNAPSHOTS) {
            snapshotManager.get().move(user, id, className, folder).subscribe(new Subscriber<SnapshotItem>() {
                @Override
                public void onCompleted() {
                    dismiss();
                }
                @Override
                public void onError(Throwable e) {
                    // A failed move ends like a successful one: the dialog closes, with no message
                    // shown.
                    onCompleted();
                }
                @Override
                public void onNext(SnapshotItem snapshotItem) {
                }
            });
        } else {
            projectManager.get().move(user, id, folder).subscribe(new Subscriber<Project>() {
                @Override
                public void onCompleted() {
                    dismiss();
                }
                @Override
                public void onError(Throwable e) {
                    onCompleted();
                }
                @Override
                public void onNext(Project project) {
                    // Posted for each project the move emits, so listeners can refresh; nothing is
                    // posted on error.
                    bus.post(new ProjectManager.ProjectChangeEvent());
                }
            });
        }
    }

}
