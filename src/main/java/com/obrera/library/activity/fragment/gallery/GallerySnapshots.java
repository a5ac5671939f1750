/*
 * A Gallery subclass whose only code returns the record type "ideas".
 */
package com.obrera.library.activity.fragment.gallery;

/**
 * The gallery of "ideas" records.
 */
public class GallerySnapshots extends Gallery {
	@Override
	protected String getRecordType() {
		return "ideas";
	}
}
