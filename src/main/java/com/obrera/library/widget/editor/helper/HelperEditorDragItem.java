/*
 * Starts drags of catalog items from a view and remembers that view weakly while the drag lasts.
 * It also supplies the drop listener for the editor view. The drag payload is a raw uri built from
 * the item. The listener accepts only drags whose description has the uri-list type, and it hands
 * a drop to HelperEditor.addItem with the drop coordinates.
 */
package com.obrera.library.widget.editor.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;

import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.item.catalog.CatalogItem;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Drags catalog items into the editor: the drag carries the item uri, and the editor view adds
 * the item where it is dropped.
 */
@Singleton
public class HelperEditorDragItem {
	/**
	 * Weak, so it does not keep a source view alive; any drag that ends resets it to empty.
	 */
	private WeakReference<View> dragging = new WeakReference<>(null);

	@Inject
	public HelperEditorDragItem() {
	}

	public boolean isDragging(View view) {
		return view != null && dragging.get() == view;
	}

	public void startDrag(View view, CatalogItem item, View.DragShadowBuilder shadowBuilder) {
		final ClipData data = ClipData.newRawUri(null, ItemBuilder.createItemUri(item));
		// Only a drag that the system accepted is recorded as in progress.
		if (view.startDrag(data, shadowBuilder, null, 0)) {
			dragging = new WeakReference<>(view);
		}
	}

	/**
	 * Whether the drag carries an item uri.
	 */
	public boolean isItemDrag(DragEvent event) {
		final ClipDescription description = event.getClipDescription();
		return description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
	}

	public View.OnDragListener createOnDragListener(final HelperEditor helper) {
		return (view, event) -> {
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Returning false makes the view get no more events from this drag, so a drag
					// that is not an item is never dropped here.
					return isItemDrag(event);
				case DragEvent.ACTION_DROP:
					return helper.addItem(event.getClipData(), view, event.getX(), event.getY());
				case DragEvent.ACTION_DRAG_ENDED:
					dragging = new WeakReference<>(null);
					return true;
				default:
					return true;
			}
		};
	}
}
