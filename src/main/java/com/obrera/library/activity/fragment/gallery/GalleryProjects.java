/*
 * A Gallery subclass whose only code returns the record type "projects".
 */
package com.obrera.library.activity.fragment.gallery;

/**
 * The gallery of "projects" records.
 */
public class GalleryProjects extends Gallery {
	@Override
	protected String getRecordType() {
		return "projects";
	}
}
