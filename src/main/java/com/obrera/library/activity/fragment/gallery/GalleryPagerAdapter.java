/*
 * Backs the gallery pager with an in-memory list of records and creates one GalleryRecordView per
 * visible page. The record at each position is the page key: instantiateItem tags the view with it
 * and returns it, and isViewFromObject and getItemView find a page's view by comparing that tag by
 * identity. Records only grow through append or are swapped in place through update. Because
 * getItemPosition reports every page as gone, each change makes the pager rebuild its pages.
 */
package com.obrera.library.activity.fragment.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.GalleryRecordView;
import com.obrera.library.widget.Recyclable;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GalleryPagerAdapter extends PagerAdapter {

    /**
     * Records in page order; position i is page i.
     */
    private final List<GalleryRecord> list = new ArrayList<>();
    private final ImageManager imageManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final GalleryRecordManager.ListFilter listFilter;
    private final Bus bus;

    GalleryPagerAdapter(ImageManager imageManager, BitmapTargetManager bitmapTargetManager, GalleryRecordManager.ListFilter listFilter, Bus bus) {

        this.imageManager = imageManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.listFilter = listFilter;
        this.bus = bus;
    }

    /**
     * Adds the batch at the end, leaving existing positions unchanged.
     */
    public void append(GalleryRecord[] list) {

        Collections.addAll(GalleryPagerAdapter.this.list, list);

        notifyDataSetChanged();
    }

    public void update(GalleryRecord model) {

        // Replaces only the first entry whose id matches, skipping null entries and null ids. When
        // nothing matches, the list is left as is and no change is signalled.
        for (int i = 0; i < list.size(); i++) {

            GalleryRecord modelLocal = list.get(i);

            if (modelLocal != null
                    && modelLocal.id != null
                    && modelLocal.id.equals(model.id)) {

                GalleryPagerAdapter.this.list.set(i, model);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Looks up the view currently attached for the record at this position and sets that record on
     * it again. Nothing happens when the page has no view.
     */
    public void requireLoaded(ViewGroup container, int position) {

        GalleryRecord model = getItem(position);

        View view = getItemView(container, model);

        if (view != null) {
            ((GalleryRecordView) view).setModel(model, listFilter, bus);
        }
    }

    @Override
    public int getCount() {

        return list.size();
    }

    public GalleryRecord getItem(int position) {

        // Positions at or beyond the end give null instead of throwing.
        return position < list.size() ? list.get(position) : null;
    }

    public GalleryRecord getItemBefore(GalleryRecord model) {

        // Returns the entry right before the first one with a matching id. It returns null if the
        // match is first or the list is empty, and the last entry if no id matches.
        GalleryRecord itemPrevious = null;

        for (GalleryRecord item : list) {
            if (item.id != null && item.id.equals(model.id)) {

                break;
            }

            itemPrevious = item;
        }

        return itemPrevious;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Uses identity, not equals: a record replaced through update no longer matches the old
        // view's tag.
        return view.getTag() == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        GalleryRecordView view = new GalleryRecordView(container.getContext(), bitmapTargetManager, imageManager);

        container.addView(view);

        GalleryRecord model = getItem(position);

        view.setModel(model, listFilter, bus);
        view.setTag(model);

        // The record itself is returned as the page key, and the view's tag links the two.
        return model;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        View view = getItemView(container, object);

        if (view != null) {

            // Views that can release resources do so before removal.
            if (view instanceof Recyclable) {
                ((Recyclable) view).recycle();
            }

            container.removeView(view);
        }
    }

    private View getItemView(ViewGroup container, Object object) {

        View view;

        for (int i = 0; i < container.getChildCount(); i++) {
            view = container.getChildAt(i);
            if (isViewFromObject(view, object)) {
                return view;
            }
        }

        return null;
    }

    @Override
    public int getItemPosition(Object object) {

        // Reporting every page as gone makes the pager destroy and recreate all pages after each
        // notifyDataSetChanged, so replaced records get fresh views.
        return POSITION_NONE;
    }
}
