/*
 * Classifies an incoming app link by its path segments. It answers whether the link is the gallery
 * or a gallery type, and which idea record it names. getProjectHash resolves a project hash either
 * straight from the link or, for a projects gallery record, through GalleryRecordManager. All
 * checks read the segment list computed once in the constructor.
 */
package com.obrera.library.api;

import android.content.Context;
import android.net.Uri;

import com.obrera.library.model.manager.GalleryRecordManager;

import java.util.Collections;
import java.util.List;

import rx.Observable;

/**
 * Reads the app's links: /gallery, /gallery/&lt;type&gt;, /gallery/ideas/&lt;record&gt;,
 * /gallery/projects/&lt;record&gt; and project links carrying the project hash as "key".
 */
public class UriHandler {
    private final Uri uri;
    private final List<String> segments;

    public UriHandler(Uri uri) {
        this.uri = uri;
        // A null uri gives no segments, so every check below answers false or null.
        this.segments = uri == null ? Collections.<String>emptyList() : uri.getPathSegments();
    }

    public boolean isGalleryUri() {
        return segments.size() == 1 && isGallery();
    }

    public boolean isGalleryTypeUri(String type) {
        return segments.size() == 2 && isGallery() && type.equals(segments.get(1));
    }

    public String getSnapshotUri() {
        return getRecord("ideas");
    }

    /**
     * The "key" parameter, else the key of a projects gallery record's link; null when neither.
     */
    public Observable<String> getProjectHash(Context context, GalleryRecordManager galleryRecordManager) {
        String key = uri == null ? null : uri.getQueryParameter("key");
        String record = getRecord("projects");
        // An explicit key wins. With no projects record there is nothing to look up, so the result
        // can be just(null).
        if (key != null || record == null) {
            return Observable.just(key);
        }
        // Takes key from the stored record's own link. For example, /gallery/projects/abc loads
        // record abc, and a link to it ending ?key=K gives K. A missing record or link gives null.
        return galleryRecordManager.get("projects", record).map(model -> model == null || model.getUri() == null ? null : Uri.parse(model.getUri()).getQueryParameter("key"));
    }

    private boolean isGallery() {
        // Callers check the size first, so segment 0 always exists here.
        return "gallery".equals(segments.get(0));
    }

    private String getRecord(String type) {
        return segments.size() == 3 && isGallery() && type.equals(segments.get(1)) ? segments.get(2) : null;
    }
}
