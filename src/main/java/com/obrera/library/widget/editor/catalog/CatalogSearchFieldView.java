/*
 * Builds the search row, an icon followed by a one-line text input. Every text change of the input
 * is republished as a String through a PublishSubject that CatalogSearch subscribes to. setActive
 * is the only switch: it clears, shows or hides the row and moves focus and the keyboard to the
 * input. The row starts hidden.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrera.library.R;
import com.obrera.library.services.Keyboard;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The search field shown above the catalog while searching. Items dragged over it are not
 * pasted into it.
 */
public class CatalogSearchFieldView extends LinearLayout {
	private final EditText viewInput;
	/**
	 * Emits the full text after every edit. A PublishSubject keeps nothing, so a subscriber sees
	 * only edits made after it subscribed.
	 */
	private final PublishSubject<String> subject = PublishSubject.create();

	public CatalogSearchFieldView(Context context, HelperEditorDragItem helperEditorDragItem) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setVisibility(GONE);

		final ImageView viewIcon = new ImageView(context);
		viewIcon.setImageDrawable(Drawable.vector(context, R.drawable.icon_search, ContextCompat.getColor(context, R.color.catalog_icon)));
		addView(viewIcon);

		viewInput = new EditText(context);
		viewInput.setSingleLine(true);
		viewInput.setInputType(InputType.TYPE_CLASS_TEXT);
		viewInput.setHint(R.string.search_catalog);
		// Returning true for an item drag takes the event away from the EditText, which would
		// otherwise accept the drop as text. Other drags get false and keep the default handling.
		viewInput.setOnDragListener((view, event) -> helperEditorDragItem.isItemDrag(event));
		viewInput.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				// Also fires for setText, so clearing the field in setActive(false) emits an empty
				// string.
				subject.onNext(s.toString());
			}
		});
		// Zero width with weight 1 lets the input take all the width left after the icon.
		addView(viewInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	Observable<String> changed() {
		return subject;
	}

	/**
	 * Shows the field with the keyboard, or clears and hides it.
	 */
	void setActive(boolean active) {
		if (!active) {
			viewInput.setText("");
		}
		setVisibility(active ? View.VISIBLE : View.GONE);
		if (active) {
			// Focus comes first, so the keyboard request below targets a focused input.
			viewInput.requestFocus();
		}
		Keyboard.setVisible(viewInput, active);
	}
}
