/*
 * Binds a Project to a list row built on ListItemMainView, picks a sync-status icon for it, and
 * turns popup menu choices into bus events or ProjectManager calls. setItem stores the model that
 * the menu, the whole-row click and image loading all read, and recycle clears it again. The
 * thumbnail is first requested from the remote source; when that load fails, ListItemView retries
 * once with the local image.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.PopupMenuTinted;
import com.squareup.otto.Bus;

import rx.Subscriber;

public class ListItemProjectView extends ListItemMainView<Project> {

	private final Bus bus;
	private final ProjectManager projectManager;
	private final UserManager userManager;
	/**
	 * Set by setItem and cleared by recycle; isMenuUsable and onClickWhole check it for null.
	 */
	private Project model = null;

	public ListItemProjectView(Context context, BitmapTargetManager targetManager, ProjectManager projectManager, Formatter formatter, Bus bus, boolean deleteFromFolder, UserManager userManager) {
		super(context, targetManager, formatter, deleteFromFolder);
		this.bus = bus;
		this.projectManager = projectManager;
		this.userManager = userManager;
	}

	@Override
	protected PopupMenuTinted createMenu(boolean deleteFromFolder, PopupMenu.OnMenuItemClickListener listener, boolean hasFolders) {
		PopupMenuTinted menu = new PopupMenuTinted(getContext(), findViewById(R.id.icon_menu), R.menu.project, R.color.popupmenu_icon, listener);
		// Reads model, so a project must be bound here; Share stays hidden while its uid is null.
		menu.setIcon(getContext(), R.id.action_share, R.drawable.icon_share).setVisible(model.uid != null);
		menu.setIcon(getContext(), R.id.action_rename, R.drawable.icon_rename);
		menu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash);
		menu.setIcon(getContext(), R.id.action_move, R.drawable.icon_moveto).setVisible(hasFolders);
		menu.setIcon(getContext(), R.id.action_duplicate, R.drawable.icon_clone);
		menu.setIcon(getContext(), R.id.action_remove_from_folder, R.drawable.icon_trash).setVisible(deleteFromFolder);
		return menu;
	}

	public void setItem(@NonNull Project model, boolean hasFolders) {
		// Compared by reference, so rebinding the same Project instance passes modelChanged as
		// false to the base class.
		boolean modelChanged = this.model != model;

		this.model = model;

		int icon;

		// Logged out always shows cloud_off; logged in shows cloud_queue for a locally modified
		// project and cloud otherwise.
		if (userManager.getIsLoggedIn()) {
			if (model.modifiedLocally) {
				icon = R.drawable.icon_cloud_queue;
			} else {
				icon = R.drawable.icon_cloud;
			}
		} else {
			icon = R.drawable.icon_cloud_off;
		}

		super.setItem(model.title, model.getDateUpdatedForUser(), modelChanged, hasFolders, icon);
	}

	@Override
	protected boolean isMenuUsable() {
		return model != null;
	}

	@Override
	protected boolean onMenuItemClicked(int id) {
		// Share returns false, as does an unrecognised id; every other handled branch returns
		// true.
		boolean result = true;

		// Only the move and rename branches fill this bundle.
		final Bundle arguments = new Bundle();

		if (id == R.id.action_share) {
			bus.post(new ShareEvent(getContext(), model, projectManager));
			result = false;
		} else if (id == R.id.action_remove) {
			final Project project = model;
			ConfirmDeleteMessage.show(bus, getContext().getString(R.string.project_lc), new Dialog.OnDialogResultListener<Boolean>() {
				@Override
				public void onDialogResult(Boolean result) {
					if (result != null && result) {
						// Runs later, when the dialog answers; the project bound when the menu was
						// used is deleted, even if the row was recycled or rebound since.
						projectManager.delete(project);

						// Posted only after a confirmed delete; a null or false dialog result
						// posts nothing.
						bus.post(new ProjectManager.ProjectChangeEvent());
					}
				}
			});
		} else if (id == R.id.action_remove_from_folder) {
			// The list row holds no project data, so the project is moved by its id, not saved; the
			// change event is posted once the move completes.
			projectManager.move(userManager.getLoggedIn(), model.getId(), null).subscribe(new Subscriber<Project>() {
				@Override
				public void onCompleted() {
					bus.post(new ProjectManager.ProjectChangeEvent());
				}

				@Override
				public void onError(Throwable e) {
					HelperMessage.showManagerError(getContext(), e);
				}

				@Override
				public void onNext(Project project) {
				}
			});
		} else if (id == R.id.action_duplicate) {
			// Unlike the move branch, completion posts no change event; errors are shown through
			// HelperMessage.
			projectManager.duplicate(userManager.getLoggedIn(), getContext(), model.getId()).subscribe(new Subscriber<Project>() {
				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable e) {
					HelperMessage.showManagerError(getContext(), e);
				}

				@Override
				public void onNext(Project project) {
				}
			});
		} else if (id == R.id.action_move) {
			arguments.putLong("id", model.getId());
			// The folder dialog receives the project id and folder_type 1; the rename dialog below
			// receives only the id.
			arguments.putInt("folder_type", 1);
			bus.post(new DialogEvent<>(FolderSelection.class, arguments));
		} else if (id == R.id.action_rename) {
			arguments.putLong("id", model.getId());
			bus.post(new DialogEvent<>(ProjectRename.class, arguments));
		} else {
			result = false;
		}

		return result;
	}

	@Override
	protected void onClickWhole() {
		if (model != null) {
			// Opens the bound project and records the Projects list, with the parent grid's scroll
			// position, as the previous content; the cast needs the parent to be a
			// GridRecyclerView.
			new ContentRequestBuilder(model, false, null, true)
					.setPrevious(
							new ContentRequestBuilder(
									Projects.class,
									((GridRecyclerView) getParent()).getContentBundleWithScrollPosition()
							)
					)
					.request();
		}
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int size) {
		BitmapLoader.LoadInfo loadInfo = projectManager.getProjectImageRemote(model, size, target);

		// When no remote load starts, the target gets a null result at once instead of waiting,
		// and ListItemView stores no LoadInfo for this call.
		if (loadInfo == null) {
			target.setResult(null, null);
		}

		return loadInfo;
	}

	@Override
	protected boolean hasImageFallback() {
		// Enables the retry in ListItemView: a failed remote load starts loadImageFallbackStart
		// with a fresh target.
		return true;
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageFallbackStart(BitmapTarget target, int size) {
		return projectManager.getProjectImageLocal(getContext(), userManager.getLoggedIn(), model, size, target);
	}

	@Override
	public void recycle() {
		// Cleared first, so the menu and row click do nothing until the next setItem.
		model = null;

		super.recycle();
	}
}
