/*
 * Base fragment controller for grid lists that show folders and items, with a preloader and an
 * empty-list message. The view is built in onCreateView and the first load waits until no
 * synchronization is running. Folder-change and synchronization events come through a bus
 * subscriber that lives as long as the view. Each state change ends in reset(), which picks
 * between the preloader and the empty message from the loadingFolders and synchronizing flags.
 */
package com.obrera.library.activity.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.api.synchronization.SynchronizationEvent;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.menu.MenuBuilder;
import com.obrera.library.services.menu.MenuItemListenerEvent;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;

public abstract class FragmentControllerList extends FragmentController implements HasUiState {
	/**
	 * Fixed folder taken from the "folder" argument; when it is null, the folder list is loaded
	 * instead.
	 */
	private Folder folder = null;

	private boolean loadingFolders = true;
	private boolean synchronizing = true;
	/**
	 * Makes sure the first load runs only once, even after several synchronization events.
	 */
	private boolean loadedFirstTime = false;

	private FragmentControllerListAdapter adapter = null;
	private final PreloaderContainer preloader = new PreloaderContainer();
	private RecyclerView.AdapterDataObserver adapterDataObserver = null;

	@Inject protected FolderManager folderManager;
	@Inject protected Synchronization synchronization;
	@Inject protected Bus bus;
	@Inject protected UserManager userManager;

	protected abstract FragmentControllerListAdapter createAdapter(GridLayoutManager layoutManager);
	protected abstract String getMessageEmptyList();
	protected abstract int getFoldersType();

	protected abstract void onLoadedFirstTime();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
		// Injects on demand when the fields are still empty, so folderManager and bus exist before
		// the lines below use them.
		if (bus == null)
			Application.inject(this);

		Bundle arguments = getArguments();
		// The folder comes before the adapter, which is made for it
		if (arguments != null && arguments.containsKey("folder"))
			folder = folderManager.getById(userManager.getLoggedIn(), arguments.getLong("folder"));

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.fragment_main_list, container, false);
		GridRecyclerView list = (GridRecyclerView) view.findViewById(R.id.list);

		list.setAdapter(adapter = createAdapter(list.getLayoutManager()));

		// The inner subscriber is registered here and unregistered only in onDestroy, so events
		// reach it even while the fragment is paused.
		bus.register(subscriber);
		synchronizing = synchronization.isInProgress();

		if (arguments != null) {
			final FragmentControllerListAdapter adapter = getAdapter();

			if (arguments.containsKey("scroll_position") && adapter != null) {
				// Restores the saved scroll position after the data arrives: each data change
				// retries the scroll, and the observer removes itself once scrollToPosition
				// reports success.
				adapter.registerAdapterDataObserver(this.adapterDataObserver = new RecyclerView.AdapterDataObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
						if (list.scrollToPosition(new GridRecyclerView.ScrollPosition(arguments.getBundle("scroll_position")))
								&& adapterDataObserver == this) {
							adapterDataObserver = null;
							adapter.unregisterAdapterDataObserver(this);
						}
					}
				});
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this instance itself, so any @Subscribe methods on its class receive events
		// only between onResume and onPause.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FragmentControllerListAdapter adapter = getAdapter();
		// Removes the scroll observer only if it never succeeded in restoring the position.
		if (adapterDataObserver != null && adapter != null)
			adapter.unregisterAdapterDataObserver(adapterDataObserver);
		bus.unregister(subscriber);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reset();
		loadFirstTime();
	}

	private void loadFirstTime() {
		// Runs at most once, and not while a synchronization is in progress. For example, if sync
		// is running when the activity is created, this is skipped, and a later
		// SynchronizationEvent with inProgress false triggers the load.
		if (synchronizing || loadedFirstTime)
			return;
		loadedFirstTime = true;
		onFolderChanged(null);
		onLoadedFirstTime();
	}

	/**
	 * With a fixed folder there is nothing to fetch. Otherwise the folders of getFoldersType() are
	 * loaded into the adapter and the preloader stays up until the stream completes.
	 */
	private void onFolderChanged(FolderManager.FolderChangeEvent e){
		if (folder != null) {
			loadingFolders = false;
			reset();
		} else {
			loadingFolders = true;
			reset();
			folderManager.getForType(userManager.getLoggedIn(), getFoldersType()).subscribe(new Subscriber<List<Folder>>() {
				@Override
				public void onCompleted() {
					reset();
				}
				@Override
				public void onError(Throwable e) {

				}
				@Override
				public void onNext(List<Folder> models) {
					// Drops the result when the view is already gone.
					if (getView() == null)
						return;
					if (adapter != null)
						adapter.setFolders(models);
					loadingFolders = false;
				}
			});
		}
	}

	private void onSynchronizing(SynchronizationEvent event){
		this.synchronizing = event.inProgress;
		// loadFirstTime comes before reset so the first load can start as soon as synchronization
		// ends.
		loadFirstTime();
		reset();
	}

	protected boolean getIsLoading() {
		return loadingFolders || synchronizing;
	}

	protected Folder getActiveFolder() {
		return folder;
	}

	protected FragmentControllerListAdapter getAdapter() {
		return adapter;
	}

	protected int getDrawerState() {
		Bundle arguments = getArguments();

		// 2 when the list is opened for a given folder, otherwise 1.
		return (arguments != null && arguments.containsKey("folder")) ? 2 : 1;
	}

	protected void reset() {
		View view = getView();
		if (view == null)
			return;

		if (getIsLoading())
			preloader.get(view).show(getPreloaderTitle(), false);
		else
			preloader.get(view).hide();

		TextView textView = (TextView) view.findViewById(R.id.list_empty);
		textView.setText(getMessageEmptyList());
		// The message shows only when the adapter has no rows at all. The adapter adds its padding
		// row only when other rows exist, so any folder, item or new-item row hides it.
		textView.setVisibility(adapter == null || adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	protected MenuBuilder createMenuBuilder(Menu menu, MenuInflater inflater) {
		return new MenuBuilder(inflater, menu, R.menu.actionbar_support).item(R.id.action_help)
				.setIcon(getActivity(), R.drawable.icon_help, Color.WHITE)
				.build(new MenuItemListenerEvent(bus, new DialogEvent<>(About.class)));
	}

	protected String getPreloaderTitle() {
		// Folder loading takes precedence over synchronization for the preloader title.
		return getString(loadingFolders ? R.string.loading_folders : R.string.synchronizing_data);
	}

	/**
	 * Kept separate from the fragment so its registration can follow the view's lifetime rather
	 * than the resume/pause registration of this.
	 */
	private final Object subscriber = new Object() {
		@Subscribe
		public void folderChanged(FolderManager.FolderChangeEvent event) {
			FragmentControllerList.this.onFolderChanged(event);
		}

		@Subscribe
		public void synchronizing(SynchronizationEvent event) {
			FragmentControllerList.this.onSynchronizing(event);
		}
	};
}
