/*
 * Shows a model's material sets as horizontal rows of swatches and tracks which set is selected.
 * Each row is rebuilt from scratch on every bind. A tap stores that row's set, redraws all rows so
 * only that set shows as active, then tells the listener.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemMaterialSets;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

/**
 * One row of swatches per material set of a model; tapping a row picks that set.
 */
public class MaterialSetsAdapter extends RecyclerView.Adapter<MaterialSetsAdapter.Holder> {
	private final ItemMaterialSets sets;
	private final MaterialSetChangeListener listener;
	/**
	 * A single manager owned by this adapter and shared by every swatch it creates.
	 */
	private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
	private ItemMaterialSet selected;

	public interface MaterialSetChangeListener {
		void onMaterialSetChanged(ItemMaterialSet set);
	}

	public MaterialSetsAdapter(ItemMaterialSets sets, ItemMaterialSet selected, MaterialSetChangeListener listener) {
		// A null argument is replaced by an ItemMaterialSets built from null, so sets is never
		// null inside the adapter.
		this.sets = sets == null ? new ItemMaterialSets(null) : sets;
		this.listener = listener;
		// If no selection is given, the default set of sets is used.
		this.selected = selected == null ? this.sets.getDefault() : selected;
	}

	@Override
	public int getItemCount() {
		return sets.size();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		return new Holder(row);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final ItemMaterialSet set = sets.get(position);
		final LinearLayout row = (LinearLayout) holder.itemView;
		// A row is active if its set is the selected object itself or has the same non-null sku. A
		// set object that came from elsewhere therefore still matches by sku.
		final boolean active = selected != null && (set == selected || (set.sku != null && set.sku.equals(selected.sku)));
		// Holders are reused, so the previous set's swatches must be cleared before this set's are
		// added.
		row.removeAllViews();
		if (set.materials != null) {
			for (ItemMaterial material : set.materials) {
				if (material != null) {
					final MaterialView view = new MaterialView(row.getContext(), false, R.dimen.material_image_big, null, bitmapTargetManager);
					view.setMaterial(material, null).setSelected(active);
					// Swatches do not take clicks, so a tap anywhere on the row reaches the row
					// listener.
					view.setClickable(false);
					// Width 0 with weight 1 shares the row equally: four materials get a quarter
					// of the width each.
					row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
			}
		}
		// The listener captures this row's set. The selection is stored and every row is rebound
		// before the listener hears of it.
		row.setOnClickListener(view -> {
			selected = set;
			notifyDataSetChanged();
			listener.onMaterialSetChanged(set);
		});
	}

	static class Holder extends RecyclerView.ViewHolder {
		Holder(LinearLayout view) {
			super(view);
		}
	}
}
