/*
 * A swatch grid of ItemMaterial. It highlights the one object given to setSelected. When setList
 * received a room, each swatch also reports changes of its switch through a second subject.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.util.Pair;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The materials of an item. For a room, the floor and ceiling swatches carry a switch that shows
 * or hides that surface; materialToggled emits the material and whether it is shown.
 */
public class MaterialsAdapter extends MaterialViewsAdapter<ItemMaterial> {
	private final PublishSubject<Pair<ItemMaterial, Boolean>> subjectToggled = PublishSubject.create();
	/**
	 * Compared by identity, so an equal but distinct material is not highlighted.
	 */
	private ItemMaterial selected = null;

	public MaterialsAdapter(Formatter formatter, BitmapTargetManager bitmapTargetManager) {
		super(formatter, bitmapTargetManager);
	}

	public Observable<Pair<ItemMaterial, Boolean>> materialToggled() {
		return subjectToggled;
	}

	public void setSelected(ItemMaterial material) {
		selected = material;
		notifyDataSetChanged();
	}

	@Override
	void bind(MaterialView view, ItemMaterial model, String title) {
		// Set again on every bind, so a reused cell reports its current model. Without a room the
		// listener is null.
		view.setOnCheckedChangedListener(itemRoom == null ? null : (button, checked) -> subjectToggled.onNext(new Pair<>(model, checked)));
		view.setMaterial(model, title, itemRoom);
	}

	@Override
	boolean isSelected(ItemMaterial model) {
		return model == selected;
	}
}
