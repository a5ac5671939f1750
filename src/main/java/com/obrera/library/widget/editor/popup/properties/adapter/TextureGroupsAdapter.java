/*
 * A swatch grid of texture groups. The highlight is driven by a texture rather than by a group:
 * the group whose id matches that texture's groupId is marked.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

/**
 * The texture groups; the group of the texture in use is marked.
 */
public class TextureGroupsAdapter extends MaterialViewsAdapter<TextureGroup> {
	private Texture selected = null;

	public TextureGroupsAdapter(Formatter formatter, BitmapTargetManager bitmapTargetManager) {
		super(formatter, bitmapTargetManager);
	}

	public void setSelected(Texture texture) {
		selected = texture;
		notifyDataSetChanged();
	}

	@Override
	void bind(MaterialView view, TextureGroup model, String title) {
		view.setTexture(model, title);
	}

	@Override
	boolean isSelected(TextureGroup model) {
		// For example, a texture with groupId "wood" marks the group whose id is "wood". A null
		// selection or a null group id marks nothing.
		return selected != null && model.id != null && model.id.equals(selected.groupId);
	}
}
