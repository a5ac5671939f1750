/*
 * Feeds a two-page pager with a texture chooser and a customization view, which are built once and
 * reused, and turns every change from them into an edit event on the bus. Nothing happens until
 * setMaterial loads a material, and nothing happens after it is given null. Each handler copies
 * the current material, alters one part of the copy and hands it to post. post makes that copy the
 * current material, so the next change builds on it. Posted events are chained one after another,
 * and the undo side of every one of them points at the same first-loaded material.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.editaction.MaterialAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.popup.properties.view.MaterialCustomizationView;
import com.obrera.library.widget.editor.popup.properties.view.TextureChooserView;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Observable;

/**
 * The material editor: page 0 picks a texture, page 1 sets the colour and the texture rotation
 * and scale. Every change is posted as a material action; the undo action, made before the first
 * change, restores the material as it was when opened, and a room's walls their own materials.
 */
public class MaterialPagerAdapter extends PagerAdapter {
	/**
	 * Filled by Application.inject in the constructor. While it is null, post still tracks the
	 * current material but posts nothing.
	 */
	@Inject protected Bus bus;
	@Inject protected Formatter formatter;
	@Inject protected BuiltInDataManager builtInDataManager;

	private final View[] views;
	private final String[] titles;
	private final TextureChooserView viewTextures;
	private final MaterialCustomizationView viewCustomization;
	private Item item = null;
	private ItemMaterial material = null;
	/**
	 * Captured by setMaterial before any change. Every change replaces material with a new object
	 * instead of altering it, so this one keeps the state as it was when loaded.
	 */
	private ItemMaterial materialOriginal = null;
	/**
	 * Created by the first post, so no undo entry exists until something really changes.
	 * setMaterial clears it.
	 */
	private MaterialAction actionOriginal = null;
	/**
	 * The last event posted, handed to the next one so that consecutive changes form a chain.
	 * setMaterial resets it to null for a new material.
	 */
	private EditorHistoryChangedEvent previousEvent = null;

	public MaterialPagerAdapter(Context context, BitmapTargetManager bitmapTargetManager) {
		// Injection has to run first, because formatter is read on the next line.
		Application.inject(this);
		viewTextures = new TextureChooserView(context, formatter, bitmapTargetManager, TextureManager.getInstance());
		viewCustomization = new MaterialCustomizationView(context);
		views = new View[]{viewTextures, viewCustomization};
		titles = new String[]{context.getString(R.string.material_texture), context.getString(R.string.material_color)};

		// The empty error handlers swallow any failure, and in RxJava an error ends that
		// subscription.
		viewTextures.changed().subscribe(texture -> {
			if (material != null) {
				final ItemMaterial changed = new ItemMaterial(material);
				changed.texture = texture;
				// The second page is given the newly picked texture, so it reflects that texture's
				// values from now on.
				viewCustomization.setTextureRotationAndScale(texture);
				post(changed);
			}
		}, throwable -> {});
		viewCustomization.changedColor().subscribe(color -> {
			if (material != null) {
				final ItemMaterial changed = new ItemMaterial(material);
				changed.color = color;
				// Colour and draw colour both get the picked value, so they are equal after a
				// colour change.
				changed.colorDraw = color;
				post(changed);
			}
		}, throwable -> {});
		viewCustomization.changedTextureRotation().subscribe(rotation -> {
			// Rotation needs a texture. Without one the change is dropped and the material stays
			// as it is.
			if (material != null && material.texture != null) {
				final ItemMaterial changed = new ItemMaterial(material);
				// A new Texture is built from the current one, keeping its scale and replacing
				// only the rotation.
				changed.texture = new Texture(material.texture, material.texture.scale, rotation);
				post(changed);
			}
		}, throwable -> {});
		viewCustomization.changedTextureScale().subscribe(scale -> {
			if (material != null && material.texture != null) {
				final ItemMaterial changed = new ItemMaterial(material);
				// The mirror of the rotation case: the rotation is kept and only the scale is
				// replaced.
				changed.texture = new Texture(material.texture, scale, material.texture.rotate);
				post(changed);
			}
		}, throwable -> {});
	}

	public void setMaterial(Item item, ItemMaterial material) {
		this.item = item;
		// The adapter works on its own ItemMaterial built from the argument. A null material turns
		// every change handler into a no-op.
		this.material = material == null ? null : new ItemMaterial(material);
		this.materialOriginal = this.material;
		this.actionOriginal = null;
		this.previousEvent = null;
		viewTextures.setMaterial(material);
		viewCustomization.setTextureRotationAndScale(material == null ? null : material.texture);
		// Without a material, the colour control shows a fixed default colour.
		viewCustomization.setColor(material == null ? 0xFFFFFFFF : material.getColorInt(), false);
	}

	/**
	 * Goes back from a texture list to the groups; false when there is nothing to go back to.
	 */
	public boolean back() {
		return viewTextures.back();
	}

	public Observable<Boolean> enteredTextureGroup() {
		return viewTextures.enteredTextureGroup();
	}

	private void post(ItemMaterial changed) {
		// Stored before the early return, so later changes build on this one even when nothing is
		// posted.
		material = changed;
		if (item == null || bus == null) {
			return;
		}
		// The first change builds the undo action from materialOriginal. The second and later
		// changes reuse it, so undoing any of them goes back to the loaded state.
		if (actionOriginal == null) {
			actionOriginal = new MaterialAction(item, materialOriginal, true, builtInDataManager);
		}
		// The assignment inside the call keeps this event as previousEvent for the next post.
		bus.post(previousEvent = new EditorHistoryChangedEvent(new MaterialAction(item, changed, false, builtInDataManager), actionOriginal, previousEvent));
	}

	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is keyed by its own view object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View view = views[position];
		// Views are shared for the adapter's whole life. A page view that still has a parent is
		// not added again, because adding a view that has a parent throws.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Detaching the view lets instantiateItem add it again later.
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
