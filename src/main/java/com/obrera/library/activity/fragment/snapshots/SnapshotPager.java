/*
 * Pages through the logged-in user's snapshots, optionally limited to a folder, and offers share,
 * save, delete and HD-render actions for the visible page. onActivityCreated picks the start page
 * either from saved state or from the id and className arguments, then calls reload. reload
 * fetches the list from SnapshotManager, feeds SnapshotsPagerAdapter and positions the pager. The
 * options menu is rebuilt from the active page whenever a load finishes or the page changes. While
 * resumed, the fragment listens on the Otto bus for SnapshotsChangeEvent and reloads in place.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.HelperSnapshotCreate;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;

public class SnapshotPager extends FragmentController implements HasUiState {

    @Inject
    protected SnapshotManager snapshotManager;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected Bus bus;
    @Inject
    protected SnapshotsPagerAdapter pagerAdapter;
    @Inject
    protected HelperSnapshotCreate helperSnapshotCreate;
    @Inject
    protected SnapshotStatusViewModel snapshotStatusViewModel;
    @Inject
    protected UserManager userManager;

    private ViewPager pager;
    /**
     * Becomes true on the first onNext of any load; until then change events from the bus are
     * ignored, so no reload starts before the initial list has arrived.
     */
    private boolean loadedFirstTime = false;
    /**
     * get is called with the current view on each use instead of keeping a view reference.
     */
    private PreloaderContainer preloader = new PreloaderContainer();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Required so that onCreateOptionsMenu is called for this fragment's action items.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_snapshots_pager, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // bus is used as the marker for injection: if it is still null, all @Inject fields are
        // filled now, before reload uses snapshotManager, userManager and pagerAdapter.
        if (bus == null) {
            Application.inject(this);
        }

        final View view = getView();

        if (view != null) {

            preloader.get(getView()).setScrimColor(PreloaderViewAdapter.COLOR_TRANSPARENT);

            pager = (ViewPager) view.findViewById(R.id.pager);

            // After recreation the saved page index is used; otherwise the page is found by id and
            // class name. Both paths need an arguments bundle, because reload reads the folder
            // from it.
            if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
                reload(null, null, savedInstanceState.getInt("position"), true);
            } else {
                final Bundle args = getArguments();
                reload(args.getLong("id"), args.getString("className"), null, true);
            }

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // The menu items depend on the active snapshot's status and type, so the menu
                    // is rebuilt on every page change.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                    }
                }
            });

            snapshotStatusViewModel.get().observe(this, snapshots -> {

            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is saved only once the pager exists; onActivityCreated restores it by calling
        // reload with a null id.
        if (pager != null) {
            outState.putInt("position", getActivePosition());
        }
    }

    /**
     * id takes precedence over position; if both are null, the list is replaced and the pager's
     * current item is not changed.
     */
    private void reload(final Long id, final String modelClass, final Integer position, boolean showPreloader) {

        if (showPreloader) {
            preloader.get(getView()).show(getString(R.string.loading_snapshots), false);
        }

        // The adapter is attached once; later reloads reuse it and only replace its list.
        if (pager.getAdapter() == null) {
            pager.setAdapter(pagerAdapter);
        }

        final Bundle args = getArguments();
        // containsKey is checked because getLong returns 0 for a missing key; null is passed in
        // that case instead.
        final Long folder = args.containsKey("folder") ? args.getLong("folder") : null;

        snapshotManager.getList(userManager.getLoggedIn(), folder).subscribe(new Subscriber<List<SnapshotItem>>() {

            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                // An error only hides the overlay: the old list stays and loadedFirstTime is left
                // unchanged.
                preloader.get(getView()).hide();
            }

            @Override
            public void onNext(List<SnapshotItem> snapshots) {

                loadedFirstTime = true;

                // An empty list leaves the screen through goToPrevious without hiding the overlay,
                // but loadedFirstTime has already been set.
                if (snapshots.size() <= 0) {
                    menuManager.goToPrevious();
                } else {

                    pagerAdapter.setList(snapshots, pager);

                    if (id != null) {
                        for (int i = 0; i < snapshots.size(); i++) {
                            final SnapshotItem snapshot = snapshots.get(i);
                            // Both the id and the runtime class name must match, so modelClass
                            // must be a fully qualified class name. For example, two items of
                            // different classes that share id 42 are told apart. If nothing
                            // matches, setCurrentItem is not called.
                            if (snapshot.getId().longValue() == id.longValue() && snapshot.getClass().getName().equals(modelClass)) {
                                pager.setCurrentItem(i, false);
                                break;
                            }
                        }
                    } else if (position != null) {
                        // ViewPager clamps an out-of-range index; for example, a saved position of
                        // 5 with 3 items lands on index 2.
                        pager.setCurrentItem(position, false);
                    }

                    loaded();
                }
            }
        });
    }

    private int getActivePosition() {
        // Returns 0 before the view exists, so saved state and menu code always get an index.
        return pager == null ? 0 : pager.getCurrentItem();
    }

    private SnapshotItem getActive() {
        // A null result means there is no active item; both menu methods return early on it.
        return pagerAdapter == null ? null : pagerAdapter.getSnapshot(getActivePosition());
    }

    private void loaded() {
        preloader.get(getView()).hide();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2, R.color.ui_snapshots_toolbar_background, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so change events are handled only between
        // resume and pause.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Subscribe
    public void snapshotsChanged(SnapshotManager.SnapshotsChangeEvent event) {
        if (loadedFirstTime) {
            // Keeps the current index and shows no overlay, so a background change refreshes the
            // pages in place.
            reload(null,null, getActivePosition(), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is disposed only when the fragment is destroyed, not when its view is.
        pagerAdapter.dispose();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        final SnapshotItem model = getActive();
        final Context context = getActivity();

        // With no active snapshot the menu stays empty; loaded and page changes call
        // invalidateOptionsMenu, which rebuilds it once data exists.
        if (model == null || context == null) {
            return;
        }

        final @ColorInt int color = ContextCompat.getColor(context, R.color.toolbar);

        inflater.inflate(R.menu.actionbar_snapshot_view, menu);

        menu.findItem(R.id.action_share).setIcon(Drawable.vector(context, R.drawable.icon_share, color));
        menu.findItem(R.id.action_save).setIcon(Drawable.vector(context, R.drawable.icon_download, color));
        menu.findItem(R.id.action_remove).setIcon(Drawable.vector(context, R.drawable.icon_trash, color));

        final int status = model.getStatus();
        final boolean isLocal = model instanceof SnapshotLocal;

        // Both HD actions are hidden for in-progress, ready, error and local items. For a draft,
        // only the draft HD item's visibility is set here, and action_render_hd keeps its state
        // from the inflated menu. A finished non-draft snapshot hides both items.
        if (status == Snapshot.STATUS_IN_PROGRESS || status == Snapshot.STATUS_READY || status == Snapshot.STATUS_ERROR || isLocal) {
            menu.findItem(R.id.action_render_draft_hd).setVisible(false);
            menu.findItem(R.id.action_render_hd).setVisible(false);
            return;
        }

        if (RenderVariant.DRAFT.equals(model.getRenderVariant())) {
            menu.findItem(R.id.action_render_draft_hd).setVisible(status != Snapshot.STATUS_FINISHED);
        } else {
            menu.findItem(R.id.action_render_draft_hd).setVisible(false);
            menu.findItem(R.id.action_render_hd).setVisible(status != Snapshot.STATUS_FINISHED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final SnapshotItem model = getActive();
        if (model == null) {
            // Returning false leaves the item to other handlers.
            return false;
        }

        final int itemId = item.getItemId();

        if (itemId == R.id.action_share) {
            bus.post(new ShareEvent(getActivity(), model));
        } else if (itemId == R.id.action_remove) {
            ConfirmDeleteMessage.show(bus, getString(R.string.snapshot_lc), value -> {

                // A null or false answer from the dialog aborts; only true proceeds to delete.
                if (value == null || !value) {
                    return;
                }

                preloader.get(getView()).show(getString(R.string.removing_snapshot), false);

                snapshotManager.delete(getActivity(), userManager.getLoggedIn(), model).subscribe(new Subscriber<Void>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        preloader.get(getView()).hide();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // The deleted item is removed from the adapter without a reload; if it was
                        // the last item, the screen closes and the overlay is left showing.
                        if (pagerAdapter != null) {
                            pagerAdapter.remove(model);
                            if (pagerAdapter.getCount() <= 0) {
                                menuManager.goToPrevious();
                                return;
                            }
                        }
                        preloader.get(getView()).hide();
                        snapshotStatusViewModel.tick();
                    }
                });
            });
        } else if (itemId == R.id.action_save) {
            preloader.get(getView()).show(getString(R.string.saving_to_file), false);
            // On success, the returned path is shown in the message; on failure, a fixed error
            // message is shown. Both callbacks hide the overlay.
            snapshotManager.saveToGallery(getActivity(), model).subscribe(path -> {
                preloader.get(getView()).hide();
                HelperMessage.show(getActivity(), R.string.saved_to_file, path);
            }, throwable -> {
                HelperMessage.show(getActivity(), R.string.error_save_to_file);
                preloader.get(getView()).hide();
            });
        } else if (model instanceof Snapshot && (itemId == R.id.action_render_draft_hd || itemId == R.id.action_render_hd)) {
            // The fifth argument is true only for action_render_hd and false for
            // action_render_draft_hd.
            helperSnapshotCreate.create(getActivity(), getView(), null, true, itemId == R.id.action_render_hd, (Snapshot) model, 0L, null, null).subscribe(new Subscriber<Snapshot>() {

                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable e) {
                    preloader.get(getView()).hide();
                }

                @Override
                public void onNext(Snapshot snapshot) {
                    preloader.get(getView()).hide();
                    // After the render request, the list reloads at the current index and tick
                    // refreshes the status view model.
                    reload(null, null, getActivePosition(), false);
                    snapshotStatusViewModel.tick();
                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Each handled branch returns true at once, even though its work finishes asynchronously.
        return true;
    }
}
