/*
 * Contract each synchronized manager meets: apply one downloaded record, list the rows to upload,
 * and convert one row to and from JSON.
 */
package com.obrera.library.api.synchronization;

import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager whose rows are synchronized with the server: applies one server record, lists the
 * rows to upload and converts a row to and from its JSON record.
 */
public interface Manager<T extends SynchronizedModel> {
    /**
     * Applies one downloaded or reply record to the given user's rows.
     */
    void synchronize(User user, JSONObject object);

    /**
     * Returns the user's rows that still need uploading.
     */
    List<T> synchronize(User user);

    void fromJSONObject(User user, T model, JSONObject object) throws JSONException;

    JSONObject toJSONObject(User user, T model) throws JSONException;
}
