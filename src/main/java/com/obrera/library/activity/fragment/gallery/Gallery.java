/*
 * Abstract grid fragment that shows GalleryRecords of the record type its subclass picks, loading
 * them one page at a time from GalleryRecordManager. The current filter is held by the
 * GalleryAdapter and also serves as a paging cursor: after each non-empty page, its last field is
 * set to the id of that page's final record. A null last makes the next page replace the items
 * instead of appending to them. Reaching the bottom of the list, the creation of the activity and
 * the network coming back all call loadMore. The sort and category menu listeners call setListSort
 * and setListCategory, which swap the filter, clear the list, force a reload and rebuild the
 * toolbar title.
 */
package com.obrera.library.activity.fragment.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Tag;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.menu.MenuBuilder;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;

public abstract class Gallery extends FragmentController implements HasUiState {

	/**
	 * Category value meaning no tag filter; setListCategory maps it, like null, to a null tag.
	 */
	static final String CATEGORY_ALL = "-1";
	protected @Inject GalleryRecordManager manager;
	protected @Inject ImageManager imageManager;
	protected @Inject Bus bus;
	protected @Inject MenuManager menuManager;
	protected @Inject BuiltInDataManager builtInDataManager;
	protected @Inject UserManager userManager;
	protected @Inject ApplicationConfiguration applicationConfiguration;
	protected @Inject MenuItemListenerGallerySort menuItemListenerGallerySort;
	protected @Inject MenuItemListenerGalleryCategory menuItemListenerGalleryCategory;

	private GalleryAdapter adapter = null;

