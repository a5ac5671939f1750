/*
 * Feeds a ListView from a fixed array of ItemWishList, and getItems hands that same array to the
 * PDF export. getView inflates a row only when none is recycled; the ViewHolder stores itself as
 * the row's tag and binds each entry's title, link icon and item icon. Each holder registers one
 * bitmap target with the shared manager and unregisters the previous one on rebind.
 */
package com.obrera.library.activity.fragment.dialog.wishlist;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.ItemWishList;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;

public class WishListAdapter extends BaseAdapter {

	private final BitmapTargetManager bitmapTargetManager;
	private final ItemManager itemManager;
    private final Drawable iconLink;
	private final ItemWishList[] list;

    public WishListAdapter(Drawable iconLink, BitmapTargetManager bitmapTargetManager, ItemManager itemManager, ItemWishList[] list) {
		this.bitmapTargetManager = bitmapTargetManager;
		this.itemManager = itemManager;
		this.list = list;
        this.iconLink = iconLink;
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public ItemWishList getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, since entries carry no id of their own.
		return position;
	}

	public ItemWishList[] getItems() {
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_wishlist, parent, false);
			// The holder is not kept in a variable because its constructor sets itself as the
			// row's tag, which the next line reads back.
			new ViewHolder((ViewGroup) convertView, iconLink);
		}
		((ViewHolder) convertView.getTag()).bind(bitmapTargetManager, itemManager, getItem(position));
		return convertView;
	}

	private static class ViewHolder {

		private final ImageView viewImage;
		private final TextView viewText;
		private final Drawable iconLink;

		private BitmapTarget target = null;

		private ViewHolder(ViewGroup container, Drawable iconLink) {
			viewImage = (ImageView) container.findViewById(R.id.image);
			viewText = (TextView) container.findViewById(R.id.title);
            this.iconLink = iconLink;

			container.setTag(this);
		}

		private void bind(BitmapTargetManager bitmapTargetManager, ItemManager itemManager, ItemWishList model) {
			viewText.setText(model.getTitleForList());

			// A recycled row drops its previous target first, so the manager holds at most one
			// target per row.
			if (target != null) {
				bitmapTargetManager.unregister(target);
			}
			// The link icon appears at the end of the title only when the entry has a URL.
			viewText.setCompoundDrawablesWithIntrinsicBounds(null, null, model.getUrl() == null ? null : iconLink, null);

			// The new target is stored before getIcon is called, so the next bind of this row can
			// unregister it.
			itemManager.getIcon(model.getItemId(), target = bitmapTargetManager.register(new BitmapTargetImageView(viewImage)));
		}
	}
}
