/*
 * Single-method contract; SnapshotView implements recycle() by recycling both of its image views.
 */
package com.obrera.library.widget;

public interface Recyclable {
	
	void recycle();
}
