/*
 * Grid row for one folder. It shows the folder's title and a popup menu to rename or delete it,
 * and tapping the row requests a content screen for that folder. Its dependencies are injected by
 * Application.inject in the constructor. Until setFolder is called, menu items and row taps do
 * nothing, because both check model for null.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class ListItemFolderView extends FrameLayout {
	private final TextView viewTitle;

	@Inject protected FolderManager folderManager;
	@Inject protected Bus bus;
	@Inject protected MenuManager menuManager;

	private Folder model;

	/**
	 * Returns true only for the rename and remove items; every other item, and any item while no
	 * folder is set, reports unhandled.
	 */
	private final PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (model == null) {
				return false;
			}

			int itemId = item.getItemId();
			if (itemId == R.id.action_remove) {
				// Captured in a final local, so the dialog deletes the folder shown when the menu
				// was used, even if setFolder rebinds this row before the user answers.
				final Folder folder = model;
				ConfirmDeleteMessage.show(bus, getContext().getString(R.string.folder_lc), new Dialog.OnDialogResultListener<Boolean>() {
					@Override
					public void onDialogResult(Boolean result) {
						// A null result, such as a dismissed dialog, counts as a refusal.
						if (result != null && result) {
							delete(folder);
						}
					}
				});
				return true;
			} else if (itemId == R.id.action_rename) {
				Bundle args = new Bundle();
				// Only the folder id is passed, under key "id"; the bus delivers the request to
				// open the FolderEdit dialog.
				args.putLong("id", model.getId());
				bus.post(new DialogEvent<>(FolderEdit.class, args));
				return true;
			}
			return false;
		}
	};

	public ListItemFolderView(Context context) {
		super(context);
		// The injected fields are used only from click handlers, which cannot fire before the
		// constructor ends.
		Application.inject(this);
		inflate(context, R.layout.view_list_item_folder, this);

		viewTitle = (TextView) findViewById(R.id.title);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageDrawable(Drawable.vector(context, R.drawable.icon_folder, 0xff767676));

		ImageButton buttonMenu = (ImageButton) findViewById(R.id.button_menu);
		buttonMenu.setImageDrawable(Drawable.vector(context, R.drawable.icon_menu, 0xff767676));
		buttonMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh popup menu is built on every tap.
				PopupMenuTinted menu = new PopupMenuTinted(getContext(), view, R.menu.folder, R.color.popupmenu_icon, ListItemFolderView.this.menuListener);
				menu.setIcon(getContext(), R.id.action_rename, R.drawable.icon_rename);
				menu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash);
				menu.show();
			}
		});

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (model != null) {
					Bundle vars = new Bundle();
					vars.putLong("folder", model.getId());

					// folder type 2 holds snapshots
					Class<?> cls;
					if (model.type == 2) {
						cls = SnapshotList.class;
					} else {
						cls = Projects.class;
					}

					// The title is the folder title inserted into a string resource. The previous
					// request reopens cls with the parent grid's bundle and scroll position, so
					// going back can restore the list. The parent must be a GridRecyclerView, or
					// the cast throws ClassCastException.
					new ContentRequestBuilder(cls, vars)
						.setTitle(getContext().getString(R.string.fragment_projects_folder_title, model.title))
						.setPrevious(new ContentRequestBuilder(cls, ((GridRecyclerView)getParent()).getContentBundleWithScrollPosition()))
					.request();
				}
			}
		});
	}

	public void setFolder(Folder model) {
		this.model = model;
		// model must be non-null.
		viewTitle.setText(model.title);
	}

	private void delete(Folder folder) {
		folderManager.delete(folder);
		// After deleting, a FolderChangeEvent is posted so subscribers on the bus can refresh.
		bus.post(new FolderManager.FolderChangeEvent());
	}
}
