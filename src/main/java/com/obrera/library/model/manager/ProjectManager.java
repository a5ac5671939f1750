/*
 * Keeps projects in the local ActiveAndroid table, loads and saves them per user, converts their
 * stored JSON data to and from ItemProject, and manages their thumbnail images. Edits go through
 * save, which marks the row as locally modified, stores it, asks Synchronization to sync it, and
 * only then posts ProjectChangeEvent on the bus and emits the model. ManagerHelper together with
 * the synchronize, fromJSONObject and toJSONObject overrides lets the sync layer find changed rows
 * and apply server JSON matched by uid. Rows owned by the anonymous user are demo projects,
 * created by createDemoProjects and handed to a real user by moveProjectsToUser. Most public calls
 * return Observables that do their database work on background schedulers.
 */
package com.obrera.library.model.manager;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperExportToFile;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.UriHandler;
import com.obrera.library.api.synchronization.ManagerHelper;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.DemoProject;
import com.obrera.library.model.Folder;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.converter.json.from.ToItemProject;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.Image;
import com.obrera.library.services.ObservableComputationOneAtATime;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class ProjectManager extends Manager implements com.obrera.library.api.synchronization.Manager<Project> {

    /**
     * Posted after a save, a flagged deletion or clear; it carries no payload, so listeners have
     * to reload whatever they show.
     */
    public static class ProjectChangeEvent {}
    public static class ProjectRequestCreateEvent {}

    private final Bus bus;
    /**
     * These Lazy providers delay building their collaborators until the first get(), so
     * constructing the manager does not construct them.
     */
    private final Lazy<Synchronization> synchronization;
    private final Formatter formatter;
    private final Lazy<FromItemProject> converterToJson;
    private final Lazy<ToItemProject> converterFromJson;
    private final Lazy<FolderManager> folderManager;
    private final ImageManager imageManager;
    private final BuiltInDataManager builtInDataManager;
    private final Lazy<LogRecordManager> logRecordManager;
    private final Lazy<HelperExportToFile> helperExportToFile;
    private final Lazy<GalleryRecordManager> galleryRecordManager;
    private final Lazy<ObreRa> api;
    private final Lazy<Application> application;
    /**
     * Shared helper for uid lookup, change detection and the common JSON fields, bound to the
     * Project type.
     */
    private final ManagerHelper<Project> helper;

    @Inject
    public ProjectManager(
        Bus bus,
        Lazy<Synchronization> synchronization,
        Formatter formatter,
        Lazy<FromItemProject> converterToJson,
        Lazy<ToItemProject> converterFromJson,
        Lazy<FolderManager> folderManager,
        ImageManager imageManager,
        BuiltInDataManager builtInDataManager,
        Lazy<LogRecordManager> logRecordManager,
        Lazy<HelperExportToFile> helperExportToFile,
        Lazy<GalleryRecordManager> galleryRecordManager,
        Lazy<ObreRa> api,
        Lazy<Application> application) {
        this.bus = bus;
        this.synchronization = synchronization;
        this.formatter = formatter;
        this.converterToJson = converterToJson;
        this.converterFromJson = converterFromJson;
        this.folderManager = folderManager;
        this.imageManager = imageManager;
        this.builtInDataManager = builtInDataManager;
        this.logRecordManager = logRecordManager;
        this.helperExportToFile = helperExportToFile;
        this.galleryRecordManager = galleryRecordManager;
        this.api = api;
        this.application = application;
        this.helper = new ManagerHelper<>(formatter, Project.class);
    }

    /**
     * Resolves a shared project link to a project hash through UriHandler, fetches that project
     * from the API on a further new thread, and emits an unsaved Project. Every failure, including
     * a null hash, ends in the same ErrorMessageException with the loading-error string; the cause
     * is not passed on to the subscriber.
     */
    public Observable<Project> get(final String uri) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<Project>() {
            @Override
            public void call(final Subscriber<? super Project> subscriber) {
                try {
                    new UriHandler(Uri.parse(uri)).getProjectHash(application.get(), galleryRecordManager.get()).subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            failed(subscriber, e);
                        }

                        @Override
                        public void onNext(final String hash) {
                            // A null hash counts as a failure and is routed through onError, which
                            // reports the generic loading error.
                            if (hash == null) {
                                onError(null);
                                return;
                            }
                            RxUtils.backgroundNewThread(subscriberLocal -> {
                                    try {
                                        Response response = api.get().project(hash);
                                        Project model = new Project();
                                        // Only the first entry of items is read: name becomes the
                                        // title, the nested data object is stored as its JSON text
                                        // bytes, and uid takes the hash from the link.
                                        JSONObject data = response.object.getJSONArray("items").getJSONObject(0);
                                        model.uid = hash;
                                        model.title = data.getString("name");
                                        model.data = data.getJSONObject("data").toString().getBytes();
                                        subscriber.onNext(model);
                                        subscriber.onCompleted();
                                    } catch (Throwable throwable) {
                                        // Errors here flow into the outer onError, so the caller
                                        // still receives the generic loading error.
                                        onError(throwable);
                                    }
                                    // The inner observable is completed whether or not the load
                                    // worked; results go only to the outer subscriber.
                                    subscriberLocal.onCompleted();
                                }).subscribe();
                        }
                    });
                } catch (Throwable throwable) {
                    failed(subscriber, throwable);
                }
            }

            private void failed(Subscriber<? super Project> subscriber, Throwable throwable) {
                subscriber.onError(new ErrorMessageException(R.string.error_loading_project));
            }
        });
    }

    public Observable<Project> get(final User user, final long id) {
        return RxUtils.background(subscriber -> {
            subscriber.onNext(getInstant(user, id));
            subscriber.onCompleted();
        });
    }

    /**
     * Returns the user's project with this id unless it is flagged deleted, or null. If the
     * full-row select returns nothing, a select of only the id checks whether the row exists; a
     * row found that way is read again in full through executeWithBigCursorWindow. Any failure in
     * that retry yields null.
     */
    public Project getInstant(final User user, final long id) {
        final Object[] arguments = new Object[] {
            UserManager.getUserId(user), String.valueOf(id)
        };
        final Project[] model = new Project[] {
            new Select().from(Project.class).where("user_id = ? AND id = ? AND deleted != 1", arguments).executeSingle()
        };
        if (model[0] == null) {
            model[0] = new Select("id").from(Project.class).where("user_id = ? AND id = ? AND deleted != 1", arguments).executeSingle();
            if (model[0] != null) try {
                model[0] = com.obrera.library.services.utility.System.executeWithBigCursorWindow(() -> new Select().from(Project.class).where("user_id = ? AND id = ? AND deleted != 1", arguments).executeSingle());
            } catch (Throwable throwable) {
                model[0] = null;
            }
        }
        return model[0];
    }

    /**
     * Reads by id alone, ignoring owner and the deleted flag, and selects every listed column
     * except data, so the returned model carries no project data.
     */
    public Project getInstantEvenIfDeletedOrOtherUser(long id) {
        return new Select("id", "deleted", "modified_locally", "uid", "date_updated", "date_updated_locally", "folder", "modified_locally_data", "title", "user_id").from(Project.class).where("id = ?", id).executeSingle();
    }

    /**
     * Lists the user's non-deleted projects without the data column, optionally limited to one
     * folder, newest first. The sort key is the local edit time when the row is modified locally
     * and has one, otherwise the server update time; a row edited locally at 10:05 whose server
     * time is 09:00 sorts by 10:05.
     */
    public Observable<List<Project>> get(final User user, final Model folder) {
        return RxUtils.background(subscriber -> {
            List<Project> list = new Select("id", "deleted", "modified_locally", "uid", "date_updated", "date_updated_locally", "folder", "modified_locally_data", "title", "user_id")
                .from(Project.class)
                .where("user_id = ? AND deleted != 1" + (folder == null ? "" : " AND folder = " + folder.getId()), UserManager.getUserId(user))
                .orderBy("(CASE WHEN modified_locally = 1 AND date_updated_locally IS NOT NULL THEN date_updated_locally ELSE date_updated END) DESC")
                .execute();
            subscriber.onNext(list);
            subscriber.onCompleted();
        });
    }

    /**
     * Sets the owner at once, then on subscription marks the row modified locally, stamps the
     * local edit time, stores it and asks Synchronization to sync this model. The event is posted
     * and the model emitted only after that sync call finishes, and a sync error is handled
     * exactly like success. Subscription runs on SchedulersExtended.sequential().
     */
    public Observable<Project> save(final User user, final Project model) {
        model.userId = UserManager.getUserId(user);
        return Observable.<Project>create(subscriber -> {
            model.modifiedLocally = true;
            model.dateUpdatedLocally = new Date();
            model.save();
            synchronization.get().synchronize(model).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    bus.post(new ProjectChangeEvent());
                    subscriber.onNext(model);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    // A failed sync still completes the save, because the row is already stored
                    // with its local-modified flag set.
                    onCompleted();
                }

                @Override
                public void onNext(Void aVoid) {}
            });
        }).subscribeOn(SchedulersExtended.sequential());
    }

    /**
     * Loads the project, sets its folder, saves it through save and delivers the result on the
     * main thread.
     */
    public Observable<Project> move(final User user, final long projectId, final Folder folder) {
        return Observable.<Project>create(subscriber -> {
            Project model = getInstant(user, projectId);
            Long folderId = folder == null ? null : folder.getId();
            // 0 stands for no folder, matching the folderId > 0 checks in toJSONObject.
            model.folderId = folderId == null ? 0 : folderId;
            subscriber.onNext(model);
            subscriber.onCompleted();
        }).flatMap(model -> save(user, model)).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Copies the project, clears uid so the copy does not share the source's uid when the helper
     * matches rows by uid, marks its data as modified so toJSONObject includes it, appends the
     * localized copy suffix to the title, and saves it.
     */
    public Observable<Project> duplicate(final User user, final Context context, final Project project) {
        if (project == null) return Observable.error(new Exception("Cannot duplicate - no project supplied"));
        Project model = new Project(project);
        model.uid = null;
        model.modifiedLocallyData = true;
        model.modifiedLocally = true;
        model.title += " " + context.getString(R.string.copy);
        return save(user, model);
    }

    /**
     * When getInstant finds no row, the null project leads to the error returned by the other
     * overload.
     */
    public Observable<Project> duplicate(final User user, final Context context, final long modelId) {
        return get(user, modelId).flatMap(project -> duplicate(user, context, project));
    }

    /**
     * Re-creates the demo projects only if the anonymous user has none, then tells listeners to
     * refresh.
     */
    public void clear() {
        createDemoProjects();
        bus.post(new ProjectChangeEvent());
    }

    /**
     * For each anonymous project, its demo image file is deleted first. With onlyModified set,
     * projects never modified locally are deleted, which removes the row outright since it still
     * belongs to the anonymous user; all others are given to userId and flagged modified along
     * with their data, so toJSONObject will include that data.
     */
    public void moveProjectsToUser(final long userId, final boolean onlyModified) {
        List<Project> list = new Select().from(Project.class).where("user_id = ?", UserManager.ANONYMOUS_USER_ID).execute();
        for (Project model: list) {
            File file = builtInDataManager.getDemoProjectImage(model);
            if (file != null && file.isFile()) file.delete();
            if (!model.modifiedLocally && onlyModified) {
                delete(model);
            } else {
                model.modifiedLocally = true;
                model.modifiedLocallyData = true;
                model.userId = userId;
                model.save();
            }
        }
    }
    public void createDemoProjects() {
        try {
            // Any existing anonymous project means demos already exist; a SQLite error here is
            // swallowed and demo creation goes on.
            List<Project> list = new Select().from(Project.class).where("user_id = ?", UserManager.ANONYMOUS_USER_ID).limit(1).execute();
            if (!list.isEmpty()) return;
        } catch (SQLiteException throwable) {
        }

        DemoProject[] demoModels = builtInDataManager.getDemoProjects();

        // Create in reverse order
        for (int i = demoModels.length - 1; i >= 0; i--) {
            // Building the last demo first gives demo 0 the latest dateUpdated, so the descending
            // order in get(user, folder) lists demos in array order.
            DemoProject modelDemo = demoModels[i];
            Project model = new Project();
            model.title = modelDemo.title;
            model.data = modelDemo.data;
            model.dateUpdated = new Date();
            model.userId = UserManager.ANONYMOUS_USER_ID;
            model.save();
            // Called after save so the model passed in already has its row id.
            builtInDataManager.createDemoProjectImage(model, modelDemo);
        }
    }

    /**
     * Anonymous projects are removed from the table at once. Other projects are only flagged
     * deleted, which hides them from the user queries above, and a full synchronization is
     * started.
     */
    public void delete(Project model) {
        if (model.userId == UserManager.ANONYMOUS_USER_ID) {
            model.delete();
        } else {
            model.deleted = true;
            model.save();
            bus.post(new ProjectChangeEvent());
            synchronization.get().synchronize();
        }
    }

    /**
     * Highest row id plus one, or 1 for an empty table; for example, a table whose highest id is 7
     * gives 8. It is used only to number default titles in create.
     */
    private long getNextProjectId() {
        Project model = new Select().from(Project.class).orderBy("id DESC").limit(1).executeSingle();
        return (model == null ? 0 : model.getId()) + 1;
    }

    /**
     * Builds a project from the built-in new-project data via create, relaying its events
     * unchanged from a new background thread.
     */
    public Observable<Project> createNew(final User user, final boolean save) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<Project>() {
            @Override
            public void call(final Subscriber<? super Project> subscriber) {
                create(user, save, null, builtInDataManager.getNewProjectData()).subscribe(new Subscriber<Project>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(Project project) {
                        subscriber.onNext(project);
                    }
                });
            }
        });
    }

    /**
     * Rejects null data with an error. Without a title, the name comes from the title_new_project
     * string formatted with the next row id. The model is flagged modified along with its data;
     * when save is false it is emitted without touching the database, otherwise it goes through
     * save.
     */
    public Observable<Project> create(final User user, final boolean save, final String title, final byte[] data) {
        return RxUtils.background(subscriber -> {
            if (data == null) {
                subscriber.onError(new Exception("Project create error - empty data"));
                return;
            }
            Project model = new Project();
            model.data = data;
            model.dateUpdatedLocally = new Date();
            model.title = title == null ? application.get().getString(R.string.title_new_project, String.valueOf(getNextProjectId())) : title;
            model.modifiedLocally = true;
            model.modifiedLocallyData = true;
            if (!save) {
                subscriber.onNext(model);
                subscriber.onCompleted();
            } else save(user, model).subscribe(new Subscriber<Project>() {
                @Override
                public void onCompleted() {
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }

                @Override
                public void onNext(Project project) {
                    subscriber.onNext(project);
                }
            });
        });
    }

    /**
     * Applies one server JSON object to the matching local row by uid, passing this manager to the
     * helper.
     */
    @Override
    public void synchronize(User user, JSONObject object) {
        helper.saveByUid(user, object, this);
    }

    /**
     * Returns the user's rows that the helper reports as changed.
     */
    @Override
    public List<Project> synchronize(User user) {
        return helper.findChanged(user);
    }

    /**
     * Fills the common fields through the helper, then title from name, dateUpdated from udate,
     * and data from the data string, or null when it is absent. A positive server folder uid is
     * mapped to the local folder id; 0 or an unknown folder leaves folderId unchanged.
     */
    @Override
    public void fromJSONObject(User user, Project model, JSONObject object) throws JSONException {
        helper.fromJSONObject(model, object);
        model.title = object.getString("name");
        model.dateUpdated = formatter.date(object.getString("udate"));
        model.data = object.has("data") ? object.getString("data").getBytes() : null;
        long folderUid = object.getLong("folder");
        if (folderUid > 0) {
            Folder modelFolder = folderManager.get().getByUid(user, folderUid);
            if (modelFolder != null) model.folderId = modelFolder.getId();
        }
    }

    /**
     * Data is sent only when flagged modified, so a title-only edit leaves it out. A local folder
     * id is sent as that folder's uid, or 0 if the folder cannot be found; when folderId is 0 this
     * method adds no folder key.
     */
    @Override
    public JSONObject toJSONObject(User user, Project model) throws JSONException {
        JSONObject object = helper.toJSONObject(model);
        object.put("name", model.title);
        if (model.modifiedLocallyData) object.put("data", model.data == null ? null : new String(model.data));
        if (model.folderId > 0) {
            Folder modelFolder = folderManager.get().getById(user, model.folderId);
            object.put("folder", modelFolder == null ? 0 : modelFolder.uid);
        }
        return object;
    }

    public ItemProject getProjectItemInstant(User user, long id) throws IOException, JSONException {
        return getProjectItemInstant(getInstant(user, id));
    }

    /**
     * Runs the full JSON-to-item conversion only for the exceptions it may throw; the converted
     * result is discarded.
     */
    public void validateProjectData(JSONObject object) throws IOException, JSONException {
        converterFromJson.get().convert(object, null);
    }

    /**
     * Parses the stored bytes as JSON through the formatter and converts them into an ItemProject.
     */
    public ItemProject getProjectItemInstant(@NonNull Project model) throws IOException, JSONException {
        return converterFromJson.get().convert(formatter.json(model.data), null);
    }

    /**
     * Emits the converted item. A null result or any exception ends in the generic loading error,
     * and an exception is also logged with the project's uid, or ? when it has none.
     */
    public Observable<ItemProject> getProjectItem(@NonNull Project model) {
        return RxUtils.background(subscriber -> {
            try {
                ItemProject itemProject = getProjectItemInstant(model);
                if (itemProject != null) {
                    subscriber.onNext(itemProject);
                    subscriber.onCompleted();
                    return;
                }
            } catch (Exception e) {
                logRecordManager.get().saveAndPost(new LogRecord("error_project_load", model.uid == null ? "?" : model.uid, e)).subscribe();
            }
            subscriber.onError(new ErrorMessageException(R.string.error_loading_project));
        });
    }

    /**
     * Loads, renames and saves the project; the save result is not awaited.
     */
    public void setProjectTitle(User user, Long projectId, String title) {
        Project project = getInstant(user, projectId);
        project.title = title;
        save(user, project).subscribe();
    }

    public Observable<byte[]> itemProjectToData(final ItemProject item) {
        return RxUtils.background(subscriber -> {
            try {
                subscriber.onNext(itemProjectToDataInternal(item));
                subscriber.onCompleted();
            } catch (Throwable throwable) {
                subscriber.onError(throwable);
            }
        });
    }

    /**
     * Tries the conversion up to 20 times, sleeping 500 ms after each OutOfMemoryError so memory
     * can be freed; that limits the wait to about 10 seconds before giving up with a
     * JSONException. Other errors propagate at once.
     */
    private byte[] itemProjectToDataInternal(ItemProject item) throws JSONException {
        for (int i = 0; i < 20; i++) {
            try {
                return converterToJson.get().convert(item, false).toString().getBytes();
            } catch (OutOfMemoryError throwableError) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException throwable) {}
            }
        }
        throw new JSONException("Out of memory cannot convert project to JSON");
    }

    /**
     * Serializes the item, writes the bytes into the row and saves it, optionally delaying the
     * saved result by one second. The work is wrapped in ObservableComputationOneAtATime under a
     * key built from the project id. A serialization failure is logged with the row id, or null
     * when unsaved, and passed to the subscriber.
     */
    public Observable<Project> setProjectData(final User user, @NonNull final Project modelOrigin, @NonNull final ItemProject item, final boolean delayed) {
        return ObservableComputationOneAtATime.create("setProjectData_" + modelOrigin.getId(), Observable.create(subscriber -> {
            byte[] data;
            try {
                data = itemProjectToDataInternal(item);
            } catch (JSONException throwable) {
                Long id = modelOrigin.getId();
                logRecordManager.get().saveAndPost(new LogRecord("invalid_json", id == null ? "null" : String.valueOf(id), throwable)).subscribe();
                subscriber.onError(throwable);
                return;
            }
            // A saved row is reloaded by id, so fields other than data come from the database
            // rather than the caller's copy; an unsaved model is used as given.
            final Project model = modelOrigin.getId() == null ? modelOrigin : getInstant(user, modelOrigin.getId());
            model.data = data;
            model.modifiedLocallyData = true;
            save(user, model).delay(delayed ? 1 : 0, TimeUnit.SECONDS).subscribe(new Subscriber<Project>() {
                @Override
                public void onCompleted() {
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }

                @Override
                public void onNext(Project model) {
                    subscriber.onNext(model);
                }
            });
        }));
    }

    /**
     * Wraps the converted item in an object with name, the uid as hash when present, readOnly 0, s
     * 0 and data, and exports it as a p5d file named after the uid, or after the row id when there
     * is no uid. Errors before the export become the save-to-file error, while export errors are
     * passed on as they are.
     */
    public Observable<String> saveProjectToFile(@NonNull final Project modelOrigin, @NonNull final ItemProject item) {
        return RxUtils.background(subscriber -> {
                try {
                    final JSONObject object = new JSONObject();
                    object.put("name", modelOrigin.title);
                    if (modelOrigin.uid != null) object.put("hash", modelOrigin.uid);
                    object.put("readOnly", 0);
                    object.put("s", 0);
                    object.put("data", converterToJson.get().convert(item, false));
                    helperExportToFile.get().export("project_" + (modelOrigin.uid == null ? modelOrigin.getId() : modelOrigin.uid), "p5d", "application/javascript", object.toString().getBytes()).subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(String s) {
                            subscriber.onNext(s);
                        }
                    });
                } catch (Exception e) {
                    subscriber.onError(new ErrorMessageException(R.string.error_project_save_to_file));
                }
        });
    }

    /**
     * With no user, a demo image file for the project is preferred; otherwise, or if that file is
     * missing, the cached thumbnail written by saveProjectImage is used.
     */
    public BitmapLoader.LoadInfo getProjectImageLocal(Context context, User user, Project model, int size, BitmapTarget target) {
        if (user == null) {
            File file = builtInDataManager.getDemoProjectImage(model);
            if (file == null || !file.isFile()) {
                return getProjectImageLocal(context, model, size, target);
            } else {
                return imageManager.getFromFile(file.getAbsolutePath(), size, size, target, 1L);
            }
        } else {
            return getProjectImageLocal(context, model, size, target);
        }
    }

    /**
     * Builds the image URL from a base that the obrera.project.images.url system property can
     * override, two path segments taken from uid characters 0–4 and 5–9, and the whole uid;
     * dateUpdated is appended as the query, so a changed project gets a new URL. Returns null
     * without a uid and expects a uid of at least 10 characters.
     */
    public BitmapLoader.LoadInfo getProjectImageRemote(Project model, final int size, BitmapTarget target) {
        return model.uid == null ? null : imageManager.getFromUri(
            System.getProperty("obrera.project.images.url", "https://homeplans.example") + "/images/" + model.uid.substring(0, 5) +"/" + model.uid.substring(5, 10) + "/" + model.uid + ".200.jpg?"
            + (model.dateUpdated == null ? "" : model.dateUpdated.toString()), size, size, target, 4L);
    }

    private BitmapLoader.LoadInfo getProjectImageLocal(Context context, Project model, int size, BitmapTarget target) {
        BitmapLoader.LoadInfo result = null;
        File file = getProjectImageFileLocal(context, model.getId());
        if (file.isFile()) {
            result = imageManager.getFromFile(file.getAbsolutePath(), size, size, target, 2L);
        } else {
            target.setResult(null, null); // Notify listener - no image found
        }
        return result;
    }

    /**
     * Share link whose key is the uid; a non-empty obrera_b2b_id string adds an /app/ segment
     * followed by that string.
     */
    public String getProjectUri(Project model) {
        String cid = application.get().getString(R.string.obrera_b2b_id);
        return "https://homeplans.example" + (cid.isEmpty() ? "" : "/app/" + cid) + "/view?key=" + model.uid;
    }

    /**
     * Looks up the user's projects whose uid is in the list, binding one placeholder per uid after
     * the user id; two uids give IN (?,?) with three arguments. Only id, uid and title are loaded.
     */
    public List<Project> get(User user, List<String> uids) {
        final Object[] arguments = new Object[uids.size() + 1];
        arguments[0] = UserManager.getUserId(user);
        for (int i = 0; i < uids.size(); i++) {
            arguments[i + 1] = uids.get(i);
        }
        return new Select("id", "uid", "title")
            .from(Project.class)
            .where("user_id = ? AND uid IN (" + TextUtils.join(",", Collections.nCopies(uids.size(), "?")) + ")", arguments)
            .execute();
    }

    /**
     * Crops the bitmap to a centered square, scales it to the project_view_width dimension and
     * writes it as PNG to the project's cache file. Missing inputs or an unsaved model complete
     * without emitting anything. Once past those checks the source bitmap is recycled at the end,
     * so callers must not use it afterwards.
     */
    public Observable<File> saveProjectImage(Context context, Project model, Bitmap bitmap) {
        return RxUtils.background(subscriber -> {
            if (model == null || bitmap == null || context == null) {
                subscriber.onCompleted();
                return;
            }
            Long id = model.getId();
            if (id == null || id <= 0){
                subscriber.onCompleted();
                return;
            }
            File file = getProjectImageFileLocal(context, id);
            Point point = new Point();
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int sizeFinal = context.getResources().getDimensionPixelSize(R.dimen.project_view_width);

            // The offset centers the square: a 400×300 bitmap gives size 300 and x = 50.
            if (bitmap.getWidth() > bitmap.getHeight())
                point.x = (bitmap.getWidth() - bitmap.getHeight()) / 2;
            else if (bitmap.getHeight() > bitmap.getWidth())
                point.y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
        
            try {
                Bitmap bitmapTemp = Image.createBitmap(bitmap, point.x, point.y, size, size);
                // Each intermediate bitmap is recycled once the next one exists, unless the call
                // returned the same object.
                if (bitmapTemp != bitmap) bitmap.recycle();
                Bitmap bitmapTemp2 = Bitmap.createScaledBitmap(bitmapTemp, sizeFinal, sizeFinal, true);
                if (bitmapTemp != bitmapTemp2) bitmapTemp.recycle();
                try (FileOutputStream output = new FileOutputStream(file)) {
                    bitmapTemp2.compress(Bitmap.CompressFormat.PNG, 96, output);
                } catch (FileNotFoundException e) {
                } finally {
                    bitmapTemp.recycle();
                }
                subscriber.onNext(file);
                subscriber.onCompleted();
            } catch (Throwable throwable) {
                subscriber.onError(new Exception(throwable));
            } finally {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        });
    }

    /**
     * Thumbnails live in the external cache under images/project, one file per row id; the
     * directory is created when it is missing.
     */
    private File getProjectImageFileLocal(Context context, long projectId) {
        File dir = new File(context.getExternalCacheDir() + "/images/project");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, String.valueOf(projectId));
    }
}
