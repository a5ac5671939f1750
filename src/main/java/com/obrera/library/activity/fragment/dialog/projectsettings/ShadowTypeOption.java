/*
 * Pairs a shadow type string with its localized label, which is resolved once in the constructor.
 * The label is returned by toString, which list adapters that call toString will display.
 */
package com.obrera.library.activity.fragment.dialog.projectsettings;

import android.content.Context;

import com.obrera.library.R;

/**
 * A shadow type (one of ShadowMapBatch.SHADOW_TYPE_*) with its label for the dropdown.
 */
class ShadowTypeOption {

	/**
	 * Public so the caller can read the chosen type back from the selected option.
	 */
	public final String shadowType;
	private final String title;

	ShadowTypeOption(Context context, String shadowType) {
		this.shadowType = shadowType;
		// The literal is the receiver of equals, so a null type does not throw; null or any
		// unmatched string falls through to the vsm_soft_2 label.
		this.title = context.getString(
				"NONE".equals(shadowType) ? R.string.shadow_type_none :
				"SIMPLE".equals(shadowType) ? R.string.shadow_type_simple :
				"SIMPLE_SOFT".equals(shadowType) ? R.string.shadow_type_simple_soft :
				"VSM_SOFT_1".equals(shadowType) ? R.string.shadow_type_vsm_soft_1 : R.string.shadow_type_vsm_soft_2);
	}

	@Override
	public String toString() {
		return title;
	}
}
