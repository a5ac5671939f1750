/*
 * List adapter for the floors popup. It mirrors the project's floors as (id, floor) pairs and
 * appends an "add floor" row when there are fewer than three floors and editing is allowed. Floor
 * rows are FloorView instances wired to the OnFloorModifyListener given in setItemProject. The add
 * row posts a FloorEdit dialog event on the bus and hands the created floor to that listener.
 * During a drag swapElements reorders only the local list, and moveItemToNewPosition reports the
 * final move. The list is reloaded from the project only by setItemProject or resetItemProject.
 */
package com.obrera.library.widget.editor.popup.floors;

import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.popup.floors.view.FloorButtonView;
import com.obrera.library.widget.editor.popup.floors.view.FloorView;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class FloorsAdapter extends BaseAdapter {

    // item id returned for positions without a floor
    private final int INVALID_ID = -1;
    private final Bus bus;
    private final boolean readOnly;
    /**
     * first is the id that getItemId reports; second is the floor shown in that row.
     */
    private final List<Pair<Integer, ItemFloor>> list = new ArrayList<>();
    private ItemProject itemProject = null;
    private FloorView.OnFloorModifyListener listener = null;

    public FloorsAdapter(Bus bus, boolean readOnly) {
        this.bus = bus;
        this.readOnly = readOnly;
    }

    /**
     * Reloads from the same project and listener. It must follow a setItemProject call, because
     * itemProject starts null and is dereferenced.
     */
    public void resetItemProject() {
        setItemProject(itemProject, listener);
    }

    public void setItemProject(ItemProject project, FloorView.OnFloorModifyListener listener) {
        itemProject = project;
        this.listener = listener;
        // Replaces the contents wholesale, which discards any order left by swapElements.
        list.clear();
        list.addAll(itemProject.getFloors(false));
        notifyDataSetChanged();
    }

    public boolean ableToDraggingItem(Object draggedItem) {
        // Dragging needs a real floor (the add row yields null), an editable list and at least two
        // floors.
        return draggedItem != null && !readOnly && list.size() > 1;
    }

    @Override
    public int getCount() {
        // Example: two floors and editable gives 3 rows, the last being the add button. Three
        // floors, or read-only, gives one row per floor.
        return list.size() + (list.size() < 3 && !readOnly ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The add row maps to null, which ableToDraggingItem then refuses.
        return position >= list.size() ? null : list.get(position).second;
    }

    @Override
    public long getItemId(int position) {
        // The add row reports INVALID_ID. Floor rows report their pair's id, which hasStableIds
        // promises stays with the row.
        return position >= 0 && position < list.size() ? list.get(position).first : INVALID_ID;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Views are built once per recycled slot, and the view type picks the class. Click wiring
        // happens only here, while data binding happens below on every call.
        if (view == null) {
            if (getItemViewType(position) == 0) {
                view = new FloorView(parent.getContext(), readOnly);
                ((FloorView) view).setGrabButtonVisibility(list.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                view = new FloorButtonView(parent.getContext());
                ((FloorButtonView) view).setText(R.string.add_floor);
                TextView.setCompoundDrawablesRelativeWithIntrinsicBounds((FloorButtonView) view,
                        Drawable.vector(view.getContext(),
                                R.drawable.icon_plus,
                                ContextCompat.getColor(view.getContext(),
                                        R.color.drawer_text)), null, null, null);
                ((FloorButtonView) view).setHeight((int) parent.getResources().getDimension(R.dimen.drawer_button_size));
                // The handler reads the listener and itemProject fields at click time, so it uses
                // the latest values passed to setItemProject.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bus.post(new DialogEvent<>(FloorEdit.class, null, new Dialog.OnDialogResultListener<Pair<ItemFloor, String>>() {
                            @Override
                            public void onDialogResult(Pair<ItemFloor, String> result) {
                                // The listener may still be null before setItemProject. The
                                // dialog's first result is the floor to create.
                                if (listener != null) {
                                    listener.onFloorCreate(result.first);
                                }
                            }
                        }, itemProject));
                    }
                });
            }
        }

        // Binding runs for recycled views too, and it touches only floor rows. The button flags
        // come from the floor count: the first is true below three floors, the second above one.
        if (getItemViewType(position) == 0 && view instanceof FloorView) {
            // The active floor is found by identity against the project's active floor.
            ItemFloor itemFloor = list.get(position).second;
            view.setVisibility(View.VISIBLE);
            ((FloorView) view).setGrabButtonVisibility(list.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            ((FloorView) view)
                    .setOnFloorActiveListener(listener)
                    .setButtons(list.size() < 3, list.size() > 1)
                    .setItemFloor(itemFloor, itemFloor == itemProject.getActiveFloor());
        }

        return view;
    }

    /**
     * Swap two elements in the list
     *
     * @param i Index of the first item
     * @param j Index of the second item
     */
    public void swapElements(final int i, final int j) {
        // Only the local list changes here; the project is told nothing until the drag ends in
        // moveItemToNewPosition.
        Pair<Integer, ItemFloor> temp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, temp);
    }

    /**
     * @param draggedItem      The object moved
     * @param endPosition      The ending position of the object
     * @param originalPosition The original position of the object
     */
    public void moveItemToNewPosition(Object draggedItem, int endPosition, int originalPosition) {
        // The adapter does not reorder the project itself. It forwards the move to the listener,
        // which must have been set by setItemProject.
        listener.onFloorPositionChange((ItemFloor) draggedItem, endPosition, originalPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position list.size() is the add row (type 1), and that row exists only when
        // getCount appends it.
        return position == list.size() ? 1 : 0;
    }

    /**
     * @return Returns a constant value that represent how many types of views this adapter can represent
     */
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 that getItemViewType returns.
        return 2;
    }

    /**
     * @return true, item ids are stable
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
