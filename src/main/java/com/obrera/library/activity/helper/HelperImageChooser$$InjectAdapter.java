/*
 * Dagger binding that creates HelperImageChooser through its no-argument constructor; it declares
 * no dependencies and injects no fields.
 */
package com.obrera.library.activity.helper;

import dagger.internal.Binding;

public final class HelperImageChooser$$InjectAdapter extends Binding<HelperImageChooser> {

	public HelperImageChooser$$InjectAdapter() {
		super("com.obrera.library.activity.helper.HelperImageChooser", "members/com.obrera.library.activity.helper.HelperImageChooser", true, HelperImageChooser.class);
	}

	@Override
	public HelperImageChooser get() {
		final HelperImageChooser result = new HelperImageChooser();
		return result;
	}
}
