/*
 * Handles an ACTION_VIEW intent that started the activity hosting a Projects fragment, and does so
 * at most once across recreation. Links on the app host open a gallery list, a single idea record
 * or a project page. Other view intents, except those with the excluded scheme, are handed to the
 * project import helper. The consumed flag is restored in onActivityCreated and written in
 * onSaveInstanceState, so a recreated activity does not handle the same launch intent again.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.api.UriHandler;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Subscriber;

@Singleton
public class HelperHandleActionView {

	@Inject
	protected Bus bus;
	@Inject
	protected GalleryRecordManager galleryRecordManager;
	@Inject
	protected HelperProjectImport helperProjectImport;

	private boolean consumed = false;

	public void onActivityCreated(final Bundle savedInstanceState) {
		// A null bundle means a fresh start, so consumed becomes false and the intent will be
		// handled.
		consumed = savedInstanceState != null && savedInstanceState.getBoolean("consumedIntent", false);
	}

	public void consume(final Projects projects) {

		final Activity activity = projects.getActivity();
		final Intent intent = activity == null ? null : activity.getIntent();

		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || consumed) {
			return;
		}

		// Set before any branch, so even an intent whose uri matches nothing counts as handled.
		consumed = true;

		final Uri uri = intent.getData();
		final String uriHost = uri == null ? null : uri.getHost();
		final String uriScheme = uri == null ? null : uri.getScheme();

		if ("app.example".equalsIgnoreCase(uriHost)) {

			final UriHandler uriHandler = new UriHandler(uri);
			final ContentRequestBuilder request;

			// Order matters: the ideas gallery check precedes the generic gallery check, and a
			// snapshot uri is tried before falling back to the project hash lookup.
			if (uriHandler.isGalleryTypeUri("ideas")) {
				request = new ContentRequestBuilder(GallerySnapshots.class, null);
			} else if (uriHandler.isGalleryUri() || uriHandler.isGalleryTypeUri("projects")) {
				request = new ContentRequestBuilder(GalleryProjects.class, null);
			} else if (uriHandler.getSnapshotUri() != null) {
				final String type = "ideas";
				final String uriSnapshot = uriHandler.getSnapshotUri();
				// The record arrives asynchronously; errors are dropped and a null record opens
				// nothing.
				galleryRecordManager.get(type, uriSnapshot).subscribe(new Subscriber<GalleryRecord>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(final Throwable e) {
					}

					@Override
					public void onNext(final GalleryRecord galleryRecord) {
						if (galleryRecord != null) {
							new ContentRequestBuilder(galleryRecord, new GalleryRecordManager.ListFilter(galleryRecord.type), null).request();
						}
					}
				});
				return;
			} else {
				uriHandler.getProjectHash(activity, galleryRecordManager).subscribe(new Subscriber<String>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(final Throwable e) {
					}

					@Override
					public void onNext(final String projectHash) {
						if (projectHash != null && uri != null) {
							// The project is opened by its uri, with a Projects request attached
							// as its previous entry.
							new ContentRequestBuilder(uri.toString(), uri.toString(), "", false, null).setPrevious(new ContentRequestBuilder(Projects.class, null)).request();
						}
					}
				});
				return;
			}
			request.request();

		} else if (!"obrera-sourcenext".equalsIgnoreCase(uriScheme)) {
			// importProject receives whether saving is allowed, which is the negation of
			// cannotSave.
			projects.importProject(helperProjectImport.importProject(activity, intent, !projects.cannotSave()));
		}
	}

	public void onSaveInstanceState(final Bundle savedInstanceState) {
		savedInstanceState.putBoolean("consumedIntent", consumed);
	}
}
