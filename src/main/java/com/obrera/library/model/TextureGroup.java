/*
 * Holds a group id with either a literal title or a string resource. Each constructor fills
 * exactly one of them and leaves the other null or 0.
 */
package com.obrera.library.model;

import android.content.Context;
import android.support.annotation.StringRes;

import com.obrera.library.model.manager.TextureManager;

/**
 * A group of textures; the group of the user's own textures is titled from a resource.
 */
public class TextureGroup implements TextureManager.TextureSource {
    public final String id;
    private final String title;
    @StringRes
    private final int titleRes;

    public TextureGroup(String id, String title) {
        this.id = id;
        this.title = title;
        this.titleRes = 0;
    }

    public TextureGroup(String id, @StringRes int titleRes) {
        this.id = id;
        this.title = null;
        this.titleRes = titleRes;
    }

    public String getTitle(Context context) {
        // A literal title wins; otherwise the resource is resolved through the given context on
        // every call.
        return title != null ? title : context.getString(titleRes);
    }
}
