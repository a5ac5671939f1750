/*
 * Builds one row of a fixed-size icon, a title that fills the remaining width and a forward arrow.
 * setCategory fills the row for a category and shows a placeholder. It then asks the category
 * manager to load the icon into a new BitmapTarget, which tints the bitmap with the catalog icon
 * colour when it arrives.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.drawable.Placeholder;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog category row: icon and title, with an arrow when it opens. A header row that does
 * not open has its title in the active colour; in flat lists (search results) the title shows
 * the whole category path.
 */
public class CatalogCategoryView extends LinearLayout {
	private final ImageView viewIcon;
	private final TextView viewTitle;
	private final ImageView viewArrow;

	public CatalogCategoryView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final int size = getResources().getDimensionPixelSize(R.dimen.catalog_category_image_size);
		viewIcon = new ImageView(context);
		addView(viewIcon, new LayoutParams(size, size));
		viewTitle = new TextView(context);
		viewTitle.setSingleLine(true);
		viewTitle.setEllipsize(TextUtils.TruncateAt.END);
		// Half the icon size of padding on each side separates the title from the icon and the
		// arrow.
		viewTitle.setPadding(size / 2, 0, size / 2, 0);
		// Zero width with weight 1 gives the title all the space left over, so long titles
		// ellipsize instead of pushing the arrow out.
		addView(viewTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		viewArrow = new ImageView(context);
		viewArrow.setImageDrawable(Drawable.vector(context, R.drawable.icon_forward, ContextCompat.getColor(context, R.color.catalog_icon)));
		addView(viewArrow);
	}

	/**
	 * Returns the target that receives the icon; the caller registers it.
	 */
	public BitmapTarget setCategory(CatalogCategory category, CatalogCategoryManager catalogCategoryManager, boolean clickable, boolean flat) {
		String title = category.title;
		if (flat) {
			final List<String> titles = new ArrayList<>();
			for (CatalogCategory parent : catalogCategoryManager.getTreePath(category)) {
				titles.add(parent.title);
			}
			// Joins the titles in getTreePath's order, e.g. "Furniture / Chairs".
			title = TextUtils.join(" / ", titles);
		}
		viewTitle.setText(title);
		viewTitle.setTextColor(ContextCompat.getColor(getContext(), clickable ? R.color.drawer_text : R.color.catalog_icon_active));
		viewArrow.setVisibility(clickable ? VISIBLE : GONE);
		// The placeholder replaces any icon left from a previous category while the new one loads.
		viewIcon.setImageDrawable(Placeholder.small24(getContext()));
		final BitmapTarget target = new BitmapTarget() {
			@Override
			public void onLoadSuccess(Bitmap bitmap) {
				viewIcon.setImageDrawable(Drawable.tint(new BitmapDrawable(getResources(), bitmap), ContextCompat.getColor(getContext(), R.color.catalog_icon)));
			}
		};
		// The same target is handed to getIcon and returned, so the caller can register it.
		catalogCategoryManager.getIcon(category.icon, target);
		return target;
	}
}
