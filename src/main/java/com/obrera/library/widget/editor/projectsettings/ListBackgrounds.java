/*
 * A horizontal list of background swatches. The fixed colours are added once at construction. The
 * adapter exists only after setBitmapTargetManager; before that, selections are stored but not
 * shown. Taps and setSelected both end in reset, which hands the current list and selection to the
 * adapter.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The backgrounds to pick from for the ground around the plan: plain colours, and the one the
 * project has when it is none of them.
 */
public class ListBackgrounds extends RecyclerView {
	private static final int[] COLORS = {0xFFFFFFFF, 0xFFE0E0E0, 0xFF9E9E9E, 0xFFB5D99C, 0xFFE8D9B5};
	private final List<ItemMaterial> list = new ArrayList<>();
	/**
	 * Emits only taps, never calls to setSelected.
	 */
	private final PublishSubject<ItemMaterial> subject = PublishSubject.create();
	private MaterialsAdapter adapter = null;
	private ItemMaterial selected = null;

	public ListBackgrounds(Context context) {
		this(context, null);
	}

	public ListBackgrounds(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		for (int color : COLORS) {
			// Each colour is wrapped in an ItemMaterial under the same fixed name.
			list.add(new ItemMaterial("__earth__", color));
		}
	}

	public void setBitmapTargetManager(BitmapTargetManager bitmapTargetManager) {
		// No formatter is passed.
		adapter = new MaterialsAdapter(null, bitmapTargetManager);
		adapter.materialChanged().subscribe(material -> {
			// The selection is updated before the emit, so subscribers that read getSelected see
			// the tapped material.
			setSelected(material);
			subject.onNext(material);
		}, throwable -> {});
		setAdapter(adapter);
		reset();
	}

	/**
	 * A material equal in colour and texture to a listed one selects that one; another is added
	 * first.
	 */
	public void setSelected(ItemMaterial material) {
		selected = null;
		// There is no break, so the last match wins. selected is always a list member, which the
		// identity highlighting in MaterialsAdapter needs.
		for (ItemMaterial item : list) {
			if (material == item || (material != null && item.getColorInt() == material.getColorInt() && sameTexture(item, material))) {
				selected = item;
			}
		}
		if (selected == null && material != null) {
			// The copy goes to the front and stays. For example, a textured background not among
			// the fixed colours becomes the first swatch, and selecting it again later matches
			// that copy instead of adding another.
			list.add(0, selected = new ItemMaterial(material));
		}
		reset();
	}

	private static boolean sameTexture(ItemMaterial a, ItemMaterial b) {
		// Textures are compared by name. Two materials without a texture count as the same.
		return a.texture == null ? b.texture == null : b.texture != null && a.texture.name.equals(b.texture.name);
	}

	public ItemMaterial getSelected() {
		return selected;
	}

	public Observable<ItemMaterial> changed() {
		return subject;
	}

	private void reset() {
		if (adapter != null) {
			// Titles and room are null, so the swatches have no captions and no switches.
			adapter.setList(list.toArray(new ItemMaterial[list.size()]), null, null);
			adapter.setSelected(selected);
		}
	}
}
