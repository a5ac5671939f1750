/*
 * Keeps the device's database copy of a user's server snapshots (Snapshot rows) in step with the
 * ObreRa API. It also manages device-only screenshots (SnapshotLocal rows plus JPEG files in the
 * external cache) and decides when to send the user to a purchase. Most public methods return
 * Observables that do their database and network work on SchedulersExtended.threadPool() and
 * deliver on the main thread. synchronizeFromApi is the main pass: it removes deletions on both
 * sides, pushes local folder moves, then pages through the server list, saving items via
 * ManagerHelper. Changes are announced with an empty SnapshotsChangeEvent on the Otto bus.
 */
package com.obrera.library.model.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperExportToFile;
import com.obrera.library.activity.helper.event.ErrorMessageEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.synchronization.ManagerHelper;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.User;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.Image;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.services.utility.TempFile;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * One shared instance per graph. Through the generic synchronization interface, data only flows
 * from server to device: toJSONObject always throws and synchronize(User) reports nothing. Local
 * changes reach the server through dedicated calls: deleteSnapshot, moveSnapshotToFolder,
 * createSnapshot and startTask.
 */
@Singleton
@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class SnapshotManager extends Manager implements com.obrera.library.api.synchronization.Manager<Snapshot> {

    // Carries no data, so receivers must query the manager again to see what changed.
    public static class SnapshotsChangeEvent {

    }

    public final static float SNAPSHOT_FIELD_OF_VIEW = 75f;

    private final Lazy<Synchronization> synchronization;
    private final Lazy<HelperExportToFile> helperExportToFile;
    private final FolderManager folderManager;
    private final ImageManager imageManager;
    private final Lazy<ProjectManager> projectManager;
    // Built in the constructor for Snapshot. synchronize(User, JSONObject) hands it each API item
    // together with this manager.
    private final ManagerHelper<Snapshot> helper;
    private final Formatter formatter;
    private final FromItemProject converterProject;
    private final ObreRa api;
    private final Bus bus;
    private final ApplicationConfiguration configuration;
    private final Lazy<UserManager> userManager;

    // Lazy parameters are stored unopened. Their instances are built only on the first get(), for
    // example ProjectManager when a list is enriched or a snapshot is created.
    @Inject
    public SnapshotManager(ObreRa api, FolderManager folderManager, ImageManager imageManager, Lazy<ProjectManager> projectManager, Formatter formatter, Bus bus, FromItemProject converterProject, Lazy<Synchronization> synchronization, Lazy<HelperExportToFile> helperExportToFile, ApplicationConfiguration configuration, Lazy<UserManager> userManager) {
        this.synchronization = synchronization;
        this.api = api;
        this.folderManager = folderManager;
        this.imageManager = imageManager;
        this.projectManager = projectManager;
        this.formatter = formatter;
        this.bus = bus;
        this.converterProject = converterProject;
        this.helperExportToFile = helperExportToFile;
        this.configuration = configuration;
        this.userManager = userManager;
        this.helper = new ManagerHelper<Snapshot>(this.formatter, Snapshot.class);
    }

    // Reads the user's non-deleted snapshots whose stored status code is 2 or 3, from the database
    // only. getListInProgress calls it both before and after refreshing those rows from the
    // server.
    private List<Snapshot> getListInProgressInternal(final User user) {
        return new Select()
                .from(Snapshot.class)
                .where("user_id = ? AND deleted != 1 AND status IN (2, 3)", UserManager.getUserId(user))
                .execute();
    }

    // Emits exactly one list, then completes. It reads the in-progress rows, asks the server for
    // those same uids and saves the answers, announces the change, then reads the rows again. With
    // no in-progress rows and a non-null user, the server is still called, with an empty uid
    // string.
    public Observable<List<Snapshot>> getListInProgress(final User user) {
        return Observable.create(new Observable.OnSubscribe<List<Snapshot>>() {
            @Override
            public void call(Subscriber<? super List<Snapshot>> subscriber) {

                final List<Snapshot> list = getListInProgressInternal(user);

                final String[] uids = new String[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    uids[i] = list.get(i).uid;
                }

                // Network and parse failures are swallowed, so the caller still gets the local
                // rows, possibly with stale statuses.
                try {
                    synchronizeByUids(user, uids);
                } catch (JSONException | RetrofitError e) {

                }

                bus.post(new SnapshotsChangeEvent());

                // Uses a second query rather than the first list, because rows saved by
                // synchronizeByUids may now have another status and drop out of the result.
                subscriber.onNext(getListInProgressInternal(user));
                subscriber.onCompleted();
            }
        }).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    // A null folder becomes a null id, which means no folder filter, so every folder's items are
    // returned.
    public Observable<List<SnapshotItem>> getList(final User user, final Folder folder) {
        return getList(user, folder == null ? null : folder.getId());
    }

    // Merges server snapshots, with their projects attached, and device-only snapshots into one
    // list sorted newest first.
    public Observable<List<SnapshotItem>> getList(final User user, final Long folderId) {
        return Observable.create(new Observable.OnSubscribe<List<SnapshotItem>>() {
            @Override
            public void call(Subscriber<? super List<SnapshotItem>> subscriber) {
                List<SnapshotItem> list = new ArrayList<>();
                list.addAll(getListInternalSnapshot(user, folderId));
                list.addAll(getListInternalSnapshotLocal(folderId));
                // Subtracting two millisecond times can overflow int, so the difference is clamped
                // to -1..1 before the cast. Example: rhs at 5000 ms and lhs at 1000 ms gives 4000,
                // clamped to 1, so lhs sorts after the newer rhs. A missing date counts as 0, so
                // undated items go to the end.
                Collections.sort(list, new Comparator<SnapshotItem>() {
                    @Override
                    public int compare(SnapshotItem lhs, SnapshotItem rhs) {
                        return (int) Math.min(Math.max(
                                (rhs.getDateCreated() == null ? 0 : rhs.getDateCreated().getTime()) -
                                        ((lhs.getDateCreated() == null) ? 0 : lhs.getDateCreated().getTime()),
                                -1), 1);
                    }
                });
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    // Passes no user id, so device-only snapshots of every user are listed, not just this user's.
    private List<SnapshotLocal> getListInternalSnapshotLocal(Long folderId) {
        return getListInternal(SnapshotLocal.class, null, folderId);
    }

    // Concatenates an optional user condition into the SQL; a null userId drops it. Rows flagged
    // deleted are excluded and the newest come first. The folder condition is added only when
    // folderId is given.
    private <T extends SynchronizedModel> List<T> getListInternal(Class<T> clazz, Long userId, Long folderId) {
        From from = new Select()
                .from(clazz)
                .where(
                        (userId == null ? "" : "user_id = " + userId + " AND ") +
                                "deleted != 1"
                )
                .orderBy("date_created DESC");

        if (folderId != null) {
            from.where("folder = ?", folderId);
        }

        return from.execute();
    }

    // Attaches each snapshot's Project. Distinct non-null project uids are gathered first, so
    // ProjectManager is called once for the whole list. Snapshots whose project isn't returned
    // keep project unset.
    private List<Snapshot> getListInternalSnapshot(User user, Long folderId) {

        List<Snapshot> list = getListInternal(Snapshot.class, UserManager.getUserId(user), folderId);

        List<String> uids = new ArrayList<>();

        for (Snapshot model : list) {
            if (model.projectUid != null && !uids.contains(model.projectUid)) {
                uids.add(model.projectUid);
            }
        }

        List<Project> listProjects = projectManager.get().get(user, uids);

        Map<String, Project> map = new HashMap<>();

        for (Project modelProject : listProjects) {
            map.put(modelProject.uid, modelProject);
        }

        for (Snapshot model : list) {
            if (map.containsKey(model.projectUid)) {
                model.project = map.get(model.projectUid);
            }
        }

        return list;
    }

    // A null user yields an Observable that just emits null on the main thread, with no network or
    // database work. Otherwise the three steps run in order on the pool thread, and each step
    // swallows its own failures. Folder moves go up before the download, whose items set folderId
    // from the server's folder field.
    public Observable<Void> synchronizeFromApi(final User user) {
        if (user == null) {
            return Observable.just((Void) null).observeOn(AndroidSchedulers.mainThread());
        }
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                deleteSnapshots(user);
                uploadSnapshotFolders(user);
                downloadSnapshots(user);
                subscriber.onNext(null);
                subscriber.onCompleted();
                bus.post(new SnapshotsChangeEvent());
            }
        }).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    // Saves one API item by its uid through ManagerHelper, passing this manager as the
    // Manager<Snapshot> implementation.
    @Override
    public void synchronize(User user, JSONObject jsonSnapshot) {
        helper.saveByUid(user, jsonSnapshot, this);
    }

    // Always returns a new empty list.
    @Override
    public List<Snapshot> synchronize(User user) {
        return new ArrayList<>();
    }

    // Server snapshots are only flagged deleted and saved; deleteSnapshots later removes them on
    // the server and then locally. Device-only snapshots lose their row and image file at once.
    // The image file is resolved here, before subscription, from the model's filename. The
    // Observable emits one null after a sync pass, whether that pass succeeded or not.
    public Observable<Void> delete(final Context context, final User user, final SnapshotItem model) {
        final File file = (model instanceof SnapshotLocal) ? getSnapshotLocalImage(context, (SnapshotLocal) model) : null;
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                if (model instanceof Snapshot) {
                    final Snapshot modelLocal = (Snapshot) model;
                    modelLocal.deleted = true;
                    modelLocal.save();
                } else if (model instanceof SnapshotLocal) {
                    ((SnapshotLocal) model).delete();
                    if (file != null && file.isFile()) {
                        file.delete();
                    }
                }
                // The outer subscriber is completed only from inside this nested subscription. An
                // error is mapped to onCompleted, so a failed sync never fails the delete.
                synchronizeFromApi(user).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        onCompleted();
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
            }
        }).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    // Loads the image with size 0 through getSnapshotImage, passes the loaded target downstream,
    // and flatMaps it into saveImage. A load failure becomes a generic error and nothing is
    // exported.
    public Observable<String> saveToGallery(final Context context, final SnapshotItem model) {
        return Observable
                .create(new Observable.OnSubscribe<BitmapTarget>() {
                    @Override
                    public void call(final Subscriber<? super BitmapTarget> subscriber) {
                        getSnapshotImage(context, model, 0, new BitmapTarget() {
                            @Override
                            public void onLoadSuccess(Bitmap bitmap) {
                                subscriber.onNext(this);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onLoadFailed(Throwable e) {
                                subscriber.onError(new Exception("Could not save image"));
                            }
                        }, null);
                    }
                })
                .flatMap(new Func1<BitmapTarget, Observable<String>>() {
                    @Override
                    public Observable<String> call(BitmapTarget bitmapTarget) {
                        return saveImage(bitmapTarget);
                    }
                })
                .subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    // Wraps a bitmap the caller already has in a BitmapTarget via setResult, so saveImage can
    // treat it like a loaded one. Unlike saveToGallery, the result is not moved to the main
    // thread.
    public Observable<String> saveToGalleryImage(Bitmap bitmap) {
        BitmapTarget bitmapTarget = new BitmapTarget() {
            @Override
            public void onLoadSuccess(Bitmap bitmap) {

            }
        };
        bitmapTarget.setResult(bitmap, null);
        return saveImage(bitmapTarget);
    }

    // Emits the exported file's uri string. A missing bitmap fails with
    // error_snapshot_saving_image and disposes the target. Otherwise the bitmap is PNG-encoded
    // into memory and handed to HelperExportToFile, whose events are relayed unchanged.
    private Observable<String> saveImage(final BitmapTarget bitmapTarget) {
        return Observable
                .create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(final Subscriber<? super String> subscriber) {

                        Bitmap bitmap = bitmapTarget.getBitmap();

                        if (bitmap == null) {
                            subscriber.onError(new ErrorMessageException(R.string.error_snapshot_saving_image));
                            bitmapTarget.dispose();
                            return;
                        }

                        try {
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            // PNG is lossless, so Android ignores the quality value 96 here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 96, byteStream);

                            byte[] data = byteStream.toByteArray();

                            helperExportToFile.get().export("snapshot_p5d", "png", "image/png", data).subscribe(new Subscriber<String>() {
                                @Override
                                public void onCompleted() {
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    subscriber.onError(e);
                                }

                                @Override
                                public void onNext(String uri) {
                                    subscriber.onNext(uri);
                                }
                            });
                        } catch (Throwable e) {
                            subscriber.onError(new ErrorMessageException(R.string.error_snapshot_saving_image));
                        } finally {
                            // Runs as soon as the export has been subscribed. The export was given
                            // the copied byte array, not the bitmap, so releasing the target here
                            // doesn't touch the data being written.
                            bitmapTarget.dispose();
                        }

                    }
                })
                .subscribeOn(SchedulersExtended.threadPool());
    }

    // Maps one API item onto a Snapshot. The numeric folder uid is resolved to a local Folder, and
    // folderId is 0 when no local folder matches, the same value move stores for no folder. The
    // server's hash field becomes projectUid, and the status text goes through getStatusByName.
    // Any missing key throws JSONException, and user must be non-null because its id is stored.
    @Override
    public void fromJSONObject(User user, Snapshot model, JSONObject jsonModel) throws JSONException {

        /* Get relations */
        Folder folder = folderManager.getByUid(user, jsonModel.getLong("folder"));

        /* Model */
        model.uid = jsonModel.getString(model.getJSONUidField());
        model.folderId = folder == null ? 0 : folder.getId();
        model.draft = jsonModel.getInt("draft") == 1;
        model.number = jsonModel.getInt("number");
        model.projectUid = jsonModel.getString("hash");
        model.width = jsonModel.getInt("width");
        model.taskId = jsonModel.getLong("taskId");
        model.status = getStatusByName(jsonModel.getString("status"));
        model.dateCreated = formatter.date(jsonModel.getString("cdate"));
        model.userId = user.id;
    }

    // Always throws, so Snapshot rows are never serialized back through this interface.
    @Override
    public JSONObject toJSONObject(User user, Snapshot model) throws JSONException {
        throw new JSONException("Snapshots cannot be converted to JSON");
    }

    // Maps the server's status text to a Snapshot constant. The default label shares the
    // empty-string case, so both empty and unrecognized text give STATUS_UNKNOWN; for example,
    // "queued" returns STATUS_UNKNOWN.
    private int getStatusByName(String status) {
        switch (status) {
            default:
            case "":
                return Snapshot.STATUS_UNKNOWN;
            case "stored":
                return Snapshot.STATUS_STORED;
            case "ready":
                return Snapshot.STATUS_READY;
            case "inprogress":
                return Snapshot.STATUS_IN_PROGRESS;
            case "finished":
                return Snapshot.STATUS_FINISHED;
            case "error":
                return Snapshot.STATUS_ERROR;

        }
    }

    // Starts loading an image at 4:3, with height size*480/640: size 640 asks for 640x480 and size
    // 320 for 320x240. A null model, or a server snapshot without projectUid, reports a null
    // result to the callback at once and returns null instead of a LoadInfo. Server snapshots load
    // from their image URI, device-only ones from their file path.
    public BitmapLoader.LoadInfo getSnapshotImage(Context context, SnapshotItem model, int size, BitmapTarget callback, PostProcess postProcess) {
        final BitmapLoader.LoadInfo loadInfo;
        if (model == null || (model instanceof Snapshot && ((Snapshot) model).projectUid == null)) {
            callback.setResult(null, null);
            loadInfo = null;
        } else {
            loadInfo = model instanceof Snapshot ?
                    imageManager.load(0, ((Snapshot) model).getImageUri(), size, size * 480 / 640, callback, 1, postProcess) :
                    imageManager.load(1, getSnapshotLocalImage(context, (SnapshotLocal) model).getAbsolutePath(), size, size * 480 / 640, callback, 1, postProcess);
        }

        return loadInfo;
    }

    // Chooses the table by runtime type: anything that isn't a Snapshot is read as a
    // SnapshotLocal.
    protected SynchronizedModel getInternal(User user, SnapshotItem model) {
        return getInternal(user, model.getId(), model instanceof Snapshot ? Snapshot.class : SnapshotLocal.class);
    }

    // Looks the row up by id among the user's rows. Local snapshots are saved with the same
    // UserManager.getUserId mapping, so both sides agree on the id for a given user.
    protected SynchronizedModel getInternal(User user, long id, Class<? extends SynchronizedModel> clazz) {
        return new Select().from(clazz).where("user_id = ? AND id = ?", UserManager.getUserId(user), id).executeSingle();
    }

    // Passes the runtime class name, so the overload can find the row again on the pool thread.
    public Observable<SnapshotItem> move(final User user, final SnapshotItem model, final Folder folder) {
        return move(user, model.getId(), model.getClass().getName(), folder);
    }

    // Only an exact match with Snapshot's class name selects the Snapshot table; any other name
    // reads SnapshotLocal. A null folder stores 0. The sync pass is started without waiting for
    // it, so the emitted item and the change event do not wait for the server.
    public Observable<SnapshotItem> move(final User user, final long id, final String className, final Folder folder) {
        return Observable.create(new Observable.OnSubscribe<SnapshotItem>() {
            @Override
            public void call(Subscriber<? super SnapshotItem> subscriber) {
                SynchronizedModel modelLocal = getInternal(user, id, Snapshot.class.getName().equals(className) ? Snapshot.class : SnapshotLocal.class);
                Long folderId = folder == null ? null : folder.getId();
                ((SnapshotItem) modelLocal).setFolderId(folderId == null ? 0 : (long) folderId);
                modelLocal.save();

                synchronizeFromApi(user).subscribe();
                bus.post(new SnapshotsChangeEvent());
                subscriber.onNext((SnapshotItem) modelLocal);
                subscriber.onCompleted();
            }
        }).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    // These checks run before any network call. Unknown, in-progress and ready snapshots are
    // rejected. Finished ones are rejected unless the snapshot is a draft and hd is requested: a
    // finished draft with hd true passes, a finished non-draft fails. The task counts as started
    // only with no error and access equal to 1; the snapshot is then refreshed from the server and
    // re-read locally.
    public Observable<Snapshot> startRendering(final User user, final Snapshot model, final boolean hd) {

        if (model.status == Snapshot.STATUS_UNKNOWN || model.status == Snapshot.STATUS_IN_PROGRESS || model.status == Snapshot.STATUS_READY) {
            return Observable.error(new ErrorMessageException(R.string.error_snapshot_rendering_start));
        }

        if (model.status == Snapshot.STATUS_FINISHED && (!model.draft || !hd)) {
            return Observable.error(new ErrorMessageException(R.string.error_snapshot_finished));
        }

        return Observable.create(new Observable.OnSubscribe<Snapshot>() {
            @Override
            public void call(Subscriber<? super Snapshot> subscriber) {

                try {
                    final Response response = api.startTask(model.taskId, hd ? 2 : 0, "android");

                    if (!response.hasError() && response.object.getInt("access") == 1) {
                        synchronizeByUids(user, new String[]{model.uid});
                        subscriber.onNext((Snapshot) getInternal(user, model));
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new ErrorMessageException(R.string.error_permission));
                    }

                } catch (RetrofitError | JSONException e) {
                    // Parse failures, including a missing access field, are reported as network
                    // errors too.
                    subscriber.onError(new ErrorMessageException(R.string.error_network));
                }
            }
        }).subscribeOn(SchedulersExtended.threadPool()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @param projectId - Project ID
     * @param bitmap    - A screenshot
     * @param camera    - The position of Camera
     * @param start     - If true, rendering is started right after the snapshot is created
     * @param hd        - If true, the render task is started in HD
     */
    public Observable<Snapshot> create(final User user, final long projectId, final Bitmap bitmap, final RenderCamera camera, final boolean start, final boolean hd) {
        // A project that has never reached the server, and so has no uid, is synchronized first.
        // createInternal runs only once the project has a uid. A sync that leaves it without one
        // fails with error_network.
        return RxUtils.background(new Observable.OnSubscribe<Snapshot>() {
            @Override
            public void call(final Subscriber<? super Snapshot> subscriber) {
                final Project model = projectManager.get().getInstant(user, projectId);

                if (model.uid != null) {
                    createInternal(user, model, bitmap, camera, start, hd, subscriber);
                } else {
                    synchronization.get().synchronize(model).subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            if (model.uid == null) {
                                subscriber.onError(new ErrorMessageException(R.string.error_network));
                            } else {
                                // createInternal runs in a further background task rather than
                                // inside this callback. It still reports to the outer subscriber,
                                // while subscriber2 completes right after it.
                                RxUtils.background(new Observable.OnSubscribe<Void>() {
                                    @Override
                                    public void call(Subscriber<? super Void> subscriber2) {
                                        createInternal(user, model, bitmap, camera, start, hd, subscriber);
                                        subscriber2.onCompleted();
                                    }
                                }).subscribe();

                            }
                        }
                    });
                }
            }
        });
    }

    // Builds and posts the snapshot request, then reads the new snapshot back. The body holds the
    // screenshot as a 640x480 PNG data URI, plus renderData with the converted project and the
    // camera's from/to points and near clip. The server's id is the new uid; that uid is
    // synchronized and looked up locally, and a missing row fails with error_snapshot_create. With
    // start set, startRendering's result goes to the same subscriber.
    public void createInternal(final User user, final Project model, final Bitmap bitmap, final RenderCamera camera, final boolean start, final boolean hd, Subscriber<? super Snapshot> subscriber) {
        try {
            final JSONObject jsonRequest = new JSONObject();
            final JSONObject jsonRenderData = new JSONObject();
            final JSONObject jsonCamera = new JSONObject();

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final Bitmap bitmapWatermark = Image.resizeBitmap(bitmap, 640, 480, 1);
            bitmapWatermark.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            jsonRenderData.put("project", converterProject.convert(projectManager.get().getProjectItemInstant(model), true));
            jsonRenderData.put("camera", jsonCamera);

            final Vector3 cameraPosition = camera.getPosition();
            final Vector3 cameraTarget = camera.getTarget();

            // Positions are sent as three-element [x, y, z] arrays.
            jsonCamera.put("from", new JSONArray(Arrays.asList(cameraPosition.x, cameraPosition.y, cameraPosition.z)));
            jsonCamera.put("to", new JSONArray(Arrays.asList(cameraTarget.x, cameraTarget.y, cameraTarget.z)));

            jsonCamera.put("nearclip", camera.nearClip);

            // The DEFAULT flag wraps the base64 text with line breaks.
            jsonRequest.put("data", "data:image/png;base64," + new String(Base64.encode(outputStream.toByteArray(), Base64.DEFAULT)));
            // renderData is sent as a serialized string, not as a nested JSON object.
            jsonRequest.put("renderData", jsonRenderData.toString());

            final Response response = api.createSnapshot(model.uid, jsonRequest);

            if (response.hasError()) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
                return;
            }

            final String uid = response.object.getString("id");
            synchronizeByUids(user, new String[]{uid});
            final Snapshot modelSnapshot = new Select().from(Snapshot.class).where("user_id = ? AND uid = ?", UserManager.getUserId(user), uid).executeSingle();
            if (modelSnapshot == null) {
                subscriber.onError(new ErrorMessageException(R.string.error_snapshot_create));
                return;
            }


            if (start) {
                startRendering(user, modelSnapshot, hd).subscribe(subscriber);
            } else {
                subscriber.onNext(modelSnapshot);
                subscriber.onCompleted();
            }
        } catch (JSONException e) {
            // Each failure becomes an ErrorMessageException for the UI: parse and I/O problems as
            // error_snapshot_create, transport problems as error_network.
            subscriber.onError(new ErrorMessageException(R.string.error_snapshot_create));
        } catch (RetrofitError e) {
            subscriber.onError(new ErrorMessageException(R.string.error_network));
        } catch (IOException e) {
            subscriber.onError(new ErrorMessageException(R.string.error_snapshot_create));
        }
    }

    // Fetches only the given uids, joined with "|", so {"12", "15"} becomes "12|15", and saves
    // them. A null user does nothing, and an error response is ignored silently. Transport and
    // parse exceptions reach the caller.
    private void synchronizeByUids(User user, String[] uids) throws JSONException, RetrofitError {
        if (user != null) {
            Response response = api.getSnapshots(user.id, TextUtils.join("|", uids));
            if (!response.hasError()) {
                downloadSnapshots(user, response.object.getJSONArray("items"));
            }
        }
    }

    // Runs two phases, both skipped for a null user. First, snapshots that the server lists as
    // deleted are removed locally. Second, rows flagged deleted here are deleted on the server one
    // by one, and each local row is dropped only after its request succeeds, so failures are
    // retried on the next pass. A RetrofitError ends the whole method; a JSONException skips only
    // the first phase.
    private void deleteSnapshots(User user) {
        if (user != null) {
            /* Delete deleted from the website */
            try {
                Response response = api.getDeletedSnapshots(user.id);
                if (!response.hasError()) {
                    try {
                        JSONArray jsonSnapshots = response.object.getJSONArray("items");
                        List<String> uids = new ArrayList<>();

                        for (int i = 0; i < jsonSnapshots.length(); i++) {
                            // Server ids are inlined as SQL string literals with single quotes
                            // doubled, so an id O'k becomes 'O''k'.
                            uids.add("'" + jsonSnapshots.getJSONObject(i).getString("id").replace("'", "''") + "'");
                        }

                        // With no server deletions no DELETE runs, which also avoids an empty IN
                        // () list.
                        if (!uids.isEmpty()) {
                            new Delete().from(Snapshot.class).where("user_id = ? AND uid IN (" + TextUtils.join(",", uids) + ")", user.id).execute();
                        }
                    } catch (JSONException e) {

                    }
                }

                /* Delete on the website deleted by the user locally */
                List<Snapshot> listDeleted = new Select().from(Snapshot.class).where("user_id = ? AND deleted = 1", user.id).execute();

                for (Snapshot model : listDeleted) {
                    // The uid must parse as a long for the delete request.
                    response = api.deleteSnapshot(Long.valueOf(model.uid));
                    if (!response.hasError()) {
                        model.delete();
                    }
                }
            } catch (RetrofitError e) {

            }
        }
    }

    /**
     * Downloads all pages of the user's snapshots and saves them locally
     *
     * @param user logged-in user
     */
    private void downloadSnapshots(User user) {
        if (user != null) {
            int page = 1;
            Long pages = null;

            try {
                // The page count comes from the first response only. pages=3 requests pages 1, 2
                // and 3, while pages=0 still requests page 1 alone. Any transport or parse failure
                // ends the loop silently and keeps what earlier pages saved.
                while (pages == null || page <= pages) {
                    final Response response = api.getSnapshots(user.id, page);
                    if (pages == null) {
                        pages = response.object.getLong("pages");
                    }
                    downloadSnapshots(user, response.object.getJSONArray("items"));
                    page++;
                }
            } catch (RetrofitError | JSONException e) {

            }
        }
    }

    // Items are saved one by one; a JSONException from one item stops the rest and propagates.
    private void downloadSnapshots(User user, JSONArray jsonSnapshots) throws JSONException {
        for (int i = 0; i < jsonSnapshots.length(); i++) {
            synchronize(user, jsonSnapshots.getJSONObject(i));
        }
    }

    // Pushes local folder moves for rows that have a uid and aren't flagged deleted. A move into a
    // folder that has no local row or no uid yet is skipped and stays flagged for a later pass.
    // folderId 0 is sent as folder "0". The flag is cleared only after the server accepts the
    // move, and errors skip just that snapshot.
    private void uploadSnapshotFolders(User user) {
        if (user != null) {
            List<Snapshot> list = new Select().from(Snapshot.class).where("user_id = ? AND folder_changed = 1 AND deleted != 1 AND uid IS NOT NULL", user.id).execute();

            for (Snapshot model : list) {
                try {
                    Folder folder = null;

                    if (model.folderId > 0) {
                        folder = folderManager.getById(user, model.folderId);
                        if (folder == null || folder.uid == null) {
                            continue;
                        }
                    }

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("folder", (folder == null ? "0" : folder.uid));

                    Response response = api.moveSnapshotToFolder(Long.valueOf(model.uid), jsonData);
                    if (!response.hasError()) {
                        model.folderChanged = false;
                        model.save();
                    }
                } catch (RetrofitError e) {
                } catch (JSONException e) {

                }
            }
        }
    }

    // Emits one null when rendering on the device may go ahead; otherwise it posts a purchase
    // event and only completes. Only licensing type 0 is checked. Example: device snapshots
    // unpaid, paid from some source, purchaseUnlocksItems false: the second test is false, so it
    // emits. With purchaseUnlocksItems true and provider 2, a paid user passes and an unpaid one
    // goes to purchase. The userManager parameter shadows the field. It runs on the subscribing
    // thread.
    public Observable<Void> goToPurchaseIfCannotRenderOnDevice(final UserManager userManager, ContentRequest eventPrevious) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                boolean notify = true;

                if (configuration.licensingType() == 0) {

                    if (!userManager.getHasPaidSnapshotsOnDevice()) {

                        if (configuration.purchaseUnlocksItems() || !userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {

                            if (configuration.paymentProvider() != 2 || !userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {
                                notify = false;
                                goToPurchase();
                            }
                        }
                    }
                }

                if (notify) {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        });
    }

    // Checks rights to render on the server. An app set to anonymous use only gets an error, and
    // users who have paid pass at once. A logged-in user who has not paid may still go ahead when
    // neither render nor hd is requested. Otherwise the paid state is refreshed and checked again.
    // If still unpaid, a logged-in user under payment provider 0 gets an error event and anyone
    // else a purchase event, and nothing is emitted.
    public Observable<Void> goToPurchaseIfCannotRenderOnServer(final UserManager userManager, final User user, final boolean render, final boolean hd) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {

                if (configuration.onlyAnonymous()) {
                    subscriber.onError(new Exception("On server snapshots are disabled on this app"));
                    return;
                }

                if (!userManager.getHasPaidSnapshotsOnServer(user)) {
                    if (user != null && !render && !hd) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }

                    userManager.refreshPaid(user).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<User>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    throw new RuntimeException(e);
                                }

                                @Override
                                public void onNext(User userLocal) {
                                    if (userManager.getHasPaidSnapshotsOnServer(user)) {
                                        subscriber.onNext(null);
                                    } else {
                                        if (user != null && configuration.paymentProvider() == 0) {
                                            bus.post(new ErrorMessageEvent(new ErrorMessageException(R.string.error_purchase_more_snapshots_on_your_account)));
                                        } else {
                                            goToPurchase();
                                        }
                                    }
                                    subscriber.onCompleted();
                                }
                            });
                } else {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    // The snapshot SKU is offered only when purchases unlock items and the provider isn't 2; every
    // other configuration gets the catalog SKU.
    public void goToPurchase() {
        bus.post(new PurchaseEvent(configuration.purchaseUnlocksItems() && configuration.paymentProvider() != 2 ? ProductSkuType.TYPE_SNAPSHOT : ProductSkuType.TYPE_CATALOG, null));
    }

    // Writes the bitmap as a JPEG with quality 96 to a temp file in the local snapshot directory.
    // It then turns the file into a SnapshotLocal with RenderVariant.NO_RENDER. Any failure,
    // including failing to create the directory, becomes error_saving_screenshot.
    public Observable<SnapshotLocal> createScreenshot(final Context context, final User user, final Bitmap bitmap) {
        return RxUtils.background(new Observable.OnSubscribe<SnapshotLocal>() {
            @Override
            public void call(Subscriber<? super SnapshotLocal> subscriber) {
                FileOutputStream writer = null;
                try {
                    File file = TempFile.create("temp_", ".jpg", createLocalSnapshotDirectory(context));

                    writer = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 96, writer);

                    subscriber.onNext(createLocalSnapshot(context, user, RenderVariant.NO_RENDER, file));
                    subscriber.onCompleted();
                } catch (Throwable throwable) {
                    subscriber.onError(new ErrorMessageException(R.string.error_saving_screenshot));
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });

    }

    // Creates and saves a device-only snapshot row for the user. The file name embeds the creation
    // time in milliseconds, and the temp file, if given, is renamed to that name. A failed rename
    // throws before the row is saved. With a null tempFile nothing is moved, but the row is still
    // saved with the new name.
    public SnapshotLocal createLocalSnapshot(Context context, User user, @NonNull RenderVariant renderVariant, File tempFile) throws Throwable {
        final File destinationFolder = createLocalSnapshotDirectory(context);

        SnapshotLocal model = new SnapshotLocal();

        model.userId = UserManager.getUserId(user);
        model.dateCreated = new Date();
        model.renderVariant = renderVariant.id;

        final File snapshotFile = TempFile.create("snapshot_local_", "." + model.dateCreated.getTime() + ".jpg", destinationFolder);

        if (tempFile != null && !tempFile.renameTo(snapshotFile)) {
            throw new IOException("Cannot move snapshot to " + snapshotFile.getAbsolutePath());
        }

        model.filename = snapshotFile.getName();
        model.save();

        return model;
    }

    // Returns the path only and creates nothing. Listing, deleting and loading local images all
    // resolve their files against this directory.
    private File getLocalSnapshotDirectory(Context context) {
        return new File(context.getExternalCacheDir(), "snapshots_local");
    }

    private File createLocalSnapshotDirectory(Context context) throws IOException {
        final File destinationFolder = getLocalSnapshotDirectory(context);

        // mkdirs runs only when the directory is missing. A false result for a still-missing
        // directory raises IOException.
        if (!destinationFolder.isDirectory() && !destinationFolder.mkdirs()) {
            throw new IOException("Cannot create directory: " + destinationFolder.getAbsolutePath());
        }

        return destinationFolder;
    }

    public File getSnapshotLocalImage(Context context, int snapshotLocalId) {
        // Looks the row up under the currently logged-in user and returns null when no row
        // matches.
        SnapshotLocal model = (SnapshotLocal) getInternal(userManager.get().getLoggedIn(), snapshotLocalId, SnapshotLocal.class);
        return model == null ? null : getSnapshotLocalImage(context, model);
    }

    public File getSnapshotLocalImage(Context context, SnapshotLocal model) {
        File folder = getLocalSnapshotDirectory(context);
        // Builds the path from the stored filename without checking that the file exists.
        return new File(folder, model.filename);
    }

    public boolean canRenderOnServer() {
        // The same condition makes goToPurchaseIfCannotRenderOnServer fail at once.
        return !configuration.onlyAnonymous();
    }
}
