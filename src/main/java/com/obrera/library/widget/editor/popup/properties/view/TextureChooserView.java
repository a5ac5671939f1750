/*
 * Lets the user pick a texture on a two-column grid in two levels, first the texture groups and
 * then the textures of the tapped group, by swapping the RecyclerView's adapter. The chosen
 * texture is held in one field and marked in whichever adapter is shown. Picks go out through
 * changed(). enteredTextureGroup() emits true when a group opens and false when back() returns to
 * the groups.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.adapter.TextureGroupsAdapter;
import com.obrera.library.widget.editor.popup.properties.adapter.TexturesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public class TextureChooserView extends RecyclerView {

	private final PublishSubject<Texture> subject = PublishSubject.create();
	private final PublishSubject<Boolean> subjectTextureGroup = PublishSubject.create();
	private final TextureManager textureManager;
	private final TexturesAdapter adapterTextures;
	private final TextureGroupsAdapter adapterGroups;
	/**
	 * The current choice, shared by both adapters so the mark survives switching levels.
	 */
	private Texture texture = null;

	public TextureChooserView(Context context, Formatter formatter, BitmapTargetManager bitmapTargetManager, TextureManager textureManager) {
		super(context);

		this.textureManager = textureManager;

		setLayoutManager(new GridLayoutManager(getContext(), 2));
		final int padding = getResources().getDimensionPixelSize(R.dimen.editor_popup_content_padding);
		setPadding(padding, 0, padding, 0);

		final List<TextureGroup> list = new ArrayList<>();
		// The user-texture group comes first in the list, but only when user textures exist.
		if(textureManager.getTexturesUser().length > 0) {
			list.add(textureManager.getTextureGroupOfUserTextures());
		}

		Collections.addAll(list, textureManager.getTextureGroups(false));

		// Titles match the group array by index.
		final String[] titles = new String[list.size()];
		for(int i = 0; i < list.size(); i++) {
			titles[i] = list.get(i).getTitle(context);
		}

		adapterTextures = new TexturesAdapter(formatter, bitmapTargetManager);
		adapterGroups = new TextureGroupsAdapter(formatter, bitmapTargetManager);
		adapterGroups.setList(list.toArray(new TextureGroup[list.size()]), titles, null);

		adapterGroups.materialChanged().subscribe(new Subscriber<TextureGroup>() {
			@Override public void onCompleted() {}
			@Override public void onError(Throwable e) {}
			@Override
			public void onNext(TextureGroup model) {
				setGroup(model);
			}
		});
		// A tapped texture becomes the selection and is emitted at once; the view stays on the
		// texture level.
		adapterTextures.materialChanged().subscribe(new Subscriber<Texture>() {
			@Override public void onCompleted() {}
			@Override public void onError(Throwable e) {}
			@Override
			public void onNext(Texture model) {
				adapterTextures.setSelected(texture = model);
				subject.onNext(texture);
			}
		});
	}

	public void setMaterial(ItemMaterial material) {
		// Returns to the group level with the material's texture marked; a null material clears
		// the choice.
		adapterGroups.setSelected(texture = material == null ? null : material.texture);
		setAdapter(adapterGroups);
	}

	private void setGroup(TextureGroup model) {
		// Textures are fetched from the manager again each time a group opens.
		final Texture[] list = textureManager.getTextures(model, true);
		adapterTextures.setList(list, new String[]{model.getTitle(getContext()), null}, null);
		adapterTextures.setSelected(texture);
		setAdapter(adapterTextures);
		subjectTextureGroup.onNext(true);
	}

	/**
	 * Returns true when it moved from textures back to groups, and false when already at the group
	 * level, so the caller can handle back itself.
	 */
	public boolean back() {
		if(getAdapter() == adapterTextures) {
			adapterGroups.setSelected(texture);
			setAdapter(adapterGroups);
			subjectTextureGroup.onNext(false);
			return true;
		}
		return false;
	}

	public Observable<Texture> changed() {
		return subject;
	}

	public Observable<Boolean> enteredTextureGroup() {
		return subjectTextureGroup;
	}
}
