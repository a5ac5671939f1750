/*
 * A swatch grid of the textures in one group. Textures are matched by name, not by identity, so a
 * copy of the texture in use is still marked.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import com.obrera.library.model.Texture;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

/**
 * The textures of one group; the one in use is marked.
 */
public class TexturesAdapter extends MaterialViewsAdapter<Texture> {
	private Texture selected = null;

	public TexturesAdapter(Formatter formatter, BitmapTargetManager bitmapTargetManager) {
		super(formatter, bitmapTargetManager);
	}

	public void setSelected(Texture texture) {
		selected = texture;
		notifyDataSetChanged();
	}

	@Override
	void bind(MaterialView view, Texture model, String title) {
		view.setTexture(model, title);
	}

	@Override
	boolean isSelected(Texture model) {
		// A null selection or a texture without a name marks nothing.
		return selected != null && model.name != null && model.name.equals(selected.name);
	}
}
