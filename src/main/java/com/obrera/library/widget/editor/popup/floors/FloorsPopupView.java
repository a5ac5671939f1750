/*
 * Popup panel that lists a project's floors in a draggable list and turns each floor action into
 * an EditorFloorModifiedEvent posted on the bus. The constructor injects the bus before it builds
 * the adapter, which needs it, and then registers for project events. dispose must be called to
 * unregister. Posting a change hides the panel, and it becomes visible and reloads the adapter
 * when an ItemProjectFloorsModifiedEvent arrives or a project-loaded event reports that loading
 * has finished.
 */
package com.obrera.library.widget.editor.popup.floors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.DynamicListView;
import com.obrera.library.widget.ItemProjectFloorsModifiedEvent;
import com.obrera.library.widget.editor.event.EditorFloorModifiedEvent;
import com.obrera.library.widget.editor.event.EditorProjectLoadedEvent;
import com.obrera.library.widget.editor.popup.floors.view.FloorView;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class FloorsPopupView extends PopupView {
    @Inject protected Bus bus;

    private final FloorsAdapter adapter;

    public FloorsPopupView(Context context, @NonNull ItemProject item, final boolean readOnly) {
        super(context);
        // Must run before the adapter is created, since the adapter receives the bus field, which
        // is still null until injection.
        Application.inject(this);

        setTitle(getResources().getString(R.string.floors), null);

        final DynamicListView viewList = new DynamicListView(context);
        setContentView(viewList, false);

        viewList.setDivider(null);
        viewList.setDividerHeight(0);
        viewList.setBorderColor(ContextCompat.getColor(getContext(), R.color.main_theme_color));

        adapter = new FloorsAdapter(bus, readOnly);
        viewList.setAdapter(adapter);
        // Drag callbacks map onto the adapter: local swaps while dragging, the final position once
        // the drop completes, and the adapter's rule for which rows may move.
        viewList.setOnOrderingModifyListener(new DynamicListView.OnOrderingModifyListener() {
            @Override
            public void onItemPositionFinallyChange(Object draggedObject, int endPosition, int originalPosition) {
                adapter.moveItemToNewPosition(draggedObject, endPosition, originalPosition);
            }

            @Override
            public void onSwappingObjects(int indexFirstItem, int indexSecondItem) {
                adapter.swapElements(indexFirstItem, indexSecondItem);
            }

            @Override
            public boolean ableToDraggingItem(Object draggedItem) {
                return adapter.ableToDraggingItem(draggedItem);
            }
        });
        // action codes: 0 active, 1 create, 2 clone, 3 delete, 4 edit, 5 position change
        adapter.setItemProject(item, new FloorView.OnFloorModifyListener() {
            @Override
            public void onFloorActive(ItemFloor item) {
                postChange(new EditorFloorModifiedEvent(item, null, 0));
            }

            @Override
            public void onFloorEdit(final ItemFloor item) {
                bus.post(new DialogEvent<>(FloorEdit.class, null, new Dialog.OnDialogResultListener<Pair<ItemFloor, String>>() {
                    @Override
                    public void onDialogResult(Pair<ItemFloor, String> result) {
                        // The edit event carries the dialog's second result value, alongside the
                        // floor that was originally edited.
                        postChange(new EditorFloorModifiedEvent(item, result.second, 4));
                    }
                }, item));
            }

            @Override
            public void onFloorClone(ItemFloor item) {
                postChange(new EditorFloorModifiedEvent(item, null, 2));
            }

            @Override
            public void onFloorDelete(ItemFloor item) {
                postChange(new EditorFloorModifiedEvent(item, null, 3));
            }

            @Override
            public void onFloorCreate(ItemFloor item) {
                postChange(new EditorFloorModifiedEvent(item, null, 1));
            }

            @Override
            public void onFloorPositionChange(ItemFloor item, int endPosition, int originalPosition) {
                // A reorder also carries the drop position and the starting position reported by
                // the list.
                postChange(new EditorFloorModifiedEvent(item, null, 5,
                        endPosition, originalPosition));
            }
        });

        // Registration comes last, after the adapter has its project, so subscriber methods always
        // find a ready adapter.
        bus.register(this);
    }

    public void dispose() {
        // Called by EditorPopupBuilder when this popup is replaced or closed, so the bus stops
        // delivering events to the removed view.
        bus.unregister(this);
    }

    @Subscribe
    public void projectItemFloorsModified(ItemProjectFloorsModifiedEvent event) {
        setVisibility(View.VISIBLE);
        adapter.resetItemProject();
    }

    @Subscribe
    public void projectItemLoaded(EditorProjectLoadedEvent event) {
        // Events reporting that loading is still in progress are ignored; only a finished load
        // shows and reloads the list.
        if (!event.loading) {
            setVisibility(View.VISIBLE);
            adapter.resetItemProject();
        }
    }

    private void postChange(EditorFloorModifiedEvent event) {
        // The panel stays hidden until one of the subscribed events makes it visible again.
        setVisibility(View.GONE);
        bus.post(event);
    }
}
