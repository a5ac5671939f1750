/*
 * Builds the whole popup in code. A vertical container holds the header row, a column for extra
 * header views, a tab row and a content frame; it sits inside this FrameLayout, which has the
 * elevation and the white background. Subclasses fill it through the protected setters, and the
 * additional buttons and tab row stay hidden until used. setContentAlpha fades only the container,
 * so the background on this view stays fully drawn while the content fades in.
 */
package com.obrera.library.widget.popupview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obrera.library.R;
import com.obrera.library.widget.TabLayout;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;

/**
 * Popup paper: a header (back arrow and title, two additional buttons, close), header views, a
 * hidden tab row and the content. The content part fades separately from the paper, so the
 * paper can be revealed first.
 */
public class PopupView extends FrameLayout {

	private static final int COLOR_ICON = 0xFF616161;

	/**
	 * Holds everything except the background, which is why alpha is applied here.
	 */
	private final LinearLayout viewContainer;
	private final LinearLayout viewHeaderViews;
	private final FrameLayout viewContent;
	private final TextView viewTitle;
	private final ImageButton buttonClose;
	private final ImageButton[] buttonsAdditional = new ImageButton[2];
	private final TabLayout viewTabLayout;
	/**
	 * Cached once so that dp can convert without looking up resources again.
	 */
	private final float density;
	private boolean canClose = true;

	public PopupView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;

		viewContainer = new LinearLayout(context);
		viewContainer.setOrientation(LinearLayout.VERTICAL);
		addView(viewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout viewHeader = new LinearLayout(context);
		viewHeader.setGravity(Gravity.CENTER_VERTICAL);
		// A 48dp minimum keeps the header's height even when the title and buttons are hidden.
		viewHeader.setMinimumHeight(dp(48));
		viewContainer.addView(viewHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		viewTitle = new TextView(context);
		viewTitle.setTextColor(0xFF424242);
		viewTitle.setTypeface(viewTitle.getTypeface(), Typeface.BOLD);
		viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		viewTitle.setSingleLine(true);
		viewTitle.setEllipsize(TextUtils.TruncateAt.END);
		viewTitle.setGravity(Gravity.CENTER_VERTICAL);
		viewTitle.setCompoundDrawablePadding(dp(8));
		viewTitle.setPadding(dp(16), 0, dp(8), 0);
		// Width 0 with weight 1 gives the title whatever space the buttons leave. Long titles are
		// cut with an ellipsis at the end.
		viewHeader.addView(viewTitle, new LinearLayout.LayoutParams(0, dp(48), 1f));

		// The additional buttons are added before close, so they sit to its left, with index 0
		// leftmost.
		for (int i = 0; i < buttonsAdditional.length; i++) {
			viewHeader.addView(buttonsAdditional[i] = createButton(context), new LinearLayout.LayoutParams(dp(48), dp(48)));
			// Hidden until setupButtonAdditional shows them.
			buttonsAdditional[i].setVisibility(GONE);
		}
		buttonClose = createButton(context);
		buttonClose.setImageDrawable(Drawable.vector(context, R.drawable.icon_close, COLOR_ICON));
		viewHeader.addView(buttonClose, new LinearLayout.LayoutParams(dp(48), dp(48)));

		viewHeaderViews = new LinearLayout(context);
		viewHeaderViews.setOrientation(LinearLayout.VERTICAL);
		viewContainer.addView(viewHeaderViews, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		viewTabLayout = new TabLayout(context);
		// Starts hidden. Subclasses reach it through getViewTabLayout.
		viewTabLayout.setVisibility(GONE);
		viewContainer.addView(viewTabLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		viewContent = new FrameLayout(context);
		viewContainer.addView(viewContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The elevation gives this view its shadow, under the white background.
		ViewCompat.setElevation(this, dp(4));
		setBackground(true);
	}

	int dp(int value) {
		// Truncates instead of rounding: 48 at density 1.5 gives 72, and 5 gives 7, not 8.
		return (int) (value * density);
	}

	private ImageButton createButton(Context context) {
		ImageButton button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setScaleType(android.widget.ImageView.ScaleType.CENTER);
		return button;
	}

	/**
	 * The anchor's left edge in the window; 0 without an anchor.
	 */
	public static int getViewX(Activity activity, View anchor) {
		if (anchor == null) {
			return 0;
		}
		int[] location = new int[2];
		// getLocationInWindow gives coordinates relative to the window, not the screen.
		anchor.getLocationInWindow(location);
		return location[0];
	}

	protected void setContentView(View view, boolean fullHeight) {
		// Only one content view is held at a time; the previous one is removed.
		viewContent.removeAllViews();
		viewContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, fullHeight ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
		// Full height gives the content frame the remaining height with weight 1 and makes the
		// container fill the popup. A later call with false does not change these layout params
		// back.
		if (fullHeight) {
			viewContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
			viewContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	protected void addHeaderView(View view) {
		viewHeaderViews.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected TabLayout getViewTabLayout() {
		return viewTabLayout;
	}

	/**
	 * With a back listener the title shows a back arrow and a tap on it goes back.
	 */
	protected void setTitle(CharSequence title, OnClickListener back) {
		viewTitle.setText(title);
		// A null back listener clears the click handler. setOnClickListener makes a view
		// clickable, so setClickable has to come after it to leave the title inert.
		viewTitle.setOnClickListener(back);
		viewTitle.setClickable(back != null);
		// The arrow goes at the start side, before the title text, and is removed when there is no
		// back listener.
		TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(viewTitle,
				back == null ? null : Drawable.vector(getContext(), R.drawable.icon_back, R.drawable.icon_forward, COLOR_ICON), null, null, null);
	}

	protected void setButtonCloseVisible(boolean visible) {
		buttonClose.setVisibility(visible ? VISIBLE : GONE);
	}

	protected void setButtonAdditionalVisible(int index, boolean visible) {
		// The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
		buttonsAdditional[index].setVisibility(visible ? VISIBLE : GONE);
	}

	protected void setupButtonAdditional(int index, @DrawableRes int icon, OnClickListener listener) {
		buttonsAdditional[index].setImageDrawable(Drawable.vector(getContext(), icon, COLOR_ICON));
		buttonsAdditional[index].setOnClickListener(listener);
		// Setting a button up also shows it, so no separate call to setButtonAdditionalVisible is
		// needed.
		buttonsAdditional[index].setVisibility(VISIBLE);
	}

	public void setOnCloseClickListener(OnClickListener listener) {
		buttonClose.setOnClickListener(listener);
	}

	protected void setCanClose(boolean canClose) {
		// Only stored here. Callers read it through getCanClose.
		this.canClose = canClose;
	}

	public boolean getCanClose() {
		return canClose;
	}

	/**
	 * Shows the white paper, or leaves the popup see-through.
	 */
	protected void setBackground(boolean visible) {
		setBackgroundColor(visible ? Color.WHITE : Color.TRANSPARENT);
	}

	public void setContentAlpha(float alpha) {
		// Only the container fades, so the white paper of this view stays opaque.
		viewContainer.setAlpha(alpha);
	}
}
