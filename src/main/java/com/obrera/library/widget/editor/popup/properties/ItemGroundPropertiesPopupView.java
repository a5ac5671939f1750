/*
 * Shows a ground's one floor material in a two-column grid inside the properties popup. Tapping
 * the material opens showMaterialProperties. resetHeaderViews sets the title and rebuilds the
 * adapter list.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsAdapter;

/**
 * Properties of a ground that is not a room: its floor material, opened in the material editor.
 */
public class ItemGroundPropertiesPopupView extends PropertiesPopupView<ItemGround> {
    private final MaterialsAdapter adapter;

    public ItemGroundPropertiesPopupView(Context context, @NonNull ItemGround item) {
        super(context, item);
        adapter = new MaterialsAdapter(null, bitmapTargetManager);
        // Errors from the material stream are dropped.
        adapter.materialChanged().subscribe(this::showMaterialProperties, throwable -> {});

        final RecyclerView view = new RecyclerView(context);
        final int padding = getResources().getDimensionPixelSize(R.dimen.editor_popup_content_padding);
        view.setPadding(padding, 0, padding, 0);
        view.setLayoutManager(new GridLayoutManager(context, 2));
        view.setAdapter(adapter);
        setContentView(view, false);

        resetHeaderViews();
    }

    @Override
    protected void resetHeaderViews() {
        setTitle(getResources().getString(R.string.room_floor), null);
        // A ground without a floor material shows a new material named "floor" in its place; that
        // material is not set on the ground.
        adapter.setList(new ItemMaterial[]{item.getMaterialFloor() == null ? new ItemMaterial("floor") : item.getMaterialFloor()}, null, null);
    }
}
