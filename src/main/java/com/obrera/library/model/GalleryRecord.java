/*
 * Parses one public gallery record either from a server reply or from a Bundle, and writes it back
 * with toBundle using the same keys. The raw tag ids are kept so the Bundle can round-trip, while
 * tags holds only the ids that BuiltInDataManager resolves. getImageSize and getImageUri derive a
 * display size from the stored dimensions and add it to the image link.
 */
package com.obrera.library.model;

import android.graphics.PointF;
import android.os.Bundle;

import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of the public gallery ("ideas" or "projects"): its page link, its image with the
 * image's own size, its likes and its tags. The server record keys are the Bundle keys.
 */
public class GalleryRecord {
    public final Long id;
    public final String type;
    public final String title;
    public final int totalLikes;
    public final Tag[] tags;
    private final long[] tagIds;
    private final String uri;
    private final String image;
    private final int width;
    private final int height;

    public GalleryRecord(JSONObject object, BuiltInDataManager builtInDataManager) throws JSONException {
        JSONArray list = object.optJSONArray("tags");
        // A missing tags array gives an empty id array, so the loop never reads the absent list.
        long[] ids = new long[list == null ? 0 : list.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getLong(i);
        }
        id = object.getLong("id");
        type = object.getString("type");
        // The null default keeps a missing title null. Missing likes, width or height become 0.
        title = object.optString("title", null);
        totalLikes = object.optInt("likes");
        uri = object.getString("uri");
        image = object.getString("image");
        width = object.optInt("width");
        height = object.optInt("height");
        tagIds = ids;
        tags = findTags(builtInDataManager, ids);
    }

    public GalleryRecord(Bundle bundle, BuiltInDataManager builtInDataManager) {
        id = bundle.getLong("id");
        type = bundle.getString("type");
        title = bundle.getString("title");
        totalLikes = bundle.getInt("likes");
        uri = bundle.getString("uri");
        image = bundle.getString("image");
        width = bundle.getInt("width");
        height = bundle.getInt("height");
        // toBundle always writes the tags array, so a record that went through toBundle keeps its
        // ids.
        tagIds = bundle.getLongArray("tags");
        tags = findTags(builtInDataManager, tagIds);
    }

    private static Tag[] findTags(BuiltInDataManager builtInDataManager, long[] ids) {
        List<Tag> list = new ArrayList<>();
        for (Tag tag : builtInDataManager.getTags(ids)) {
            // Unresolved ids are dropped, so tags can be shorter than tagIds.
            if (tag != null) list.add(tag);
        }
        return list.toArray(new Tag[list.size()]);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("type", type);
        bundle.putString("title", title);
        bundle.putInt("likes", totalLikes);
        bundle.putString("uri", uri);
        bundle.putString("image", image);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putLongArray("tags", tagIds);
        return bundle;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The image's own size for null, else the size of the given width at the image's aspect ratio.
     */
    public PointF getImageSize(Integer width) {
        if (width == null) {
            return new PointF(this.width, height);
        }
        // For example, an 800x600 image asked for width 400 gives 400x300. An unknown stored width
        // of 0 gives a square.
        return new PointF(width, this.width <= 0 ? width : (float) width * height / this.width);
    }

    public String getImageUri(PointF size) {
        // A missing or non-positive size returns the plain image link.
        if (size == null || size.x <= 0 || size.y <= 0) {
            return image;
        }
        // Adds to any existing query. For example, a.jpg?v=1 with size 400x300.4 gives
        // a.jpg?v=1&w=400&h=300.
        return image + (image.contains("?") ? "&" : "?") + "w=" + Math.round(size.x) + "&h=" + Math.round(size.y);
    }
}
