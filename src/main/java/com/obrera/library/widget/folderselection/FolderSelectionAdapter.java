/*
 * Adapter for a folder list with one selected position. A tap stores that position and redraws
 * every row.
 */
package com.obrera.library.widget.folderselection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrera.library.model.Folder;
import com.obrera.library.services.utility.Formatter;

import java.util.List;

/**
 * Folder rows for the move-to-folder list; a tap marks the row as the selected folder.
 */
public class FolderSelectionAdapter extends BaseAdapter {

	private final List<Folder> list;
	private final Formatter formatter;
	/**
	 * -1 means no folder is selected. Any other value is an index into list.
	 */
	private int selected = -1;

	public FolderSelectionAdapter(List<Folder> list, Formatter formatter) {
		this.list = list;
		this.formatter = formatter;
	}

	/**
	 * Null until a row is tapped.
	 */
	public Folder getSelected() {
		return selected < 0 ? null : list.get(selected);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Folder getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is reused only when it is already a FolderSelectionView.
		FolderSelectionView view = convertView instanceof FolderSelectionView ? (FolderSelectionView) convertView : new FolderSelectionView(parent.getContext());
		view.setFolder(getItem(position), formatter);
		// Both activated and selected are set, so either state can drive the row's look.
		view.setActivated(position == selected);
		view.setSelected(position == selected);
		// The listener captures this row's position and is replaced every time the row is bound.
		view.setOnClickListener(v -> {
			selected = position;
			notifyDataSetChanged();
		});
		return view;
	}
}
