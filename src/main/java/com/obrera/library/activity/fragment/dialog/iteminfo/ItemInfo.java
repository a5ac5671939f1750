/*
 * Dialog fragment that reads an item id and a material-set sku from its arguments and asks
 * BuiltInDataManager for the matching wish-list entry. It fills the view only when the answer
 * arrives, so the subscriber checks getView before touching anything. Image loads are registered
 * with a manager that is destroyed together with the view. The static show methods only post a
 * DialogEvent with these arguments on the bus rather than showing the dialog themselves.
 */
package com.obrera.library.activity.fragment.dialog.iteminfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.builtin.ItemWishList;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import java.util.ArrayList;

import javax.inject.Inject;

import rx.Subscriber;

/**
 * Shows a catalog item with one of its material sets: icon, title and, when it has one, a button
 * that opens the item's link.
 */
public class ItemInfo extends Dialog<Void> {

	private static final String ARGUMENT_ID = "id";
	private static final String ARGUMENT_SKU = "sku";

	@Inject protected BuiltInDataManager builtInDataManager;
	@Inject protected ItemManager itemManager;
	@Inject protected OpenLink openLink;

	/**
	 * Collects the image targets registered while the view lives, so that onDestroyView can
	 * release them.
	 */
	private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

	@Override
	protected View createContentView(ViewGroup root, Bundle savedInstanceState) {
		final View view = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_item_info, root, false);
		final TextView viewText = view.findViewById(R.id.text);
		// The link button is the frame's save button, found in root rather than the inflated
		// content, and it stays hidden until an item with a URL arrives.
		final TextView buttonLink = root.findViewById(R.id.button_save);
		buttonLink.setVisibility(View.GONE);
		((TextView) root.findViewById(R.id.button_cancel)).setText(R.string.close);
		setProgress(getString(R.string.loading_info));

		// The request is a two-element list, id then sku; the sku is null for a catalog item
		// without material sets.
		final ArrayList<String> pair = new ArrayList<>();
		pair.add(getArguments().getString(ARGUMENT_ID));
		pair.add(getArguments().getString(ARGUMENT_SKU));
		builtInDataManager.getWishListItems(pair).subscribe(new Subscriber<ItemWishList[]>() {
			@Override public void onCompleted() {}

			@Override public void onError(Throwable e) {
				// A failed lookup is treated like an empty result, so the missing-info text
				// replaces the progress instead of leaving it spinning.
				onNext(new ItemWishList[0]);
			}

			@Override public void onNext(ItemWishList[] list) {
				// getView is null once the view is destroyed, and the captured views must not be
				// updated then.
				if (getView() == null) {
					return;
				}
				hideProgress();
				if (list.length == 0) {
					viewText.setText(R.string.item_info_missing);
					return;
				}
				// When several entries match, only the first is shown.
				final ItemWishList item = list[0];
				setTitle(item.getTitle(), R.drawable.icon_info, 0xFF616161, true);
				viewText.setText(item.getTitleForList());
				// Registering the target lets bitmapTargetManager.destroy release it if the icon
				// arrives after the view is gone.
				itemManager.getIcon(item.getItemId(), bitmapTargetManager.register(new BitmapTargetImageView((ImageView) view.findViewById(R.id.image))));
				final String url = item.getUrl();
				// A null or empty URL keeps the link button hidden.
				if (url != null && !url.isEmpty()) {
					buttonLink.setVisibility(View.VISIBLE);
					buttonLink.setText(R.string.item_info_open_link);
					// getActivity is read when the button is clicked, not when the item arrives.
					buttonLink.setOnClickListener(v -> openLink.open(getActivity(), url));
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		bitmapTargetManager.destroy();
	}

	/**
	 * For a catalog entry, which has no chosen material set yet: its first set is shown.
	 */
	public static void show(Bus bus, CatalogItem item) {
		// The first key of materialSets in iteration order is taken; missing metadata, a null map
		// or an empty map gives a null sku.
		String sku = item.metadata == null || item.metadata.materialSets == null || item.metadata.materialSets.isEmpty()
				? null : item.metadata.materialSets.keySet().iterator().next();
		show(bus, item.id, sku);
	}

	/**
	 * For a placed item: only furniture has info, shown with the item's material set.
	 */
	public static void show(Bus bus, BuiltInDataManager builtInDataManager, Item item) {
		if (builtInDataManager.hasInfo(item)) {
			// The cast relies on hasInfo returning true only for ItemNs items; any other type
			// would throw ClassCastException.
			ItemNs itemNs = (ItemNs) item;
			show(bus, itemNs.getModelId(), itemNs.getMaterialSet().sku);
		}
	}

	private static void show(Bus bus, String id, String sku) {
		Bundle arguments = new Bundle();
		arguments.putString(ARGUMENT_ID, id);
		arguments.putString(ARGUMENT_SKU, sku);
		// The method returns right after posting; showing the dialog is left to the subscriber
		// that handles DialogEvent.
		bus.post(new DialogEvent<>(ItemInfo.class, arguments));
	}
}