	/**
	 * Keeps at most one page request in flight. It is cleared when that request completes or
	 * fails, or when a forced load cancels it.
	 */
	private boolean loadInProgress = false;
	/**
	 * Set to false by an empty page, which stops further paging until a forced load sets it back
	 * to true.
	 */
	private boolean canLoadMore = true;
	private BroadcastReceiver receiver = null;
	/**
	 * Subscription of the page request in flight, kept so that a forced reload can unsubscribe
	 * from it.
	 */
	private Subscription loading = null;
	private PreloaderContainer preloader = new PreloaderContainer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {

		// Injects only while the fields are still empty, so a fragment whose fields were already
		// filled is not injected a second time.
		if (bus == null) {
			Application.inject(this);
		}

		final Gallery self = this;
		final View view = inflater.inflate(R.layout.fragment_main_list, container, false);

		preloader.get(view);

		final GridRecyclerView list = (GridRecyclerView)view.findViewById(R.id.list);
		// The adapter starts with the subclass's record type and the configured default tag. A
		// "filter" bundle argument, handled below, replaces that filter as a whole.
		list.setAdapter(adapter = new GalleryAdapter(
				list.getLayoutManager(),
				imageManager,
				getBitmapTargetManager(),
				bus,
				new GalleryRecordManager.ListFilter(getRecordType(), applicationConfiguration.getGalleryDefaultTag())
		));
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// canScrollVertically(1) is false once the list sits at its bottom edge. Repeated
				// scroll events there are ignored while a page is loading.
				if (!recyclerView.canScrollVertically(1)) {
					self.loadMore(false);
				}
			}
		});
		setHasOptionsMenu(true);
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("filter")) {
			adapter.setListFilter(new GalleryRecordManager.ListFilter(arguments.getBundle("filter")));
		}
		resetToolbar();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first page is requested only once the activity exists, because loadMore needs
		// getActivity for the online check and for its messages.
		loadMore(false);
	}

	/**
	 * force re-enables paging after an empty page ended it and drops a load already running, so
	 * that load's page neither replaces the cleared items nor sets the new filter's cursor.
	 */
	private void loadMore(boolean force) {

		if (force == true) canLoadMore = true;
		if (force == true && loadInProgress) {
			loading.unsubscribe();
			loadInProgress = false;
		}
		// Without force, a running load or an exhausted list makes this call do nothing.
		if (loadInProgress || !canLoadMore) return;


		// When offline, the method shows an error, hides the preloader, updates the empty-list
		// text, and registers a receiver that retries once the network returns.
		if (!SystemInformation.isOnline(getActivity())) {
			HelperMessage.showNetworkError(getActivity());
			preloader.get().hide();
			reset();
			loadMoreOnNetworkAvailable();
		} else {
			loadInProgress = true;
			preloader.get().setScrimColor(PreloaderViewAdapter.COLOR_TRANSPARENT);
			preloader.get().show(getString(R.string.loading_gallery), false);

			final Subscriber<GalleryRecord[]> subscriber = new Subscriber<GalleryRecord[]>() {

				@Override
				public void onCompleted() {
					loadInProgress = false;
					preloader.get().hide();
					reset();
				}

				@Override
				public void onError(Throwable e) {
					HelperMessage.showManagerError(getActivity(), e);
					// Reuses onCompleted to clear the in-progress flag and hide the preloader. The
					// retry receiver is only registered if the device is offline now, so a failure
					// while online is not retried automatically.
					onCompleted();
					loadMoreOnNetworkAvailable();
				}

				@Override
				public void onNext(GalleryRecord[] list) {
					// An empty page ends paging but leaves the items already shown in place.
					if (list.length <= 0) {
						canLoadMore = false;
					} else {
						canLoadMore = true;
						if (adapter.getListFilter().last == null) {
							adapter.setItems(list);
						} else {
							adapter.appendItems(list);
						}
						// Advances the cursor by keeping the same filter with last set to the
						// final record's id. For example, if the page ends with a record whose id
						// is 42, the next request continues after record 42.
						adapter.setListFilter(new GalleryRecordManager.ListFilter(list[list.length - 1].id, adapter.getListFilter()));
					}
				}
			};
			loading = manager.getList(adapter.getListFilter()).subscribe(subscriber);
		}
	}

	GalleryRecordManager.ListFilter getListFilter(){
		return adapter.getListFilter();
	}

	/**
	 * Registers a network-change receiver only while offline; if the network is already back, it
	 * unregisters any receiver left over instead. The receiver unregisters itself on the first
	 * broadcast that finds the device online and then retries, so one outage leads to one retry.
	 */
	private void loadMoreOnNetworkAvailable() {
		final Context context = getActivity();
		if (context != null && !SystemInformation.isOnline(context)) {
			// One listener at a time: repeated calls while offline keep the one already registered.
			if (receiver == null) receiver = SystemInformation.registerReceiverNetworkChange(context, new BroadcastReceiver() {

				@Override
				public void onReceive(Context c, Intent intent) {
					if (SystemInformation.isOnline(c)) {
						if (receiver != null) {
							c.unregisterReceiver(receiver);
							Gallery.this.receiver = null;
						}
						loadMore(false);
					}
				}
			});
		} else if (context != null && receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void reset() {
		View view = getView();
		if (view != null) {
			TextView text = (TextView)view.findViewById(R.id.list_empty);
			if (text != null) {
				text.setText(R.string.list_gallery_empty);
				// The empty-list text is visible only when the adapter holds zero items.
				text.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	public UiState getUiState(Context context) {
		return new UiState(context, 1, R.color.ui_gallery_toolbar_background, false);
	}

	@Override
	public void onDestroy() {
		// Unregisters a pending network receiver so that it cannot call loadMore on a destroyed
		// fragment.
		super.onDestroy();

		Context context = getActivity();
		if (context != null && receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	protected abstract String getRecordType();

	@Override
	protected MenuBuilder createMenuBuilder(Menu menu, MenuInflater inflater) {
		GalleryRecordManager.ListFilter filter = adapter.getListFilter();
		int position = manager.getSortByPosition(filter.sortBy);
		Activity activity = getActivity();
		return new MenuBuilder(inflater, menu, R.menu.actionbar_gallery)
				.item(R.id.action_sort).setVisible(filter.tag == null || filter.tag != 777).setTitle(activity, R.string.show_only_x, manager.getSortByTitles(activity)[position]).build(menuItemListenerGallerySort.setGallery(this))
				.item(R.id.action_categories).build(menuItemListenerGalleryCategory.setGallery(this));
	}

	/**
	 * tag is null, CATEGORY_ALL, the string "777", or a decimal index into the built-in tags. For
	 * example, "2" picks tags[2].id, while an index at or past the end leaves the tag null, the
	 * same as all. Nothing happens while the fragment is detached.
	 */
	void setListCategory(String tag) {
		if (getActivity() != null) {
			Long filterTag = null;
			if (tag != null && !Gallery.CATEGORY_ALL.equals(tag)) {
				if (String.valueOf(777L).equals(tag)) {
					filterTag = 777L;
				} else {
					Tag[] tags = builtInDataManager.getTags();
					int position = Integer.valueOf(tag);
					if (position < tags.length) {
						filterTag = tags[position].id;
					}
				}
			}
			GalleryRecordManager.ListFilter filter = adapter.getListFilter();
			// Copies the current last, so that the equality check in setListFilter compares only
			// the record type, sort and tag.
			setListFilter(new GalleryRecordManager.ListFilter(getRecordType(), filter.sortBy, filter.last, filterTag));
		}
	}

	void setListSort(String sortId){
		if (getActivity() != null && sortId != null && !sortId.isEmpty()) {
			GalleryRecordManager.ListFilter filter = adapter.getListFilter();
			// sortId is a decimal id, which the manager turns into the sortBy value the filter
			// stores.
			setListFilter(new GalleryRecordManager.ListFilter(getRecordType(), manager.getSortById(Integer.valueOf(sortId)), filter.last, filter.tag));

		}
	}

	/**
	 * Only a filter that differs from the current one triggers any work. The cursor is reset to
	 * null and the items are emptied, so the forced load replaces the list with the first page of
	 * the new filter and drops any page still loading.
	 */
	private void setListFilter(GalleryRecordManager.ListFilter filter) {
		if (!filter.equals(adapter.getListFilter())) {
			adapter.setListFilter(new GalleryRecordManager.ListFilter(null, filter));
			adapter.setItems(new GalleryRecord[]{});
			loadMore(true);
			resetToolbar();
		}
	}

	/**
	 * Joins the title parts with ", ": the active fragment title, then the tag title or favorites,
	 * then the sort name unless the tag is favorites. With no tag, for example, this gives
	 * "Fragment title, Sort name".
	 */
	private void resetToolbar() {
		GalleryRecordManager.ListFilter listFilter = adapter.getListFilter();
        java.util.List<String> parts = new ArrayList<>();
        parts.add(menuManager.getFragmentActiveTitle(getActivity()));
        if (listFilter.tag != null) {
            if (listFilter.tag == 777L) {
                parts.add(getString(R.string.favorites));
            } else {
                parts.add(builtInDataManager.getTag(listFilter.tag).title);
            }
        }
        if (listFilter.tag == null || listFilter.tag != 777) {
            parts.add(manager.getSortByTitles(getActivity())[manager.getSortByPosition(listFilter.sortBy)]);
        }
        bus.post(new TitleChangeEvent(TextUtils.join(", ", parts)));
        // Rebuilds the menu so that createMenuBuilder picks up the new sort title and the new
        // visibility of the sort item.
        getActivity().invalidateOptionsMenu();
    }
}
