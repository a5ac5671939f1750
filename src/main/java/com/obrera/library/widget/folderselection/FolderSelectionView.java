/*
 * A folder row TextView with a folder icon on the left; setFolder fills it with the folder's
 * enlarged title above a localized modified date.
 */
package com.obrera.library.widget.folderselection;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.Folder;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.drawable.Drawable;

public class FolderSelectionView extends TextView {
	private Folder model = null;

	@SuppressWarnings("deprecation")
	public FolderSelectionView(Context context) {
		super(context);

		setCompoundDrawablesWithIntrinsicBounds(Drawable.vector(context, R.drawable.icon_folder, 0xff616161), null, null, null);
		int padding = (int) context.getResources().getDimension(R.dimen.folder_selection_padding);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setPadding(padding, 0, 0, 0);
		setCompoundDrawablePadding(padding);
		// Uses AbsListView.LayoutParams with a fixed height so the view can serve directly as a
		// list row.
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.folder_selection_view_height)));
		setBackgroundResource(R.drawable.folder_selection_view_background);
	}

	public void setFolder(Folder model, Formatter formatter) {
		this.model = model;
		// model must be non-null. The title is HTML-escaped before it is embedded, and
		// String.valueOf turns a null title into the text "null". The label and the formatted date
		// are inserted unescaped.
		setText(Html.fromHtml("<big><font color=\"#444444\">"+TextUtils.htmlEncode(String.valueOf(model.title))+"</font></big>" + "<br />" + getResources().getString(R.string.modified) + ": " + formatter.dateForCurrentLanguage(getContext(), model.getDateUpdatedForUser())));
	}

	public Folder getFolder() {
		return model;
	}
}
