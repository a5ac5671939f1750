/*
 * Opens a category dropdown for the gallery when its menu item is clicked, and writes the chosen
 * category back into the gallery's list filter. The list holds a favorites entry (only for
 * logged-in users), an all-categories entry, a separator and one entry per built-in tag. The entry
 * that matches the current filter is preselected. setGallery must be called before a click,
 * because onMenuItemClick reads the gallery's filter straight away.
 */
package com.obrera.library.activity.fragment.gallery;

import android.app.Activity;
import android.graphics.Color;
import android.view.MenuItem;

import com.obrera.library.R;
import com.obrera.library.model.Tag;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.menu.MenuItemListener;
import com.obrera.library.widget.dropdown.DropdownItem;
import com.obrera.library.widget.dropdown.DropdownPopupWindow;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;

public class MenuItemListenerGalleryCategory implements MenuItemListener {

    @Inject protected UserManager userManager;
    @Inject protected BuiltInDataManager builtInDataManager;

    private Gallery gallery = null;

    MenuItemListenerGalleryCategory setGallery(Gallery gallery) {
        this.gallery = gallery;
        return this;
    }

    @Override
    public void onMenuItemClick(Activity activity, MenuItem item) {
        final Tag[] tags = builtInDataManager.getTags();
        final List<DropdownItem> items = new ArrayList<>();

        // 777 is the id of the favorites category
        if (userManager.getIsLoggedIn()) items.add(new DropdownItem(777, activity.getString(R.string.favorites)));
                                        items.add(new DropdownItem("-1", activity.getString(R.string.all_categories)));
                                        items.add(DropdownItem.DROPDOWN_SEPARATOR);
        // Tags are listed by their position in getTags(), which is what selection and the gallery
        // filter read back.
        for (int i = 0; i < tags.length; i++) items.add(new DropdownItem(i, tags[i].title));

        // Turns the filter's tag id into the value handed to setSelected, matching the numbers
        // given to the entries above. It stays -1, the all-categories value, when the filter has
        // no tag or no tag id matches. For example, a filter equal to tags[2].id gives 2, the same
        // number the third tag entry received.
        final Long categoryId = gallery.getListFilter().tag;
        int categoryPosition = Integer.valueOf("-1");

        if (categoryId != null) {
            if (categoryId == 777L) categoryPosition = 777;
            else for (int i = 0; i < tags.length; i++) if (tags[i].id == categoryId) {
                    categoryPosition = i;
                    break;
                }
        }

        new DropdownPopupWindow(activity, items.toArray(new DropdownItem[items.size()]), Color.WHITE, -10508303)
                .setSelected(categoryPosition)
                .show(activity, R.id.action_categories)
                .subscribe(new Subscriber<DropdownItem>() {
                    @Override public void onCompleted() {}
                    @Override public void onError(Throwable e) {}
                    @Override public void onNext(DropdownItem item) {
                        // A null item clears the category; otherwise the value the chosen entry
                        // was built with (777, "-1" or a tag index) goes to the gallery.
                        gallery.setListCategory(item == null ? null : item.first);
                    }
                });
    }
}
