/*
 * Subclass of the support DrawerLayout. The constructors only forward to it, and closeDrawer wraps
 * closeDrawers.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.util.AttributeSet;

/**
 * Support DrawerLayout with a close call that tells whether a drawer was open.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Closes any open drawer; returns true when one was open.
	 */
	public boolean closeDrawer() {
		// The open state is read before closeDrawers runs, and a drawer on either the start or the
		// end side counts.
		boolean open = isDrawerOpen(GravityCompat.START) || isDrawerOpen(GravityCompat.END);
		closeDrawers();
		return open;
	}
}
