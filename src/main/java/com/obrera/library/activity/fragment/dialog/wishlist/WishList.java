/*
 * Shows a dialog that lists wish-list entries for the ItemNs objects of a project and can export
 * them to a PDF. show flattens the project into a string list, stores it in a Bundle and posts a
 * DialogEvent on the bus; createContentView reads that list back from the arguments, shows a
 * preloader and asks builtInDataManager for matching entries. When entries arrive they go into a
 * WishListAdapter, and the save button builds a WishListPdf from that adapter's array, writes it
 * to bytes and passes them to helperExportToFile. bitmapTargetManager is shared with the adapter's
 * rows and released in onDestroyView.
 */
package com.obrera.library.activity.fragment.dialog.wishlist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.HelperExportToFile;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.builtin.ItemWishList;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.pdf.WishListPdf;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

public class WishList extends Dialog<Void> {

	@Inject protected BuiltInDataManager builtInDataManager;
	@Inject protected ItemManager itemManager;
	@Inject protected Formatter formatter;
	@Inject protected HelperExportToFile helperExportToFile;
    @Inject protected OpenLink openLink;
    @Inject protected ApplicationConfiguration configuration;

	/**
	 * These views are looked up in createContentView and stay null until it has run.
	 */
	private ListView listView = null;
	private TextView viewMessage = null;
	private Button buttonSave = null;

	private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    private Drawable iconLink = null;
	private final PreloaderContainer preloader = new PreloaderContainer();

