/*
 * Shows gallery records one per page in a swipeable pager, starting from the record passed in the
 * fragment arguments, and builds the toolbar menu for the page in view. The list loads in two
 * steps: loadInitial fetches the records before the argument record and appends that record last,
 * then loadMore appends later records whenever the user settles on the last page. The
 * changeInProgress and favoriteInProgress flags disable menu items during swipes and favorite
 * requests, and invalidateOptionsMenu rebuilds the menu through createMenuBuilder. A load failure
 * caused by the network registers a connectivity receiver that retries the pending step once the
 * device is online again.
 */
package com.obrera.library.activity.fragment.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.FavoriteManager;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.menu.MenuBuilder;
import com.obrera.library.services.menu.MenuItemListenerEvent;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;

public class GalleryPager extends FragmentController implements HasUiState {

    @Inject
    protected GalleryRecordManager manager;
    @Inject
    protected ImageManager imageManager;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected BuiltInDataManager builtInDataManager;
    @Inject
    protected FavoriteManager favoriteManager;
    @Inject
    protected UserManager userManager;
    @Inject
    protected Bus bus;
    @Inject
    protected SnapshotManager snapshotManager;
    @Inject
    protected MenuItemFavoriteListener menuItemFavoriteListener;
    @Inject
    protected MenuItemListenerGalleryItemSave menuItemListenerGalleryItemSave;

    /**
     * Connectivity receiver registered by onLoadError after a network error. It is null when none
     * is registered, which keeps a second one from being registered.
     */
    private BroadcastReceiver receiverNetwork = null;

    /**
     * Set once the first fetch finishes and the argument record sits in the adapter. It decides
     * whether getCurrentModel reads the adapter and which step a network retry runs.
     */
    private boolean initialLoadComplete = false;
    /**
     * True while the pager is dragging or settling, so the menu is disabled mid-swipe.
     */
    private boolean changeInProgress = false;
    /**
     * Guards loadMore so only one follow-up request runs at a time; cleared on completion or
     * error.
     */
    private boolean loadMoreInProgress = false;
    /**
     * Package-private so MenuItemFavoriteListener can set it while a favorite request is pending.
     */
    boolean favoriteInProgress = false;

    private Subscription subscriptionInitial;
    private Subscription subscriptionMore;

    private ViewPager viewPager;
    private TextView viewError;
    protected GalleryPagerAdapter adapter;
    private PreloaderContainer preloader = new PreloaderContainer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The bus field acts as a marker for whether injection has already happened. When it is
        // null, the application graph fills all injected fields before the view is built.
        if (bus == null) {
            Application.inject(this);
        }

        View view = inflater.inflate(R.layout.fragment_gallery_pager, container, false);

        // Hands the inflated view to the preloader container before the loads later call
        // preloader.get() to show or hide it.
        preloader.get(view);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewError = (TextView) view.findViewById(R.id.error_message);

