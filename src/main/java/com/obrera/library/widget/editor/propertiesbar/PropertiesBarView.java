/*
 * Shows a floating bar of up to three round buttons (rotate around Y, rotate around X, move
 * up/down), each placed at a fixed offset from one shared bar position. showForItem picks from the
 * item's type whether the bar appears and which buttons show. The touch helpers call back into
 * setRotating/rotate or setMovingUpDown/moveUpDown, which pass the gesture to the HelperEditor
 * when one is set and hide the other buttons while it lasts. The helpers read the stored bar
 * position through getBarPosition, and onMeasure clamps it inside the view.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.drawable.CircleWithBorderDrawable;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.helper.HelperEditor;

public class PropertiesBarView extends FrameLayout {

	/**
	 * The item the bar was last shown for; hide() acts only while this is non-null and clears it.
	 */
	private Item item = null;
	private HelperEditor helper = null;
	private boolean for3D = false;

	private final View buttonRotateAroundY, buttonRotateAroundX, buttonMoveUpDown;
	private final View[] buttons;
	private final RotationHelper helperRotationY, helperRotationX;
	private final MoveUpDownHelper helperMoveUpDown;
	/**
	 * position is the bar anchor in this view's coordinates; the other three are button offsets
	 * from it, set once in the constructor.
	 */
	private final PointF position = new PointF(), positionRotateY = new PointF(), positionRotateX = new PointF(), positionMoveUpDown = new PointF();

	public PropertiesBarView(Context context) {
		this(context, null);
	}

	public PropertiesBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PropertiesBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflate(context, R.layout.view_properties_bar, this);

		// The array holds all three buttons, so the background loop and hideButtons cover each
		// one.
		buttons = new View[]{
			buttonRotateAroundY = setupPropertiesButton(R.id.button_rotate_around_y, R.drawable.icon_rotate_around_y),
			buttonRotateAroundX = setupPropertiesButton(R.id.button_rotate_around_x, R.drawable.icon_rotate_around_x),
			buttonMoveUpDown = setupPropertiesButton(R.id.button_move_up_down, R.drawable.icon_up_down),
		};

		for (View button : buttons) {
			button.setBackground(new CircleWithBorderDrawable(0xFF98A0AB, (int)getResources().getDimension(R.dimen.drawer_border_size)));
		}

		// Passing null still makes each button clickable, while the touch listeners installed next
		// handle the actual gestures.
		buttonRotateAroundX.setOnClickListener(null);
		buttonRotateAroundY.setOnClickListener(null);
		buttonMoveUpDown.setOnClickListener(null);

		helperRotationY = new RotationHelper(buttonRotateAroundY, this, true);
		helperRotationX = new RotationHelper(buttonRotateAroundX, this, false);
		helperMoveUpDown = new MoveUpDownHelper(buttonMoveUpDown, this);

		// size is half a button; for a 48 px button it is 24, which puts the Y-rotation button 72
		// px right and 24 px above the anchor.
		float size = getResources().getDimension(R.dimen.properties_button) / 2;

		// button offsets relative to the bar position, in half button sizes
		positionRotateY.set(3.0f * size, -1.0f * size);
		positionRotateX.set(2.0f * size, 1.0f * size);
		positionMoveUpDown.set(-5.0f * size, -1.0f * size);

		// The bar stays invisible until showForItem is first called.
		setVisibility(View.INVISIBLE);
	}

	private View setupPropertiesButton(int id, int drawable) {
		PropertiesButtonView button = findViewById(id);

		if (drawable > 0) {
			button.setImageDrawable(Drawable.vector(getContext(), drawable, null));
		}

		return button;
	}

	public void setFor3D(boolean set) {
		this.for3D = set;
	}

	public void showForItem(Item item, PointF position) {
		// Points, and walls whose parent is not a room, hide the bar; every other item, and also
		// null, shows it.
		if (item != null && ((item instanceof ItemPoint) || (item instanceof ItemWall && !(item.getParentItem() instanceof ItemRoom)))) {
			hide();
		} else {
			this.item = item;
			resetButtons();
			// The buttons are placed before the bar becomes visible, so they never show at stale
			// offsets.
			setBarXY(position.x, position.y);
			setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (item != null) {
			// Sets GONE, unlike the INVISIBLE start state; isHidden counts both as hidden.
			setVisibility(View.GONE);
			item = null;
		}
	}

	public boolean isHidden() {
		return getVisibility() != View.VISIBLE;
	}

	public void setHelper(HelperEditor helper) {
		this.helper = helper;
	}

	void rotate(float angle, boolean aroundY) {
		if (helper == null) {
			return;
		}
		helper.rotate(angle, aroundY);
	}

	/**
	 * A non-null value starts a rotation and shows only the dragged button; null ends it.
	 */
	void setRotating(Boolean aroundY) {
		hideButtons();
		if (aroundY != null) {
			(aroundY ? buttonRotateAroundY : buttonRotateAroundX).setVisibility(View.VISIBLE);
			if (helper != null) {
				helper.rotateStart(aroundY);
			}
		} else {
			if (helper != null) {
				helper.rotateEnd();
			}
			// RotationHelper moved the dragged button under the finger, so re-applying the stored
			// anchor puts it back at its offset.
			setBarXY(position.x, position.y);
			resetButtons();
		}
	}

	void setMovingUpDown(boolean start) {
		hideButtons();
		if (helper != null) {
			if (start) {
				// On start HelperEditor is told to begin a move, with false, and only the move
				// button is shown again.
				helper.moveStart(false);
				buttonMoveUpDown.setVisibility(View.VISIBLE);
			} else {
				helper.moveEnd();
			}
		}
	}

	void moveUpDown(float valueY) {
		if (helper != null) {
			helper.moveUpDown(valueY);
		}
	}

	/**
	 * Stores the anchor and places each button at the anchor plus its own offset.
	 */
	void setBarXY(float x, float y) {
		position.set(x, y);
		buttonRotateAroundY.setX(positionRotateY.x + x);
		buttonRotateAroundY.setY(positionRotateY.y + y);
		buttonRotateAroundX.setX(positionRotateX.x + x);
		buttonRotateAroundX.setY(positionRotateX.y + y);
		buttonMoveUpDown.setX(positionMoveUpDown.x + x);
		buttonMoveUpDown.setY(positionMoveUpDown.y + y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// X stays between 5 half-sizes, so the move button's left edge is not below 0, and the
		// width minus the Y button's width and offset. With width 1000 and a 48 px button that
		// range is 120 to 880. Y stays at least one half-size, and below the height minus one
		// half-size, or three half-sizes when the X button shows.
		int x = (int) Math.max(-positionMoveUpDown.x, Math.min(position.x, MeasureSpec.getSize(widthMeasureSpec) - buttonRotateAroundY.getMeasuredWidth() - positionRotateY.x));
		float half = getResources().getDimension(R.dimen.properties_button) / 2;
		int y = (int) Math.max(-positionRotateY.y, Math.min(position.y, MeasureSpec.getSize(heightMeasureSpec) - half - (isRotateAroundXVisible() ? half * 2 : 0)));

		// Re-places the buttons only when the value changed; cutting a fraction off in the int
		// cast also counts as a change.
		if (x != position.x || y != position.y) {
			setBarXY(x, y);
		}
	}

	@NonNull
	PointF getBarPosition(@NonNull PointF buffer) {
		buffer.set(position);
		return buffer;
	}

	private boolean isRotateAroundXVisible() {
		// The X-rotation button applies only in 3D mode and only to ItemPr items.
		return for3D && item instanceof ItemPr;
	}

	private void resetButtons() {
		// && binds tighter than ||: ItemNs items other than windows, or any ItemPr; the move
		// button also needs 3D mode.
		boolean canMoveAndRotate = item instanceof ItemNs && !(item instanceof ItemWindow) || item instanceof ItemPr;

		buttonMoveUpDown.setVisibility(for3D && canMoveAndRotate ? View.VISIBLE : View.GONE);
		buttonRotateAroundY.setVisibility(canMoveAndRotate ? View.VISIBLE : View.GONE);
		buttonRotateAroundX.setVisibility(isRotateAroundXVisible() ? View.VISIBLE : View.GONE);

		// Asks for a new layout so onMeasure clamps the anchor again, since its Y limit depends on
		// whether the X button shows.
		requestLayout();
	}

	private void hideButtons() {
		for (View button : buttons) {
			button.setVisibility(View.GONE);
		}
	}
}
