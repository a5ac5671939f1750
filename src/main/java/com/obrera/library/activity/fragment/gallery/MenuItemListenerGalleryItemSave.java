/*
 * Saves a gallery record's image to the device gallery when its menu item is clicked. The image is
 * loaded as a bitmap through ImageManager and handed to SnapshotManager, and the saved path or the
 * error is shown to the user as a message. setModel supplies the record; with no record set, a
 * click does nothing.
 */
package com.obrera.library.activity.fragment.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MenuItem;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.menu.MenuItemListener;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

class MenuItemListenerGalleryItemSave implements MenuItemListener {

    @Inject protected ImageManager imageManager;
    @Inject protected SnapshotManager snapshotManager;

    private GalleryRecord model = null;

    public MenuItemListenerGalleryItemSave setModel(GalleryRecord model) {
        this.model = model;
        return this;
    }

    @Override
    public void onMenuItemClick(final Activity activity, MenuItem item) {
        // The URI is built from the size that getImageSize returns for a null argument; all the
        // work after the load happens in onLoadSuccess.
        if (model != null) imageManager.load(0, model.getImageUri(model.getImageSize(null)), 0, 0, new BitmapTarget() {
            @Override public void onLoadSuccess(Bitmap bitmap) {
                // The save result is observed on the main thread, so the HelperMessage calls in
                // this subscriber run there and can touch the activity's UI.
                snapshotManager
                    .saveToGalleryImage(bitmap)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override public void onCompleted() {
                            dispose();
                        }
                        @Override public void onError(Throwable throwable) {
                            HelperMessage.showManagerError(activity, throwable);
                            // Routing errors through onCompleted makes dispose() on the enclosing
                            // BitmapTarget run after both success and failure.
                            onCompleted();
                        }
                        @Override public void onNext(String path) {
                            HelperMessage.show(activity, R.string.saved_to_file, path);
                        }
                    });

            }
        }, -3L, null);
    }
}
