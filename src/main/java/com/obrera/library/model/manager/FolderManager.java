/*
 * Stores folders in the local database through ActiveAndroid queries and exchanges them with the
 * server through a ManagerHelper. A local save flags the folder as changed, posts a
 * FolderChangeEvent and starts a sync. The Manager overrides read server records into folders and
 * list changed folders for upload. Every query is scoped to the user's id and skips rows marked
 * deleted.
 */
package com.obrera.library.model.manager;

import com.activeandroid.query.Select;
import com.obrera.library.api.synchronization.ManagerHelper;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.model.Folder;
import com.obrera.library.model.User;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * Folders of projects (type 1) and snapshots (type 2), kept per user and synchronized like
 * projects: the server record holds "name" and "type" besides the uid and update date.
 */
@Singleton
public class FolderManager extends Manager implements com.obrera.library.api.synchronization.Manager<Folder> {

    /**
     * Posted after a folder is created, renamed or removed, and when the user changes.
     */
    public static class FolderChangeEvent {}

    private final Bus bus;
    /**
     * Lazy, so the Synchronization instance is obtained only on the first save or delete.
     */
    private final Lazy<Synchronization> synchronization;
    private final ManagerHelper<Folder> helper;

    @Inject
    public FolderManager(Bus bus, Lazy<Synchronization> synchronization, Formatter formatter) {
        this.bus = bus;
        this.synchronization = synchronization;
        // The helper is bound to Folder and does the shared record work: lookup by uid, finding
        // changed rows and building the base JSON. This class adds only the name and type fields.
        this.helper = new ManagerHelper<>(formatter, Folder.class);
    }

    /**
     * Nothing is removed here; only the change event is posted.
     */
    public void clear() {
        bus.post(new FolderChangeEvent());
    }

    public Folder getById(User user, long id) {
        return new Select().from(Folder.class).where("user_id = ? AND id = ? AND deleted != 1", UserManager.getUserId(user), id).executeSingle();
    }

    public Folder getByUid(User user, long uid) {
        // The uid column is compared as text, so the long is turned into its decimal string first.
        return new Select().from(Folder.class).where("user_id = ? AND uid = ? AND deleted != 1", UserManager.getUserId(user), String.valueOf(uid)).executeSingle();
    }

    public Observable<List<Folder>> getForType(final User user, final int type) {
        return RxUtils.background(subscriber -> {
            // Titles sort case-insensitively through SQLite's NOCASE collation.
            List<Folder> list = new Select().from(Folder.class)
                .where("user_id = ? AND type = ? AND deleted != 1", UserManager.getUserId(user), type)
                .orderBy("title COLLATE NOCASE")
                .execute();
            subscriber.onNext(list);
            subscriber.onCompleted();
        });
    }

    public void createNew(User user, String title, int type) {
        Folder model = new Folder();
        model.title = title;
        model.type = type;
        save(user, model);
    }

    /**
     * Stores the folder as changed locally and starts its upload; anonymous folders stay local.
     */
    public void save(User user, Folder model) {
        // The owner is reset from the given user on every save, so saving under another user moves
        // the folder to that user.
        model.userId = UserManager.getUserId(user);
        model.modifiedLocally = true;
        model.dateUpdatedLocally = new Date();
        model.save();
        bus.post(new FolderChangeEvent());
        // Sync errors are swallowed, leaving the local save and its modifiedLocally flag in place.
        synchronization.get().synchronize(model).subscribe(dummy -> {}, error -> {});
    }

    /**
     * Anonymous folders are removed at once; others are marked deleted until the server knows.
     */
    public void delete(Folder model) {
        if (model.userId == UserManager.ANONYMOUS_USER_ID) {
            model.delete();
        } else {
            // The row stays in the table, but every query here filters it out with deleted != 1.
            model.deleted = true;
            model.save();
            synchronization.get().synchronize();
        }
    }

    @Override
    public void synchronize(User user, JSONObject object) {
        // A server record is matched to a local folder by uid and filled in through
        // fromJSONObject, with this manager passed as the callback.
        helper.saveByUid(user, object, this);
    }

    @Override
    public List<Folder> synchronize(User user) {
        // Returns the folders with local changes, as the helper selects them, so they can be
        // uploaded.
        return helper.findChanged(user);
    }

    @Override
    public void fromJSONObject(User user, Folder model, JSONObject object) throws JSONException {
        helper.fromJSONObject(model, object);
        // The server's "name" maps to title. A missing "name" or "type" key throws JSONException.
        model.title = object.getString("name");
        model.type = object.getInt("type");
    }

    @Override
    public JSONObject toJSONObject(User user, Folder model) throws JSONException {
        JSONObject object = helper.toJSONObject(model);
        object.put("name", model.title);
        object.put("type", model.type);
        return object;
    }
}
