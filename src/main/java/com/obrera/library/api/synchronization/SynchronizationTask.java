/*
 * Synchronizes a logged-in user's folders and projects between the local managers and the remote
 * API. Called with null, execute pulls remote changes page by page from the date saved for that
 * user and stores the new date. It then uploads local changes, sending new folders in a request of
 * their own before everything else. Called with one model, it uploads only that model. Uploads are
 * grouped into delete, post and put sections with projects and folders arrays, and returned post
 * and put items are merged back through the managers. Calls on one instance are spaced at least a
 * second apart, and failures other than network errors are logged.
 */
package com.obrera.library.api.synchronization;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.model.Folder;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class SynchronizationTask {

    @Inject protected SharedPreferences preferences;
    @Inject protected FolderManager folderManager;
    @Inject protected ProjectManager projectManager;
    @Inject protected ObreRa api;
    @Inject protected Lazy<UserManager> userManager;
    @Inject protected Lazy<LogRecordManager> logManager;
    @Inject protected Bus bus;

    /**
     * Start time of the previous execute call on this instance; used only for throttling.
     */
    private Long last = null;

    public void execute(SynchronizedModel object) {

        // With nobody logged in, there is nothing to synchronize and nothing is throttled or
        // recorded.
        final User user = userManager.get().getLoggedIn();

        if (user == null) {
            return;
        }

        long time = System.currentTimeMillis();

        // Example: if the previous call started 300 ms ago, this sleeps 700 ms. last keeps the
        // time from before the sleep, not after it.
        if (last != null && time - last < 1000) {
            try {
                Thread.sleep(1000 - (time - last));
            } catch (InterruptedException e) {
            }
        }
        last = time;

        String key = getKey(user);

        try {

            if (object == null) {

                try {

                    // Server date saved after this user's last complete download; null if none has
                    // completed yet.
                    String date = preferences.getString(key, null);
                    // This local shadows the throttle field and serves as the paging cursor. It is
                    // null for the first request and is then set from each response's "last"
                    // value.
                    Long last = null;

                    Response response;

                    do {

                        final String s = last == null ? null : String.valueOf(last);

                        // The first page sends only the date; later pages also send the cursor as
                        // a string.
                        response = userManager.get().executeApiWithUser(user, () -> (s == null) ? api.remoteToLocal(date) : api.remoteToLocal(date, s));

                        // A null response ends the call without saving a new date or uploading
                        // anything.
                        if (response == null) {
                            return;
                        }

                        last = processDownloadResponse(response, user);

                    }
                    while (last != null);

                    // The date is written only after every page has been processed, so a failure
                    // partway through leaves the old date, and the next full run downloads from it
                    // again.
                    preferences.edit().putString(key, response.object.getString("date")).apply();

                    // Local changes are uploaded only after the remote changes have been applied.
                    uploadLocal(user);

                } catch (JSONException error) {
                    logManager.get().saveAndPost(new LogRecord("synchronization", null, error)).subscribe();
                }

            } else {

                List<SynchronizedModel> objects = new ArrayList<>();
                objects.add(object);

                // A single model goes through the regular upload path but skips the separate step
                // for new folders.
                upload(objects, user);
            }

        } catch (Throwable e) {
            //Report error if manager set
            if (logManager == null) {
                throw new RuntimeException(e);
            }

            // Network-kind Retrofit errors are dropped without logging; every other failure is
            // saved as a synchronization log record.
            if (!(e instanceof RetrofitError) || ((RetrofitError) e).getKind() != RetrofitError.Kind.NETWORK) {
                logManager.get().saveAndPost(new LogRecord("synchronization", null, e)).subscribe();
            }
        }
    }

    /**
     * Hands each JSON entry, in array order, to the manager's synchronize together with the user.
     */
    private void downloadChanges(JSONArray list, Manager manager, User loggedUser) throws JSONException {

        int l = list.length();

        for (int i = 0; i < l; i++) {
            manager.synchronize(loggedUser, list.getJSONObject(i));
        }
    }

    /**
     * Index 0 holds projects and index 1 holds folders. Empty arrays are left out, and the group
     * is left out when both are empty, so a batch with nothing to send gives an empty request
     * object.
     */
    private void addToParentGroup(String group, JSONArray[] dataByExt, JSONObject parent) {

        try {

            final JSONObject item = new JSONObject();

            if (dataByExt[0].length() > 0) {
                item.put("projects", dataByExt[0]);
            }
            if (dataByExt[1].length() > 0) {
                item.put("folders", dataByExt[1]);
            }

            if (item.length() > 0) {
                parent.put(group, item);
            }

        } catch (JSONException error) {
        }
    }

    /**
     * Sorts each model into delete, post or put. Deleted models go to delete. A model without a
     * uid first takes the uid of its stored copy, if one is found; it goes to put when a uid was
     * found and to post otherwise. A model with a uid goes to put only if modifiedLocally is set
     * and is skipped otherwise. The uid lookup writes into the passed model.
     */
    private JSONObject createUploadData(List<SynchronizedModel> data, User user) {

        JSONArray delete[] = new JSONArray[]{new JSONArray(), new JSONArray()};
        JSONArray post[] = new JSONArray[]{new JSONArray(), new JSONArray()};
        JSONArray put[] = new JSONArray[]{new JSONArray(), new JSONArray()};

        for (SynchronizedModel object : data) {

            JSONArray array[];
            SynchronizedModel info;

            if (object.deleted) {
                array = delete;
            } else if (object.uid == null) {

                // Types other than Project and Folder find no stored copy and are classed as post,
                // but the serialization below writes only projects and folders.
                if( object instanceof Project )
                    info = projectManager.getInstant( user, object.getId() );
                else if( object instanceof Folder )
                    info = folderManager.getById( user, object.getId() );
                else
                    info = null;

                if( info != null )
                    object.uid = info.uid;

                if( object.uid == null )
                    array = post;
                else
                    array = put;
            } else if (object.modifiedLocally) {
                array = put;
            } else {
                continue;
            }

            try {
                if (object instanceof Project) {
                    array[0].put(projectManager.toJSONObject(user, (Project) object));
                } else if (object instanceof Folder) {
                    array[1].put(folderManager.toJSONObject(user, (Folder) object));
                }
            } catch (JSONException error) {
            }
        }

        // Always returns an object, possibly empty, never null.
        final JSONObject request = new JSONObject();

        addToParentGroup("delete", delete, request);
        addToParentGroup("post", post, request);
        addToParentGroup("put", put, request);

        return request;
    }

    /**
     * Applies folders before projects. Both keys must be present or a JSONException is thrown.
     * Returns the "last" cursor for the next page, or null to end the paging loop.
     */
    private Long processDownloadResponse(Response response, User user) throws JSONException {

        downloadChanges(response.object.getJSONArray("folders"), folderManager, user);
        downloadChanges(response.object.getJSONArray("projects"), projectManager, user);

        return response.object.has("last") ? response.object.getLong("last") : null;
    }

    /**
     * Collects pending models from the folder and project managers' synchronize lists, then
     * uploads them in two requests.
     */
    private void uploadLocal(User user) throws Throwable {
        List<SynchronizedModel> data = new ArrayList<>();

        data.addAll(folderManager.synchronize(user));
        data.addAll(projectManager.synchronize(user));

        uploadNewFolders(data, user);
        upload(data, user);
    }

    private void uploadNewFolders(List<SynchronizedModel> data, User user) throws Throwable {

        List<SynchronizedModel> onlyNew = new ArrayList<>();

        for (SynchronizedModel object : data) {
            // Folders without a uid are moved into their own batch, and removed from data below so
            // they are not sent twice.
            if (object instanceof Folder && object.uid == null) {
                onlyNew.add(object);
            }
        }

        for (SynchronizedModel object : onlyNew) {
            data.remove(object);
        }

        // When there are no new folders, the request is empty and no call is made.
        upload(onlyNew, user);
    }

    private void upload(List<SynchronizedModel> data, User user) throws Throwable {

        JSONObject request = createUploadData(data, user);

        // An empty request object means there is nothing to send, so no API call is made.
        if (request != null && request.length() > 0) {
            Response response = userManager.get().executeApiWithUser(user, () -> api.localToRemote(request));

            // Without a response, nothing is merged and models marked deleted are not deleted
            // locally.
            if (response != null)
                processUploadDataResponse(response, data, user);
        }
    }

    private void processUploadDataResponse(Response response, List<SynchronizedModel> items, final User user) {

        try {

            final HashMap<String, Manager> managers = new HashMap<>();
            managers.put("folders", folderManager);
            managers.put("projects", projectManager);

            // Put results are applied before post results. Local deletes run only if both steps
            // finish without a JSONException.
            processUploadDataResponseModify(false, response.object, managers, user);
            processUploadDataResponseModify(true, response.object, managers, user);

            processUploadDataResponseDelete(items);

        } catch (JSONException e) {
        }
    }

    /**
     * Deletes every model in the batch that was marked deleted, based only on the local flag.
     */
    private void processUploadDataResponseDelete(List<SynchronizedModel> items) {
        for (SynchronizedModel item : items) {
            if (item.deleted) {
                item.delete();
            }
        }
    }

    /**
     * Processes the "put" or "post" section of the response. Inside it, each key is matched to the
     * manager registered under the same name ("folders" or "projects").
     */
    private void processUploadDataResponseModify(boolean post, JSONObject response, HashMap<String, Manager> managers, User user) throws JSONException {

        String method = post ? "post" : "put";

        if (!response.has(method)) {
            return;
        }

        JSONObject data = response.getJSONObject(method);

        // A manager key missing from the response is skipped; the remaining keys are still
        // processed.
        for (String key : managers.keySet()) {

            if (!data.has(key)) {
                continue;
            }

            final JSONArray items = data.getJSONArray(key);

            int l = items.length();

            for (int i = 0; i < l; i++) {
                final JSONObject item = items.getJSONObject(i);

                // Each returned item is flagged "synchronized" before the manager merges it.
                item.put("synchronized", true);

                managers.get(key).synchronize(user, item);
            }
        }
    }

    private String getKey(User user) {
        // Example: a user with id 42 uses the key "synchronization_user_42", so each user keeps a
        // separate saved date.
        return "synchronization_user_" + user.id;
    }
}
