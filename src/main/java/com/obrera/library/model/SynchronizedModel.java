/*
 * Base row for records synced with a server, holding a uid, an owner id and flags for local edits
 * and deletion.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizedModel extends Model {
    @Column(name = "uid")
    public String uid = null;
    @Column(name = "user_id")
    public long userId;
    @Column(name = "modified_locally")
    public boolean modifiedLocally = false;
    @Column(name = "deleted")
    public boolean deleted = false;

    public SynchronizedModel() {
    }

    /**
     * Copies the uid and both flags; userId is left at its default.
     */
    public SynchronizedModel(SynchronizedModel model) {
        uid = model.uid;
        modifiedLocally = model.modifiedLocally;
        deleted = model.deleted;
    }

    /**
     * Reads the uid under the key from getJSONUidField, which subclasses can override; a missing
     * key throws JSONException.
     */
    public void setUidFromJSONObject(JSONObject data) throws JSONException {
        uid = data.getString(getJSONUidField());
    }

    public String getJSONTmpIdField() {
        return "tmpId";
    }

    public String getJSONUidField() {
        return "id";
    }
}
