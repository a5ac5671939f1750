/*
 * Base for the swatch grids. It holds a list of models of type T with optional titles and creates
 * a MaterialView cell for each. Subclasses draw one model in bind and decide its highlight in
 * isSelected. Every cell tap is emitted through one shared subject.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A grid of material swatches; titles, when given, go under the swatches by position. A tap
 * emits the model through materialChanged.
 */
abstract class MaterialViewsAdapter<T> extends RecyclerView.Adapter<MaterialViewsAdapter.Holder> {
	private final Formatter formatter;
	private final BitmapTargetManager bitmapTargetManager;
	/**
	 * A PublishSubject, so only subscribers present at the moment of a tap receive it.
	 */
	private final PublishSubject<T> subject = PublishSubject.create();
	/**
	 * Stored as Object[] and cast back to T in onBindViewHolder. A null list becomes an empty
	 * array, so the count is 0.
	 */
	private Object[] list = new Object[0];
	private String[] titles = null;
	/**
	 * Package-visible so that subclasses can read the room passed to setList.
	 */
	ItemRoom itemRoom = null;

	MaterialViewsAdapter(Formatter formatter, BitmapTargetManager bitmapTargetManager) {
		this.formatter = formatter;
		this.bitmapTargetManager = bitmapTargetManager;
	}

	public void setList(T[] list, String[] titles, ItemRoom itemRoom) {
		this.list = list == null ? new Object[0] : list;
		this.titles = titles;
		this.itemRoom = itemRoom;
		notifyDataSetChanged();
	}

	public Observable<T> materialChanged() {
		return subject;
	}

	@Override
	public int getItemCount() {
		return list.length;
	}

	@Override
	public int getItemViewType(int position) {
		// The view type only records whether titles exist, and it picks the titled MaterialView in
		// onCreateViewHolder. All cells in one list share the same type.
		return titles == null ? 0 : 1;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(new MaterialView(parent.getContext(), viewType == 1, R.dimen.material_image_big, formatter, bitmapTargetManager));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(Holder holder, int position) {
		final T model = (T) list[position];
		final MaterialView view = (MaterialView) holder.itemView;
		// titles may be shorter than the list: with 5 models and 3 titles, the last two cells have
		// no title.
		bind(view, model, titles != null && position < titles.length ? titles[position] : null);
		view.setSelected(isSelected(model));
		// Replaced on every bind, so a reused cell emits the model it currently shows.
		view.setOnClickListener(clicked -> subject.onNext(model));
	}

	abstract void bind(MaterialView view, T model, String title);

	boolean isSelected(T model) {
		// By default nothing is highlighted.
		return false;
	}

	static class Holder extends RecyclerView.ViewHolder {
		Holder(MaterialView view) {
			super(view);
		}
	}
}