        // Lets the fragment take part in the options menu, which createMenuBuilder fills.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        // Without arguments there is no starting record or filter to read, so the fragment
        // navigates back instead of loading.
        if (arguments == null) {

            menuManager.goToPrevious();

        } else {

            // The adapter is kept in a field because the load subscribers, the page listener and
            // the menu code all read it.
            viewPager.setAdapter(adapter = new GalleryPagerAdapter(imageManager, getBitmapTargetManager(), getListFilter(), bus));

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                    // Any state other than idle (dragging or settling) counts as a change in
                    // progress. The menu is rebuilt only when this flag flips, not on every state
                    // callback.
                    boolean changeInProgress = state != ViewPager.SCROLL_STATE_IDLE;

                    if (GalleryPager.this.changeInProgress != changeInProgress) {
                        GalleryPager.this.changeInProgress = changeInProgress;

                        invalidateOptionsMenu();
                    }

                    // Once the pager comes to rest on the last page, more records are requested.
                    // For example, with 10 pages and item 9 shown, 9 + 1 >= 10 triggers loadMore.
                    if (!GalleryPager.this.changeInProgress) {
                        if (viewPager.getCurrentItem() + 1 >= adapter.getCount()) {

                            loadMore();
                        }
                    }
                }
            });

            preloader.get().setScrimColor(PreloaderViewAdapter.COLOR_TRANSPARENT);

            loadInitial();
        }
    }

    private GalleryRecord getDefaultModel() {
        // Rebuilds the starting record from the model bundle of the arguments on each call, so it
        // returns a new object every time and needs arguments to be present.
        return new GalleryRecord(getArguments().getBundle("model"), builtInDataManager);
    }

    private void loadInitial() {

        // Read before the request so the completion handler appends this same record.
        final GalleryRecord model = getDefaultModel();

        preloader.get().show(getString(R.string.loading_gallery), false);

        viewError.setVisibility(View.GONE);

        // getListBefore streams batches of records that precede the starting record; each batch is
        // appended in arrival order.
        subscriptionInitial = manager.getListBefore(getListFilter()).subscribe(new Subscriber<GalleryRecord[]>() {
            @Override
            public void onCompleted() {
                // On completion the starting record is appended after everything fetched and
                // selected without animation. For example, 3 earlier records give 4 pages with
                // page index 3 shown. loadMore then continues from that record's id, and its own
                // completion hides the preloader.
                initialLoadComplete = true;
                adapter.append(new GalleryRecord[]{ model });

                viewPager.setCurrentItem(adapter.getCount() - 1, false);

                loadMore();
            }

            @Override
            public void onError(Throwable e) {

                // On failure the error text is shown and the preloader hidden. The starting record
                // is never appended, so initialLoadComplete stays false and a network retry reruns
                // loadInitial.
                viewError.setVisibility(View.VISIBLE);

                preloader.get().hide();

                onLoadError(e);
            }

            @Override
            public void onNext(GalleryRecord[] list) {

                adapter.append(list);
            }
        });
    }

    private GalleryRecordManager.ListFilter getListFilter() {

        // A fresh filter is built from the filter bundle of the arguments on each call.
        return new GalleryRecordManager.ListFilter(getArguments().getBundle("filter"));
    }

    private void loadMore() {

        if (loadMoreInProgress) {
            return;
        }
        loadMoreInProgress = true;

        preloader.get().show(getString(R.string.loading_gallery), false);

        // The request is anchored on the id of the last record in the adapter, combined with the
        // base filter, so each batch continues after what is already shown.
        subscriptionMore = manager.getList(new GalleryRecordManager.ListFilter(adapter.getItem(adapter.getCount() - 1).id, getListFilter())).subscribe(new Subscriber<GalleryRecord[]>() {
            @Override
            public void onCompleted() {

                loadMoreInProgress = false;

                // Rebuilding the menu after a batch lands also refreshes the current page's view
                // through invalidateOptionsMenu.
                invalidateOptionsMenu();

                preloader.get().hide();
            }

            @Override
            public void onError(Throwable e) {

                // Errors reuse onCompleted so the in-progress flag is cleared and the preloader
                // hidden, which lets a later retry run.
                onLoadError(e);

                onCompleted();
            }

            @Override
            public void onNext(GalleryRecord[] list) {

                adapter.append(list);
            }
        });
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2, R.color.ui_gallery_toolbar_background, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both subscriptions are dropped so their callbacks stop touching the adapter and views
        // after destruction.
        if (subscriptionInitial != null) {
            subscriptionInitial.unsubscribe();
        }
        if (subscriptionMore != null) {
            subscriptionMore.unsubscribe();
        }

        Context context = getActivity();

        // The receiver can only be unregistered while an activity is attached.
        if (context != null && receiverNetwork != null) {
            context.unregisterReceiver(receiverNetwork);
            receiverNetwork = null;
        }
    }

    private void onLoadError(Throwable throwable) {

        HelperMessage.showManagerError(getActivity(), throwable);

        // Only errors carrying the network error code set up a retry; other errors are just shown.
        if (throwable instanceof ErrorMessageException && ErrorMessageException.isWithCode(throwable, R.string.error_network)) {

            final Context context = getActivity();
            // Skipped when a receiver is already waiting, so repeated failures register only one.
            if (context != null && receiverNetwork == null) {

                receiverNetwork = SystemInformation.registerReceiverNetworkChange(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {

                        // Broadcasts that arrive while still offline are ignored, and the receiver
                        // stays registered.
                        if (SystemInformation.isOnline(context)) {

                            Context contextLocal = GalleryPager.this.getActivity();

                            // The receiver unregisters itself before retrying, so a later network
                            // error can register a new one.
                            if (contextLocal != null && receiverNetwork != null) {
                                contextLocal.unregisterReceiver(receiverNetwork);
                                receiverNetwork = null;
                            }

                            // Retries whichever step was pending: more records if the first load
                            // finished, otherwise the first load again.
                            if (initialLoadComplete) {
                                loadMore();
                            } else {
                                loadInitial();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected MenuBuilder createMenuBuilder(Menu menu, MenuInflater inflater) {

        // Every action is disabled while a favorite request runs or the pager is mid-swipe, and
        // the icons then take the disabled color.
        boolean disabled = favoriteInProgress || changeInProgress;
        int color;

        GalleryRecord model = getCurrentModel();
        color = ContextCompat.getColor(getActivity(), disabled ? R.color.toolbar_disabled : R.color.toolbar);

        MenuBuilder builder = new MenuBuilder(inflater, menu, R.menu.actionbar_gallery_record);

        // The favorite action appears only for a logged-in user. Its id and icon reflect whether
        // the current record is already a favorite, which tells the listener whether a click adds
        // or removes.
        if (userManager.getIsLoggedIn()) {

            boolean favorite = model != null && favoriteManager.get(model.id, "/gallery/ideas/");
            builder.item(favorite ? R.id.action_favorite_remove : R.id.action_favorite_add)
                    .setMenuItemView(GalleryPager.this, favorite ? R.drawable.icon_heart : R.drawable.icon_heart_empty, color).setVisible(true).setEnabled(!disabled)
                    .build(menuItemFavoriteListener.setGalleryPager(this));
        }

        // Share posts a ShareEvent on the bus for the current record, which may be null when the
        // pager shows no item.
        builder.item(R.id.action_share).setEnabled(!disabled).setIcon(getActivity(), R.drawable.icon_share, color).build(
                new MenuItemListenerEvent(bus, new ShareEvent(getActivity(), model))
        );

        // Download hands the current record to the save listener; this last item's builder result
        // is what the method returns.
        return builder.item(R.id.action_download).setEnabled(!disabled).setIcon(getActivity(), R.drawable.icon_download, color).build(
                menuItemListenerGalleryItemSave.setModel(model)
        );
    }

    GalleryRecord getCurrentModel() {

        // Until the first load completes, the adapter does not yet hold the starting record, so it
        // is rebuilt from the arguments. Afterwards it is the adapter item at the current page, or
        // null if that index is past the list.
        return initialLoadComplete ?
                adapter.getItem(viewPager.getCurrentItem()) :
                getDefaultModel();
    }

    void updateItem(final GalleryRecord model) {

        if (model != null) {

            // The record just before the given one serves as the anchor, so fetching after it can
            // return the given record again. A null anchor means fetching from the start of the
            // filtered list.
            final GalleryRecord modelBefore = adapter.getItemBefore(model);

            manager.getList(new GalleryRecordManager.ListFilter(modelBefore == null ? null : modelBefore.id, getListFilter())).subscribe(new Subscriber<GalleryRecord[]>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(GalleryRecord[] galleryRecords) {

                    // Only a returned record with the same id and a changed like count replaces
                    // the adapter entry; errors and completion are ignored.
                    for (GalleryRecord modelLocal : galleryRecords) {
                        if (model.id.equals(modelLocal.id)
                            && modelLocal.totalLikes != model.totalLikes) {

                            adapter.update(modelLocal);
                        }
                    }
                }
            });
        }
    }

    private void invalidateOptionsMenu() {

        Activity activity = getActivity();

        // Without an attached activity, both the menu rebuild and the page refresh are skipped.
        if (activity != null) {
            activity.invalidateOptionsMenu();

            // The current page's view is given its record again so it reflects any change made to
            // that record.
            adapter.requireLoaded(viewPager, viewPager.getCurrentItem());
        }
    }
}
