/*
 * Holds the row-level logic that each synchronized manager delegates to. saveByUid matches a
 * server record to a stored row by uid, then by local id, and deletes, skips or overwrites that
 * row. findChanged lists the rows to upload. The two JSON helpers write and read the identifying
 * fields. The static changed set is shared by all managers and the Synchronization runner, which
 * reads it to decide which change events to post.
 */
package com.obrera.library.api.synchronization;

import com.activeandroid.query.Select;
import com.obrera.library.model.Project;
import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.SynchronizedModelWithUpdateDate;
import com.obrera.library.model.User;
import com.obrera.library.services.utility.Formatter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row side of synchronization shared by the managers: server records carry the uid under
 * getJSONUidField and, in replies to an upload, the local id under getJSONTmpIdField.
 */
public class ManagerHelper<T extends SynchronizedModel> {
    /** The types whose rows saveByUid saved or deleted; Synchronization reads it at the end of a full run. */
    static final Set<Class<?>> changed = ConcurrentHashMap.newKeySet();

    private final Formatter formatter;
    private final Class<T> type;

    public ManagerHelper(Formatter formatter, Class<T> type) {
        this.formatter = formatter;
        this.type = type;
    }

    /**
     * Applies one server record. A record marked "deleted" removes the row. Local edits not yet
     * uploaded win over a downloaded record; a reply to an upload ("synchronized") clears them.
     */
    public void saveByUid(User user, JSONObject object, Manager<T> manager) {
        try {
            // A fresh instance, used to read the field names. It becomes the new row when no
            // stored row matches.
            T model = type.newInstance();
            String uidField = model.getJSONUidField(), tmpIdField = model.getJSONTmpIdField();
            T found = null;
            if (object.has(uidField) && !object.isNull(uidField)) {
                // Matched by server uid first, scoped to this user.
                found = new Select().from(type).where("user_id = ? AND uid = ?", user.id, object.getString(uidField)).executeSingle();
            }
            // Falls back to the local id. This matches a reply to the upload of a row that had no
            // uid yet, since toJSONObject sent that row's id.
            if (found == null && object.has(tmpIdField) && !object.isNull(tmpIdField)) {
                found = new Select().from(type).where("user_id = ? AND id = ?", user.id, object.getLong(tmpIdField)).executeSingle();
            }
            boolean reply = object.optBoolean("synchronized");
            // A deleted record with no match is ignored and leaves changed untouched.
            if (object.optBoolean("deleted")) {
                if (found != null) {
                    found.delete();
                    changed.add(type);
                }
                return;
            }
            if (found != null) {
                // A row edited offline keeps its edits when a download brings the server copy.
                // Only a reply to its own upload overwrites it.
                if (found.modifiedLocally && !reply) {
                    return;
                }
                model = found;
            } else {
                // A new row is bound to the user. Its uid and other fields come from
                // fromJSONObject.
                model.userId = user.id;
            }
            manager.fromJSONObject(user, model, object);
            if (reply) {
                model.modifiedLocally = false;
                // Projects track data edits with a separate flag, so a reply clears both flags.
                if (model instanceof Project) {
                    ((Project) model).modifiedLocallyData = false;
                }
            }
            model.save();
            // Recorded so that the end of a full run posts the change event for this type.
            changed.add(type);
        } catch (JSONException | InstantiationException | IllegalAccessException e) {
            // Reflection and JSON failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public List<T> findChanged(User user) {
        // Deleted rows are included so their deletion can be uploaded.
        return new Select().from(type).where("user_id = ? AND (modified_locally = 1 OR deleted = 1)", user.id).execute();
    }

    public void fromJSONObject(T model, JSONObject object) throws JSONException {
        model.setUidFromJSONObject(object);
        // udate is read only for models that keep an update date. A record without it leaves the
        // stored date as it was.
        if (model instanceof SynchronizedModelWithUpdateDate && object.has("udate")) {
            ((SynchronizedModelWithUpdateDate) model).setDateUpdated(formatter.date(object.getString("udate")));
        }
    }

    public JSONObject toJSONObject(T model) throws JSONException {
        JSONObject object = new JSONObject();
        // A row the server knows is sent by uid. A new row is sent by its local id, which the
        // reply echoes under the tmp id field so that saveByUid can match it.
        if (model.uid != null) {
            object.put(model.getJSONUidField(), model.uid);
        } else {
            object.put(model.getJSONTmpIdField(), model.getId());
        }
        return object;
    }
}
