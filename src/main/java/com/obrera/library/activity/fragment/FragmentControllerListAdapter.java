/*
 * Flattens folders, an optional "new item" row and items into one list of typed rows for a grid
 * RecyclerView. Subclasses create and bind the folder and item views. Every change to the source
 * lists rebuilds the rows in reset() and notifies the whole data set. The span lookup set in the
 * constructor lets the padding and spacer rows span the grid so folders and items start on
 * separate rows.
 */
package com.obrera.library.activity.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.widget.Recyclable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FragmentControllerListAdapter<Item, Folder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerView.RecyclerListener {
	protected static final int VIEW_TYPE_UI_SPACER = 0;
	protected static final int VIEW_TYPE_UI_SPACER_PADDING = 1;
	/**
	 * The base createViewUi returns null for this type, so a subclass that enables the new-item
	 * row needs to override createViewUi to give it a view.
	 */
	protected static final int VIEW_TYPE_UI_ITEM_NEW = 2;

	private static final int VIEW_TYPE_ITEM = 10;
	private static final int VIEW_TYPE_FOLDER = 11;

	/**
	 * Display rows rebuilt from folders and items on every reset; positions in the RecyclerView
	 * index into this list.
	 */
	private final List<InternalItem> list = new ArrayList<>();
	private final List<Item> items = new ArrayList<>();
	private final List<Folder> folders = new ArrayList<>();

	private boolean showNewItem = false;

	public FragmentControllerListAdapter(final GridLayoutManager layoutManager) {
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int result;
				switch (getItemViewType(position)) {
					case VIEW_TYPE_UI_SPACER:
						// The spacer fills the rest of the last folder row; folders start at
						// position 1, after the padding row. With 3 spans and 4 folders the spacer
						// sits at 5: (5-1)%3 is 1, so it takes 2 cells. With 3 folders it takes a
						// full row of 3.
						result = layoutManager.getSpanCount() - (position - 1) % layoutManager.getSpanCount();
						break;
					case VIEW_TYPE_UI_SPACER_PADDING:
						result = layoutManager.getSpanCount();
						break;
					default:
						result = 1;
				}
				return result;
			}
		});
	}

	protected void setEnabledViewNew(boolean show) {
		this.showNewItem = show;
		reset();
	}

	public void appendItems(List<Item> items) {
		this.items.addAll(items);
		reset();
	}
	public void appendItems(Item[] items) {
		appendItems(Arrays.asList(items));
	}

	public void setItems(final Item items[]) {
		// Clearing first and then appending gives one reset and one notification for the
		// replacement.
		this.items.clear();
		appendItems(items);
	}
	public void setItems(List<Item> items) {
		this.items.clear();
		appendItems(items);
	}

	public void setFolders(List<Folder> folders) {
		this.folders.clear();
		this.folders.addAll(folders);

		reset();
	}

	private void reset() {
		list.clear();

		// Row order: folders, then a spacer if there are folders, then the optional new-item row,
		// then items. A padding row goes on top only when some row exists, so an empty adapter
		// reports 0 items.
		for (Folder model : folders)
			list.add(new InternalItem<>(model, VIEW_TYPE_FOLDER));

		if (!folders.isEmpty()) {
			list.add(new InternalItem<>(null, VIEW_TYPE_UI_SPACER));
		}

		if (showNewItem)
			list.add(new InternalItem<>(null, VIEW_TYPE_UI_ITEM_NEW));

		for (Item model : items)
			list.add(new InternalItem<>(model, VIEW_TYPE_ITEM));

		if (!list.isEmpty()) {
			list.add(0, new InternalItem<>(null, VIEW_TYPE_UI_SPACER_PADDING));
		}

		this.notifyDataSetChanged();
	}

	protected List<Folder> getListFolders() {
		// Returns the live backing list, not a copy.
		return folders;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;

		if (viewType == VIEW_TYPE_FOLDER)
			view = createViewFolder(parent);
		else if (viewType == VIEW_TYPE_ITEM)
			view = createViewItem(parent);
		else
			view = createViewUi(parent, viewType);

		if (view == null)
			return null;

		// An anonymous subclass, because RecyclerView.ViewHolder is abstract.
		return new RecyclerView.ViewHolder(view) {};
	}

	protected View createViewUi(ViewGroup container, int viewType) {
		View view = null;
		if (viewType == VIEW_TYPE_UI_SPACER_PADDING || viewType == VIEW_TYPE_UI_SPACER) {
			view = new View(container.getContext());
			if (viewType == VIEW_TYPE_UI_SPACER_PADDING) {
				// Height comes from the item margin dimension, rounded down but at least 1 pixel.
				view.setMinimumHeight((int) Math.max(container.getContext().getResources().getDimension(R.dimen.project_list_item_margin), 1));
			}
		}
		return view;
	}

	protected abstract View createViewFolder(ViewGroup container);
	protected abstract View createViewItem(ViewGroup container);
	protected abstract void bindViewItem(View view, Item item);
	protected abstract void bindFolder(View view, Folder folder);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		InternalItem<?> item = list.get(position);

		// Skips binding when the row's type no longer matches the holder's view type.
		if (item.type != holder.getItemViewType())
			return;

		switch (item.type) {
			case VIEW_TYPE_FOLDER:
				bindFolder(holder.itemView, (Folder) item.model);
				break;
			case VIEW_TYPE_ITEM:
				bindViewItem(holder.itemView, (Item) item.model);
				break;
			case VIEW_TYPE_UI_SPACER_PADDING:
			case VIEW_TYPE_UI_SPACER:
			case VIEW_TYPE_UI_ITEM_NEW:
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		return list.get(position).type;
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);

		View view = holder.itemView;

		// Lets views that hold resources release them when the RecyclerView recycles their holder.
		if (view != null && view instanceof Recyclable)
			((Recyclable) view).recycle();
	}

	private static class InternalItem<Model> {
		private final int type;
		private final Model model;

		private InternalItem(Model item, int type) {
			this.type = type;
			this.model = item;
		}
	}
}
