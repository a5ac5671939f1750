/*
 * A single injectable instance that opens a URL from an activity. It does nothing for a missing
 * activity or an empty URL.
 */
package com.obrera.library.widget.openlink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens a link: the app's own links (host app.example) start the current activity afresh with the
 * link, where the app's view-intent handling routes it to a screen; other links go to the browser.
 */
@Singleton
public class OpenLink {

	private static final String APP_HOST = "app.example";

	@Inject
	public OpenLink() {
	}

	public void open(Activity activity, String url) {
		if (activity == null || url == null || url.isEmpty()) {
			return;
		}
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The host is compared ignoring case. A URL without a host gives null, which never
		// matches.
		if (APP_HOST.equalsIgnoreCase(uri.getHost())) {
			// The intent targets the caller's own activity class. The flags start a new task and
			// clear the old one, so the back stack is replaced.
			intent.setClass(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			HelperMessage.show(activity, R.string.error_no_app_for_link);
		}
	}
}
