/*
 * Handles clicks on the gallery favorite menu item by adding or removing the pager's current
 * record as a favorite. GalleryPager attaches itself through setGalleryPager while building its
 * menu. A click sets the pager's favoriteInProgress flag, which disables the menu. The request's
 * completion or error clears the flag and rebuilds the menu.
 */
package com.obrera.library.activity.fragment.gallery;

import android.app.Activity;
import android.view.MenuItem;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.FavoriteManager;
import com.obrera.library.services.menu.MenuItemListener;

import javax.inject.Inject;

import rx.Subscriber;

public class MenuItemFavoriteListener implements MenuItemListener {

    @Inject
    protected FavoriteManager favoriteManager;

    private GalleryPager galleryPager;

    /**
     * Returns this so the listener can be passed straight to the menu builder.
     */
    MenuItemFavoriteListener setGalleryPager(GalleryPager galleryPager) {

        this.galleryPager = galleryPager;

        return this;
    }

    @Override
    public void onMenuItemClick(final Activity activity, MenuItem item) {

        // Nothing is sent when no pager is attached or the pager has no current record.
        final GalleryRecord model = galleryPager == null ? null : galleryPager.getCurrentModel();

        if (model != null) {

            activity.invalidateOptionsMenu();

            galleryPager.favoriteInProgress = true;

            // The clicked item's id picks the action: the add item adds, and any other id removes.
            boolean add = item.getItemId() == R.id.action_favorite_add;

            final GalleryRecord record = model;
            final boolean addFinal = add;
            favoriteManager.set(model.id, add, "/gallery/ideas/").subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                    galleryPager.favoriteInProgress = false;

                    // After a successful add, the pager refetches the record so its like count can
                    // be refreshed.
                    if (addFinal) {
                        galleryPager.updateItem(record);
                    }

                    activity.invalidateOptionsMenu();
                }

                @Override
                public void onError(Throwable e) {

                    // Failures also clear the flag and show the error, so the menu is enabled
                    // again.
                    galleryPager.favoriteInProgress = false;

                    HelperMessage.showManagerError(activity, e);
                    activity.invalidateOptionsMenu();
                }

                @Override
                public void onNext(Void aVoid) {}
            });
        }
    }
}