	/**
	 * The list alternates model id and material sku, one pair per ItemNs on each non-null floor.
	 * For example, two items where only the first has a material set give [id1, sku1, id2, null].
	 * A null project still posts an event, with an empty list.
	 */
	public static void show(Bus bus, ItemProject itemProject) {
		ArrayList<String> wishlist = new ArrayList<>();

		if (itemProject != null) {
			for (ItemFloor itemFloor : itemProject.getFloorArray()) {
				if (itemFloor == null) {
					continue;
				}
				for (Item item : itemFloor.getChildren()) {
					if (!(item instanceof ItemNs)) {
						continue;
					}
					final ItemNs itemNs = ((ItemNs) item);
					final ItemMaterialSet materialSet = itemNs.getMaterialSet();

					wishlist.add(itemNs.getModelId());
					// A null sku is still added so the id/sku pairs stay aligned.
					wishlist.add(materialSet == null ? null : materialSet.sku);
				}
			}
		}
		final Bundle data = new Bundle();
		data.putStringArrayList("wishlist", wishlist);

		// The dialog is not created here; whoever handles the event receives the Bundle, which
		// createContentView later reads under the same "wishlist" key.
		bus.post(new DialogEvent<Void>(WishList.class, data));
	}

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_360_280;
    }

	@Override
	protected View createContentView(ViewGroup root, Bundle savedInstanceState) {
		// The link icon is created once here and shared by the adapter rows and the PDF builder.
		iconLink = com.obrera.library.widget.drawable.Drawable.vector(getContext(), R.drawable.icon_link, null);

		final ViewGroup viewLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_wishlist, root, false);

		// The preloader stays up until the load below returns something or fails.
		preloader.get(root).show(R.string.loading_items, false);

		// root is the frame from getLayout. Its title is hidden and its save button is reused for
		// PDF export, kept hidden until at least one entry has loaded.
		root.findViewById(R.id.title).setVisibility(View.GONE);
		buttonSave = (Button) root.findViewById(R.id.button_save);
		buttonSave.setText(R.string.save_to_pdf);
		buttonSave.setVisibility(View.GONE);

		listView = (ListView) viewLayout.findViewById(R.id.list);
		viewMessage = (TextView) viewLayout.findViewById(R.id.message);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openLink.open(getActivity(), ((ItemWishList) parent.getAdapter().getItem(position)).getUrl());
			}
		});
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preloader.get(getView()).show(R.string.saving_to_pdf, false);
				// The button only becomes visible after the adapter has been set, so the cast to
				// WishListAdapter finds an adapter here. Build errors go to reportError, which
				// also hides the preloader.
				new WishListPdf(getContext(), configuration, iconLink, itemManager, formatter, ((WishListAdapter)listView.getAdapter()).getItems()).build().subscribe(new Subscriber<PdfDocument>() {
					@Override
					public void onCompleted() {
						//noop
					}

					@Override
					public void onError(Throwable e) {
						reportError(e);
					}

					@Override
					public void onNext(PdfDocument document) {
						saveToFile(document);
					}
				});
			}
		});
		builtInDataManager.getWishListItems(getArguments().getStringArrayList("wishlist")).subscribe(new Subscriber<ItemWishList[]>() {
			@Override
			public void onCompleted() {
				//noop
			}

			@Override
			public void onError(Throwable e) {
				preloader.get(getView()).hide();
				buttonSave.setVisibility(View.GONE);
				viewMessage.setVisibility(View.VISIBLE);
				viewMessage.setText("Error: load failed");
				listView.setVisibility(View.GONE);
			}

			@Override
			public void onNext(ItemWishList[] list) {
				final Activity activity = getActivity();
				// If the fragment has lost its activity, the dialog dismisses itself before
				// touching any views.
				if (activity == null) {
					dismiss();
					return;
				}
				preloader.get(getView()).hide();
				// A null or empty result shows the empty message instead of the list.
				if (list == null || list.length <= 0) {
					buttonSave.setVisibility(View.GONE);
					viewMessage.setVisibility(View.VISIBLE);
					viewMessage.setText(R.string.wishlist_empty);
					listView.setVisibility(View.GONE);
				} else {
					// android.graphics.pdf.PdfDocument needs API 19, so export is offered only
					// from KitKat up.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						buttonSave.setVisibility(View.VISIBLE);
					}
					listView.setAdapter(new WishListAdapter(iconLink, bitmapTargetManager, itemManager, list));
				}
			}
		});
		return viewLayout;
	}


	/**
	 * Shared failure path for both building and saving the PDF: it shows the error with the
	 * throwable's message and hides the saving preloader.
	 */
	private void reportError(Throwable throwable) {
		HelperMessage.showManagerError(getActivity(), new ErrorMessageException(R.string.error_cannot_save_to_pdf, throwable.getMessage()));
		preloader.get(getView()).hide();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void saveToFile(final PdfDocument document) {
		// The document is written to an in-memory buffer and closed before the bytes are exported.
		// The export's completion, error and path are forwarded to the outer subscriber unchanged.
		RxUtils.background(new Observable.OnSubscribe<String>() {
			@Override
			public void call(final Subscriber<? super String> subscriber) {
				try {
					final ByteArrayOutputStream output = new ByteArrayOutputStream();

					document.writeTo(output);
					document.close();

					helperExportToFile.export("wishlist", "pdf", "application/pdf", output.toByteArray()).subscribe(new Subscriber<String>() {
						@Override
						public void onCompleted() {
							subscriber.onCompleted();
						}

						@Override
						public void onError(Throwable e) {
							subscriber.onError(e);
						}

						@Override
						public void onNext(String path) {
							subscriber.onNext(path);
						}
					});
				} catch (IOException e) {
					// A failure in writeTo reaches reportError through the outer subscriber.
					subscriber.onError(e);
				}
			}
		}).subscribe(new Subscriber<String>() {
			@Override
			public void onCompleted() {
				//noop
			}

			@Override
			public void onError(Throwable e) {
				reportError(e);
			}

			@Override
			public void onNext(String path) {
				// On success the saved path is shown and the dialog closes.
				HelperMessage.show(getActivity(), R.string.saved_pdf_to, path);
				dismiss();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Destroying the manager after the superclass releases the targets that the adapter's rows
		// registered.
		bitmapTargetManager.destroy();
	}
}
