/*
 * Binds a SnapshotItem to a list row built on ListItemMainView, with a taller image area set up in
 * the constructor. setItem stores the model and, depending on its status, shows, updates or hides
 * a lazily created preloader overlay over the image. Menu choices are handed mostly to
 * SnapshotListViewModel or posted as dialog events on the bus. A click on the row or the overlay
 * opens the snapshot pager, adding the folder id when setFolder supplied one. Thumbnails come only
 * from the view model, with no fallback.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.snapshots.SnapshotListViewModel;
import com.obrera.library.activity.fragment.snapshots.SnapshotPager;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.preloader.PreloaderBoxView;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;

public class ListItemSnapshotView extends ListItemMainView<SnapshotItem> {

	private final Bus bus;
	private final SnapshotListViewModel snapshotListViewModel;

	private SnapshotItem model = null;
	/**
	 * Optional; set through setFolder and read only by onClickWhole.
	 */
	private Folder modelFolder = null;
	/**
	 * Created on the first in-progress bind and reused by later binds of this row.
	 */
	private PreloaderContainer preloader = null;

	public ListItemSnapshotView(
					Context context,
					BitmapTargetManager targetManager,
					Formatter formatter,
					Bus bus, boolean deleteFromFolder,
					SnapshotListViewModel snapshotListViewModel
	) {
		super(context, targetManager, formatter, deleteFromFolder);

		this.bus = bus;

		View viewImage = findViewById(R.id.image);
		// These casts require the image, its parent and the menu button to sit inside
		// FrameLayouts.
		FrameLayout.LayoutParams viewImageParams = (FrameLayout.LayoutParams) viewImage.getLayoutParams();
		viewImageParams.height = (int) getResources().getDimension(R.dimen.snapshot_view_image_height);
		viewImage.setLayoutParams(viewImageParams);

		View viewImageParent = (View) viewImage.getParent();
		FrameLayout.LayoutParams viewImageParentParams = (FrameLayout.LayoutParams) viewImageParent.getLayoutParams();
		viewImageParentParams.height = (int) getResources().getDimension(R.dimen.snapshot_view_height);
		viewImageParent.setLayoutParams(viewImageParentParams);

		View viewMenu = findViewById(R.id.button_menu);
		FrameLayout.LayoutParams viewMenuParams = (FrameLayout.LayoutParams) viewMenu.getLayoutParams();
		// The top margin equals the image height, so the menu button sits just below the image.
		viewMenuParams.topMargin = (int) getResources().getDimension(R.dimen.snapshot_view_image_height);
		viewMenu.setLayoutParams(viewMenuParams);

		this.snapshotListViewModel = snapshotListViewModel;
	}

	@Override
	protected PopupMenuTinted createMenu(boolean deleteFromFolder, PopupMenu.OnMenuItemClickListener listener, boolean hasFolders) {
		PopupMenuTinted menu = new PopupMenuTinted(getContext(), findViewById(R.id.icon_menu), R.menu.snapshot, R.color.popupmenu_icon, listener);
		menu.setIcon(getContext(), R.id.action_share, R.drawable.icon_share);
		menu.setIcon(getContext(), R.id.action_move, R.drawable.icon_moveto).setVisible(hasFolders);
		menu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash);
		menu.setIcon(getContext(), R.id.action_remove_from_folder, R.drawable.icon_trash).setVisible(deleteFromFolder);
		return menu;
	}

	/**
	 * Returns this so the call can be chained before setItem.
	 */
	public ListItemSnapshotView setFolder(Folder modelFolder) {
		this.modelFolder = modelFolder;
		return this;
	}

	public void setItem(@NonNull SnapshotItem model, boolean hasFolders) {
		this.model = model;

		int status = model.getStatus();

		// modelChanged is always true here; SnapshotLocal items show cloud_off and any other item
		// shows cloud.
		super.setItem(model.getTitle(), model.getDateCreated(), true, hasFolders, model instanceof SnapshotLocal ? R.drawable.icon_cloud_off : R.drawable.icon_cloud);

		// Statuses 2, 3 and 5 show the overlay, and only 5 marks it failed. For example, status 3
		// gives setInProgress(true, false) and the rendering text, status 5 gives (true, true) and
		// the error message, and any other status hides an existing overlay.
		setInProgress(
						status == 3 || status == 2 || status == 5,
						status == 5
		);
	}

	private void setInProgress(boolean inProgress, boolean failed) {
		if (!inProgress) {
			// With no overlay created yet, there is nothing to hide.
			if (preloader != null) {
				preloader.get().hide();
			}
		} else {
			if (preloader == null) {
				View preloaderView = new PreloaderBoxView(getContext());

				preloader = new PreloaderContainer();
				preloader.get(preloaderView).setScrimColor(PreloaderViewAdapter.COLOR_TRANSPARENT);

				// The overlay is added to the image's parent at the image height, so it covers
				// only the image area.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								(int)getResources().getDimension(R.dimen.snapshot_view_image_height));

				((ViewGroup) findViewById(R.id.image).getParent()).addView(preloaderView, params);

				// Clicks on the overlay open the snapshot just as a click on the row does.
				preloaderView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickWhole();
					}
				});
			}

			if (failed) {
				preloader.get().showMessage(ErrorMessageException.get(getContext(), getResources().getString(R.string.error_snapshot_failed)));
			} else {
				preloader.get().show(getResources().getString(R.string.rendering), false);
			}
		}
	}

	@Override
	protected boolean isMenuUsable() {
		return model != null;
	}

	@Override
	protected boolean onMenuItemClicked(int id) {
		boolean result = true;

		final Bundle arguments = new Bundle();

		if (id == R.id.action_share) {
			snapshotListViewModel.share(getContext(), model);
			// Share returns false like an unrecognised id; the other branches return true.
			result = false;
		} else if (id == R.id.action_remove_from_folder) {
			// Removing the item from its folder is left entirely to the view model's move.
			snapshotListViewModel.move(model);
		} else if (id == R.id.action_move) {
			arguments.putLong("id", model.getId());
			// Besides the id, the dialog gets the concrete class name of the item and folder_type
			// 2.
			arguments.putString("class", model.getClass().getName());
			arguments.putInt("folder_type", 2);
			bus.post(new DialogEvent<>(FolderSelection.class, arguments));
		} else if (id == R.id.action_remove) {
			final SnapshotItem modelToDelete = model;
			ConfirmDeleteMessage.show(bus, getContext().getString(R.string.snapshot_lc), new Dialog.OnDialogResultListener<Boolean>() {
				@Override
				public void onDialogResult(Boolean result) {
					if (result != null && result) {
						// The delete runs when the dialog answers, using the model that was bound
						// when the menu item was chosen.
						snapshotListViewModel.delete(getContext(), modelToDelete);
					}
				}
			});
		} else {
			result = false;
		}

		return result;
	}

	@Override
	protected void onClickWhole() {
		if (model != null) {
			final Bundle arguments = new Bundle();
			arguments.putLong("id", model.getId());
			// The pager gets the id and concrete class name, plus the folder id only when a folder
			// was set.
			arguments.putString("className", model.getClass().getName());

			if (modelFolder != null) {
				arguments.putLong("folder", modelFolder.getId());
			}

			// The snapshot list, with the parent grid's scroll position, is recorded as the
			// previous content; the cast needs the parent to be a GridRecyclerView.
			new ContentRequestBuilder(SnapshotPager.class, arguments)
					.setPrevious(
							new ContentRequestBuilder(
									SnapshotList.class,
									((GridRecyclerView) getParent()).getContentBundleWithScrollPosition()
							)
					)
					.request();
		}
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int size) {
		// hasImageFallback is not overridden, so a failed load here is not retried.
		return snapshotListViewModel.getSnapshotImage(getContext(), model, size, target);
	}
}
