/*
 * A row that shows one floor: a title, a menu button and a drag handle. Clicking the title while
 * the row is inactive makes it active and notifies the listener. The menu offers rename, duplicate
 * and remove, and the flags from setButtons decide whether duplicate and remove are shown. In
 * read-only mode the menu is hidden and the drag handle is kept GONE. resetColors recolours all
 * three parts whenever the title's state changes or setActive runs, and the default background
 * depends on whether the row is active. The setters return this so they can be chained.
 */
package com.obrera.library.widget.editor.popup.floors.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.widget.HelperViewState;
import com.obrera.library.widget.ImageButtonWithStates;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.TextViewWithStates;
import com.obrera.library.widget.drawable.Drawable;

public class FloorView extends FrameLayout {

	/**
	 * Of these callbacks, this class calls only onFloorActive, onFloorEdit, onFloorClone and
	 * onFloorDelete.
	 */
	public interface OnFloorModifyListener {
		void onFloorActive(ItemFloor itemFloor);
		void onFloorPositionChange(ItemFloor itemFloor, int endPosition, int originalPosition);
		void onFloorEdit(ItemFloor itemFloor);
		void onFloorClone(ItemFloor itemFloor);
		void onFloorDelete(ItemFloor itemFloor);
		void onFloorCreate(ItemFloor itemFloor);
	}

	private TextViewWithStates titleView = null;
	private ImageButtonWithStates buttonMenu = null;
	private ImageButtonWithStates grabButton = null;

	private final boolean readOnly;
	private FloorView.OnFloorModifyListener listener = null;

	private ItemFloor itemFloor = null;
	/**
	 * clone and delete are read only when the menu opens; active decides the default background
	 * and whether a title click does anything.
	 */
	private boolean clone = false;
	private boolean delete = false;
	private boolean active = false;

	public FloorView(final Context context, boolean readOnly) {
		super(context);

		inflate(context, R.layout.view_floor, this);

		titleView = (TextViewWithStates) findViewById(R.id.floor_title);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Clicking a row that is already active does nothing, so the listener is not
				// notified twice.
				if (!active) {
					setActive(true);
					if (listener != null) {
						listener.onFloorActive(itemFloor);
					}
				}
			}
		});
		// A state change on the title recolours the menu and grab buttons as well, so pressing the
		// title highlights the whole row.
		titleView.setOnDrawableStateChangedListener(new TextViewWithStates.OnDrawableStateChangedListener() {
			@Override
			public void onStateChanged() {
				resetColors();
			}
		});

		buttonMenu = (ImageButtonWithStates) findViewById(R.id.button_menu);
		grabButton = (ImageButtonWithStates) findViewById(R.id.grab_button);

		this.readOnly = readOnly;
		// In read-only mode the menu is removed and the title's right margin is set to zero; the
		// grab button is never given its icon.
		if (readOnly) {
			buttonMenu.setVisibility(View.GONE);
			FrameLayout.LayoutParams params = (LayoutParams) titleView.getLayoutParams();
			params.rightMargin = 0;
			titleView.setLayoutParams(params);
		} else {
			// Only the menu button gets its own state listener; the grab button changes colour
			// only through resetColors.
			final ImageButtonWithStates button = buttonMenu;
			setOnDrawableStateForButton(button);

			buttonMenu.setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_menu, ContextCompat.getColor(getContext(), R.color.item_properties_label)));
			buttonMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A new popup is built on every click, so it uses the current clone and delete
					// flags.
					PopupMenuTinted popupMenu = new PopupMenuTinted(getContext(), v, R.menu.floor, R.color.popupmenu_icon, new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							final int action = item.getItemId();
							if (action == R.id.action_rename) {
								if (listener != null) {
									listener.onFloorEdit(itemFloor);
								}
								return true;
							}
							if (action == R.id.action_duplicate) {
								if (listener != null) {
									listener.onFloorClone(itemFloor);
								}
								return true;
							}
							if (action == R.id.action_remove) {
								if (listener != null) {
									listener.onFloorDelete(itemFloor);
								}
								return true;
							}
							// Unknown items return false, so the click is reported as not handled.
							return false;
						}
					});
					popupMenu.setIcon(getContext(), R.id.action_rename, R.drawable.icon_edit);
					// For example, setButtons(true, false) shows duplicate and hides remove.
					popupMenu.setIcon(getContext(), R.id.action_duplicate, R.drawable.icon_clone).setVisible(clone);
					popupMenu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash).setVisible(delete);
					popupMenu.show();
				}
			});

			grabButton.setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_drag_handle, ContextCompat.getColor(getContext(), R.color.item_properties_label)));
		}
	}

	/**
	 * In read-only mode the handle stays GONE whatever value is passed.
	 */
	public void setGrabButtonVisibility(int visibility) {
		grabButton.setVisibility(readOnly ? GONE : visibility);
	}

	private void setOnDrawableStateForButton(final ImageButtonWithStates button) {
		button.setOnDrawableStateChangedListener(new ImageButtonWithStates.OnDrawableStateChangedListener() {
			@Override
			public void onStateChanged() {
				// When the menu button is hovered it uses catalog_icon_active as its background,
				// while the hovered title uses main_theme_color.
				final boolean hover = HelperViewState.getStateActive(button);
				Drawable.tint(button.getDrawable(), hover ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.item_properties_label));
				button.setBackgroundColor(hover ? ContextCompat.getColor(getContext(), R.color.catalog_icon_active) : getDefaultColor());
			}
		});
	}

	private void setActive(final boolean active) {
		this.active = active;
		resetColors();
		invalidate();
	}

	private void resetColors() {
		// The title's state alone decides the colours of all three children.
		final boolean hover = HelperViewState.getStateActive(titleView);
		titleView.setTextColor(hover ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.item_properties_text));

		final int color = hover ? ContextCompat.getColor(getContext(), R.color.main_theme_color) : getDefaultColor();
		buttonMenu.setBackgroundColor(color);
		titleView.setBackgroundColor(color);

		final int iconColor = hover ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.item_properties_label);
		buttonMenu.setDrawableColor(iconColor);
		grabButton.setBackgroundColor(color);
		grabButton.setDrawableColor(iconColor);
	}

	/**
	 * Does not recolour or rebuild anything; the new flags take effect the next time the menu
	 * opens.
	 */
	public FloorView setButtons(final boolean clone, final boolean delete) {
		this.clone = clone;
		this.delete = delete;
		return this;
	}

	private int getDefaultColor() {
		// An active row gets main_theme_color mixed with white by Colors.blendColors at a ratio of
		// 0.25f; an inactive row gets plain white.
		return active ? Colors.blendColors(ContextCompat.getColor(getContext(), R.color.main_theme_color), Color.WHITE, 0.25f) : Color.WHITE;
	}

	/**
	 * A null floor clears the title, and the null is still passed to the listener callbacks.
	 */
	public FloorView setItemFloor(final ItemFloor itemFloor, final boolean active) {
		this.itemFloor = itemFloor;
		titleView.setText(itemFloor == null ? null : itemFloor.title);
		setActive(active);
		return this;
	}

	/**
	 * Despite its name, this sets the listener for every callback the view fires, not only
	 * activation.
	 */
	public FloorView setOnFloorActiveListener(final OnFloorModifyListener listener) {
		this.listener = listener;
		return this;
	}
}
