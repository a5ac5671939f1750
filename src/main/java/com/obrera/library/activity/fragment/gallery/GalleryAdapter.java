/*
 * Grid adapter for gallery records that also holds the list filter which Gallery uses both as its
 * query and as its paging cursor. Each item view is a ListItemGalleryView that keeps its bound
 * record in the view tag. A click reads that record back and issues a content request together
 * with the filter in force at the time of the click. The folder hooks create no view and bind
 * nothing.
 */
package com.obrera.library.activity.fragment.gallery;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Tag;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.listitem.ListItemGalleryView;
import com.squareup.otto.Bus;

class GalleryAdapter extends FragmentControllerListAdapter<GalleryRecord, Tag> {

	private final ImageManager imageManager;
	private final Bus bus;
	private final BitmapTargetManager bitmapTargetManager;

	/**
	 * Gallery replaces this filter as a whole on each page and on each filter change; the
	 * constructor and the setter both require it to be non-null.
	 */
	private GalleryRecordManager.ListFilter listFilter;

	GalleryAdapter(GridLayoutManager layoutManager, ImageManager imageManager, BitmapTargetManager bitmapTargetManager, Bus bus, @NonNull GalleryRecordManager.ListFilter listFilter) {
		super(layoutManager);
		this.listFilter = listFilter;
		this.bus = bus;
		this.imageManager = imageManager;
		this.bitmapTargetManager = bitmapTargetManager;
	}

	void setListFilter(@NonNull GalleryRecordManager.ListFilter listFilter) {
		this.listFilter = listFilter;
	}

	GalleryRecordManager.ListFilter getListFilter(){
		return listFilter;
	}

	@Override
	protected View createViewFolder(final ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindFolder(View view, Tag model) {

	}

	@Override
	protected View createViewItem(ViewGroup parent) {
		final ListItemGalleryView view = new ListItemGalleryView(parent.getContext(), bitmapTargetManager, imageManager);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set in bindViewItem, so a recycled view opens the record it was last
				// bound to.
				Object data = view.getTag();
				if (data != null && data instanceof GalleryRecord) {
					GalleryRecord model = (GalleryRecord)data;
					(new ContentRequestBuilder(model, getListFilter(), model)).request();
				}
			}
		});
		return view;
	}

	@Override
	protected void bindViewItem(View view, GalleryRecord model) {
		((ListItemGalleryView)view).setModel(model);
		// Stores the record in the view tag for the click listener set up in createViewItem.
		view.setTag(model);
	}
}
