/*
 * Shows one material swatch: a sized image that is either a flat colour with its formatted caption
 * or a texture bitmap loaded asynchronously, plus an optional title strip. The background comes
 * from the selected, round-size and inactive-border flags, and resetBackground recomputes it
 * whenever any of them changes. With a title, a switch in the strip toggles floor or ceiling
 * visibility for the room. The listener from setOnCheckedChangedListener is attached only when
 * setTitle sees such a material. Each new material or texture first unregisters the previous
 * bitmap target, so a late load cannot overwrite the current image.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.Compatibility;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.drawable.InsetWithoutPaddingDrawable;
import com.obrera.library.widget.drawable.Placeholder;

public class MaterialView extends FrameLayout {

	private final BitmapTargetManager bitmapTargetManager;
	private final int imageSize;
	private final boolean withTitle;
	private View viewImageContainer;
	private MaterialImageView viewImage;
	private TextView viewTitleColor;
	private TextView viewTitleMaterial;
	private final Formatter formatter;
	/**
	 * Pending texture load, kept so the next call can unregister it.
	 */
	private BitmapTarget target = null;
	/**
	 * Created only when withTitle is true; every use checks it for null.
	 */
	private SwitchCompat viewCheckbox = null;
	private final Drawable placeholder;
	private CompoundButton.OnCheckedChangeListener listener = null;
	private boolean borderInactiveVisible = false;
	private boolean selected = false;

	public MaterialView(Context context, boolean withTitle, @DimenRes int size, Formatter formatter, BitmapTargetManager bitmapTargetManager) {
		super(context);
		inflate(context, R.layout.view_material, this);
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.placeholder = Placeholder.small(getContext());
		this.bitmapTargetManager = bitmapTargetManager;

		viewImageContainer = findViewById(R.id.image_container);
		viewImage = (MaterialImageView) findViewById(R.id.image);
		viewTitleColor = (TextView) findViewById(R.id.title_color);
		viewTitleMaterial = (TextView) findViewById(R.id.title_material);

		viewTitleMaterial.setVisibility(withTitle ? VISIBLE : GONE);

		{
			FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) viewImageContainer.getLayoutParams());
			params.topMargin = withTitle ? (int) getResources().getDimension(R.dimen.title_material_margin) : 0;
			viewImageContainer.setLayoutParams(params);
		}
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewImage.getLayoutParams();
			// The dimension resource gives the square image side in pixels, which is also used as
			// the requested bitmap size.
			params.width = imageSize = (int) getResources().getDimension(size);
			params.height = imageSize;
			viewImage.setLayoutParams(params);
		}
		this.formatter = formatter;
		this.withTitle = withTitle;

		// Runs after viewImage and viewImageContainer are found, because resetBackground reads
		// both.
		setSelected(false);

		// A strip laid over the top margin holds the switch; tapping anywhere on the strip flips
		// the switch.
		if(withTitle) {
			FrameLayout layout = new FrameLayout(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.title_material_margin)
			);
			layout.setPadding(0, (int) getResources().getDimension(R.dimen.title_material_margin_text), 0, 0);
			addView(layout, params);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewCheckbox.setChecked(!viewCheckbox.isChecked());
				}
			});

			viewCheckbox = Compatibility.createSwitchCompat(context, false);

			params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
			);

			params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			params.bottomMargin = (int) (2 * getResources().getDimension(R.dimen.drawer_border_size));

			int padding = (int) getResources().getDimension(R.dimen.drawer_border_size);
			viewCheckbox.setPadding(padding, 0, padding, 0);

			layout.addView(viewCheckbox, params);

			// Stays hidden until setupCheckbox receives a non-null listener.
			viewCheckbox.setVisibility(View.GONE);
		}
	}

	public MaterialView setBorderInactiveVisible(boolean visible) {
		borderInactiveVisible = visible;
		resetBackground();
		return this;
	}

	public MaterialView setRoundSize(int roundSize) {
		viewImage.setRoundSize(roundSize);
		resetBackground();
		return this;
	}

	/**
	 * The listener is detached before setChecked, so restoring the saved state is not reported as
	 * a user change; a null listener also hides the switch.
	 */
	private void setupCheckbox(CompoundButton.OnCheckedChangeListener listener, boolean checked) {
		if(viewCheckbox != null) {
			viewCheckbox.setOnCheckedChangeListener(null);
			viewCheckbox.setChecked(checked);
			viewCheckbox.setVisibility(listener == null ? View.GONE : View.VISIBLE);
			viewCheckbox.setOnCheckedChangeListener(listener);
		}
	}

	public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		resetBackground();
	}

	/**
	 * Selected takes priority over the inactive border. A rounded image gets the active drawable
	 * inset by 1 pixel, and a square one gets the flat active colour.
	 */
	private void resetBackground() {
		if(selected) {
			if(viewImage.getRoundSize() > 0) {
				viewImageContainer.setBackground(new InsetWithoutPaddingDrawable(
					ContextCompat.getDrawable(getContext(), R.drawable.background_material_view_active),
					1)
				);
			}
			else {
				viewImageContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.catalog_icon_active));
			}
		}
		else if(borderInactiveVisible) {
			viewImageContainer.setBackground(new InsetWithoutPaddingDrawable(
				ContextCompat.getDrawable(getContext(), R.drawable.background_material_view_with_border),
				getResources().getDimensionPixelSize(R.dimen.material_padding)
			));
		}
		else {
			viewImageContainer.setBackground(null);
		}
	}

	public MaterialView setMaterial(ItemMaterial material, String title) {
		return setMaterial(material, title, null);
	}
	/**
	 * itemRoom is read only for materials named floor or ceil, and it must be non-null when such a
	 * material comes with a title.
	 */
	public MaterialView setMaterial(ItemMaterial material, String title, ItemRoom itemRoom) {
		if(material.texture != null) {
			setTexture(material.texture, null);
		}
		else {
			// Plain colour path: cancel any texture load, then draw the colour; without a
			// formatter, the colour caption is left as it was.
			bitmapTargetManager.unregister(target);
			int color = material.getColorInt();
			viewImage.setMaterial((Bitmap) null, color, imageSize);
			if(formatter != null) {
				viewTitleColor.setTextColor(Colors.getTextColorForBackground(color));
				viewTitleColor.setText(formatter.color(color));
				viewTitleColor.setVisibility(VISIBLE);
			}
		}
		setTitle(title, material, itemRoom);
		return this;
	}

	/**
	 * First resets the switch to hidden and unchecked, then shows it only for floor or ceil,
	 * checked when that surface is not hidden; a room with its ceiling hidden therefore shows an
	 * unchecked switch.
	 */
	private void setTitle(String title, ItemMaterial material, ItemRoom itemRoom) {
		if(withTitle) {
			setupCheckbox(null, false);
			viewTitleMaterial.setText(title);
			if(title != null && material != null) {
				if("floor".equals(material.name)) {
					setupCheckbox(listener, !itemRoom.getFloorHidden());
				}
				else if("ceil".equals(material.name)) {
					setupCheckbox(listener, !itemRoom.getCeilingHidden());
				}
			}
		}
	}

	public MaterialView setTexture(TextureManager.TextureSource model, String title) {
		// Clears the title and hides the switch; setMaterial sets its own title afterwards.
		setTitle(title, null, null);
		bitmapTargetManager.unregister(target);

		final TextureManager manager = TextureManager.getInstance();

		// The user-texture group and the create-texture entry have no image of their own, so the
		// first user texture is used instead; if there are none, nothing is loaded and the image
		// stays unchanged.
		if(manager.getTextureGroupOfUserTextures() == model || manager.getTextureCreateUserTexture() == model) {
			Texture[] textures = manager.getTexturesUser();
			if(textures.length > 0) {
				model = textures[0];
			}
			else {
				model = null;
			}
		}

		if(model != null) {
			// A placeholder on a light grey background is shown until the diffuse map arrives.
			viewImage.setMaterial(placeholder, 0xFFE0E2E2, imageSize);
			manager.getBitmap(
				model, "diffuse", imageSize,
				bitmapTargetManager.register(target = new BitmapTarget() {
					@Override
					public void onLoadSuccess(Bitmap bitmap) {
						viewImage.setMaterial(bitmap, null, imageSize);
					}
				})
			);
			viewTitleColor.setVisibility(View.GONE);
		}

		return this;
	}
}
