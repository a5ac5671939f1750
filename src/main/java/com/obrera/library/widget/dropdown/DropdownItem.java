/*
 * A Pair of id and title strings; int ids are stored as their decimal text.
 */
package com.obrera.library.widget.dropdown;

import android.util.Pair;

/**
 * A dropdown entry: first is its id, second its title. DROPDOWN_SEPARATOR draws a divider.
 */
public class DropdownItem extends Pair<String, String> {

	/**
	 * The adapter tests for it by reference, so a separate item built with two nulls is a normal
	 * row.
	 */
	public static final DropdownItem DROPDOWN_SEPARATOR = new DropdownItem(null, null);

	public DropdownItem(String id, String title) {
		super(id, title);
	}

	public DropdownItem(int id, String title) {
		this(String.valueOf(id), title);
	}
}
