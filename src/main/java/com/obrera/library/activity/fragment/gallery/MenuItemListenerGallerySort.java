/*
 * Shows the gallery's sort options in a dropdown when the sort menu item is clicked, and applies
 * the choice to the gallery. GalleryRecordManager supplies the titles and the position of the
 * current sort. setGallery must be called before a click.
 */
package com.obrera.library.activity.fragment.gallery;

import android.app.Activity;
import android.graphics.Color;
import android.view.MenuItem;

import com.obrera.library.R;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.services.menu.MenuItemListener;
import com.obrera.library.widget.dropdown.DropdownItem;
import com.obrera.library.widget.dropdown.DropdownPopupWindow;

import javax.inject.Inject;

import rx.Subscriber;

public class MenuItemListenerGallerySort implements MenuItemListener {

    @Inject protected GalleryRecordManager manager;

    private Gallery gallery = null;

    MenuItemListenerGallerySort setGallery(Gallery gallery) {
        this.gallery = gallery;
        return this;
    }

    @Override
    public void onMenuItemClick(Activity activity, MenuItem item) {
        // The manager maps the current filter's sortBy back to a list position, so the active sort
        // appears selected; a null chosen item passes null to setListSort.
        new DropdownPopupWindow(activity, manager.getSortByTitles(activity), Color.WHITE, -10508303)
            .setSelected(manager.getSortByPosition(gallery.getListFilter().sortBy))
            .show(activity, R.id.action_sort)
            .subscribe(new Subscriber<DropdownItem>() {
                @Override public void onCompleted() {}
                @Override public void onError(Throwable e) {}
                @Override public void onNext(DropdownItem item) {
                    gallery.setListSort(item == null ? null : item.first);
                }
            });
    }
}
