/*
 * Immutable message built only through the static factories. The two update forms carry optional
 * text and no link of their own, while message carries text and an optional link. isSticky and
 * getUri both key off the update flag, and getContent resolves the text on each call from the
 * activity's locale.
 */
package com.obrera.library.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.obrera.library.R;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.services.utility.AndroidApplication;

import java.util.Map;

/**
 * A message the server has for this app: texts by language code and a link. An update request
 * links to the app in the store and stays until the app is updated.
 */
public class UserMessage {
    public final long id;
    private final Map<String, String> content;
    private final String uri;
    private final boolean update;

    private UserMessage(long id, Map<String, String> content, String uri, boolean update) {
        this.id = id;
        this.content = content;
        this.uri = uri;
        this.update = update;
    }

    public static UserMessage update(long id) {
        return new UserMessage(id, null, null, true);
    }

    public static UserMessage update(long id, Map<String, String> content) {
        return new UserMessage(id, content, null, true);
    }

    public static UserMessage message(long id, Map<String, String> content, String uri) {
        return new UserMessage(id, content, uri, false);
    }

    /**
     * True exactly for messages made by an update factory; plain messages report false.
     */
    public boolean isSticky() {
        return update;
    }

    /**
     * The text in the device's language, else in English, else any; an update request without text
     * gets the standard one.
     */
    public CharSequence getContent(Activity activity, LanguageManager languageManager) {
        String text = null;
        // The non-empty check is what lets the last fallback take the first value without failing;
        // the map's iteration order decides which text that is.
        if (content != null && !content.isEmpty()) {
            text = content.get(languageManager.getLocale(activity).getLanguage());
            if (text == null) text = content.get(LanguageManager.LANGUAGE_DEFAULT);
            if (text == null) text = content.values().iterator().next();
        }
        // Stored text is parsed as HTML markup; only a message that has no text at all gets the
        // resource string.
        return text == null ? activity.getString(R.string.user_message_update) : Html.fromHtml(text);
    }

    public Uri getUri(Context context) {
        if (update) {
            return AndroidApplication.getStoreUri(context);
        }
        // An update ignores any stored link. A null or empty link yields null, so callers must
        // handle a message with no link.
        return uri == null || uri.isEmpty() ? null : Uri.parse(uri);
    }
}
