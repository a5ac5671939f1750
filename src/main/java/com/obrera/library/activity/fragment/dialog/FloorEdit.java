/*
 * Fills the TitleEdit hooks for floors, taking the floor or project from the dialog's custom data
 * and sending the entered title as a single result.
 */
package com.obrera.library.activity.fragment.dialog;

import android.util.Pair;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;

/**
 * Floor title dialog. With an ItemFloor as custom data it renames it (result: the floor and the
 * new title); with the ItemProject it makes a new floor with that title (result: the new floor).
 * The editor applies the result as an undoable action.
 */
public class FloorEdit extends TitleEdit<ItemFloor, Pair<ItemFloor, String>> {

    @Override
    protected ItemFloor getModel() {
        return getCustomData() instanceof ItemFloor ? (ItemFloor) getCustomData() : null;
    }

    @Override
    protected ItemFloor getModel(long id) {
        // The id is ignored; the model always comes from the custom data.
        return getModel();
    }

    @Override
    protected String getTitle(ItemFloor model) {
        // A null model, which means the custom data was not a floor, picks the add-floor title.
        return getString(model == null ? R.string.add_floor : R.string.rename_floor);
    }

    @Override
    protected String getModelTitle(ItemFloor model) {
        return model.title;
    }

    @Override
    protected void save(ItemFloor model, String title) {
        // A rename sends the floor untouched, with the new title beside it for the receiver to
        // apply; custom data that is neither type sends nothing.
        if (model != null) {
            sendResultOnce(new Pair<>(model, title));
        } else if (getCustomData() instanceof ItemProject) {
            // The new floor takes its id from the project's getNextFreeUid and gets its title
            // here, so the second part of the pair repeats it.
            ItemFloor floor = new ItemFloor(((ItemProject) getCustomData()).getNextFreeUid());
            floor.title = title;
            sendResultOnce(new Pair<>(floor, title));
        }
    }
}
