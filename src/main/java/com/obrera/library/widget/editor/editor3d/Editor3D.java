/*
 * Drives the libGDX 3D editor view. The GL lifecycle callbacks create, size, draw and dispose a
 * Scene3D, and editing calls from the UI reach the same scene through this object. create() builds
 * the scene and runs a deferred setup observable once. setItemProject then waits for the scene,
 * wires input and camera, and streams models from an ItemProjectLoader into it. lock guards scene,
 * loader and the cached download answer, since loading runs on pool threads while rendering and UI
 * calls run elsewhere.
 */
package com.obrera.library.widget.editor.editor3d;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.activity.fragment.dialog.DownloadModels;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.EditActionProvider;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.controller.DeferredInputAdapter;
import com.obrera.library.widget.editor.editor3d.controller.FreeCameraController;
import com.obrera.library.widget.editor.editor3d.model.ItemProjectLoader;
import com.obrera.library.widget.editor.editor3d.model.LoadingState;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

public class Editor3D implements ApplicationListener, Editor3DInterface {
    private final Bus bus;
    private final AssetManager3D assetManager;
    private final Application application;
    private final FreeCameraController controller;
    /**
     * Wraps controller so input events are queued and applied later from render().
     */
    private final DeferredInputAdapter deferredInputAdapter;

    /**
     * Shared with the asset manager; its stopping flag also ends the waits in
     * requestModelDownload.
     */
    private final LoadingState state = new LoadingState();
    private final Object lock = new Object();
    private final Camera camera = new PerspectiveCamera();
    private final GlobalSettingsManager globalSettingsManager;
    private final LogRecordManager logRecordManager;

    /**
     * Cached answer of the download dialog: null until the user has chosen yes or no.
     */
    private Boolean downloadModels = null;
    private Scene3D scene = null;
    private ItemProjectLoader loader = null;
    private HelperEditor helper = null;
    private boolean initialized = false;
    private boolean initializedViewport = false;
    /**
     * Setup to run once the scene exists; it is held here when setSetupObservable arrives before
     * create().
     */
    private Observable<Void> observable;
    /**
     * Floor height of the loaded project, used when the view options don't pin the camera to the
     * first floor.
     */
    private float activeFloorZ = 0;

    @Inject
    public Editor3D(AssetManager3D assetManager, FreeCameraController controller, Application application, Bus bus, GlobalSettingsManager globalSettingsManager, LogRecordManager logRecordManager) {
        this.assetManager = assetManager;
        this.controller = controller;
        this.application = application;
        this.bus = bus;
        this.globalSettingsManager = globalSettingsManager;
        this.logRecordManager = logRecordManager;
        this.deferredInputAdapter = new DeferredInputAdapter(controller);
    }

    // Lifecycle

    public void waitForScene() {
        // Polls at most 10 times, 100 ms apart, so callers wait about one second and then go on
        // whether or not create() has built the scene; interrupts are ignored.
        for (int i = 0; i < 10; i++) {
            synchronized (lock) {
                if (scene != null) {
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void create() {
        // Near plane 0.4 and far plane 100 in world units, with a 60 degree vertical field of
        // view.
        camera.near = 0.4f;
        camera.far = 100;
        if (camera instanceof PerspectiveCamera) {
            ((PerspectiveCamera) camera).fieldOfView = 60;
        }

        synchronized (lock) {
            // setHelper must have been called before create(), because the scene takes the
            // helper's read-only flag here.
            scene = new Scene3D(assetManager, application, globalSettingsManager, logRecordManager, true, bus, helper.isReadOnly());
        }

        assetManager.setEditorAndScene(this, scene, state);
        scene.renderSetup();

        // Runs a setup handed in earlier by setSetupObservable; initialized keeps it from running
        // twice.
        if (!initialized && observable != null) {
            initialized = true;
            observable.subscribe();
        }
    }


    public void setSetupObservable(Observable<Void> observable) {
        // Only the first setup is ever subscribed. Before create(), a newer call replaces the
        // stored one; after create(), the call subscribes right away.
        if (!initialized) {
            if (scene == null) {
                this.observable = observable;
            } else {
                initialized = true;
                observable.subscribe();
            }
        }
    }

    public void resetCameraAboveFloor() {
        // positionIn3dFirstFloor puts the camera above floor 0 instead of the active floor.
        controller.setAboveFloor(helper.getViewOptions().positionIn3dFirstFloor ? 0 : activeFloorZ);
    }

    @Override
    public Observable<Editor.LoadingData> setItemProject(final ItemProject item) {
        // The body may block for about a second in waitForScene before anything is emitted.
        return RxUtils.background((final Subscriber<? super Editor.LoadingData> subscriber) -> {
            waitForScene();
            synchronized (lock) {
                // Fails only if create() still hasn't run after the wait.
                if (scene == null) {
                    subscriber.onError(new Exception("Scene not initialized"));
                } else {
                    assetManager.setEditorAndScene(this, scene, state);

                    scene.resetLight(camera);
                    // Input goes through the deferred adapter, so events reach the controller
                    // during render().
                    Gdx.input.setInputProcessor(deferredInputAdapter);
                    controller.setScene(scene).setCamera(camera);

                    activeFloorZ = item.getActiveFloorZ();
                    resetCameraAboveFloor();

                    // A second project load while one is running is rejected rather than queued;
                    // the scene, camera and floor setup above has already been applied by then.
                    if (loader != null) {
                        subscriber.onError(new Exception("Already inProgress"));
                    } else {
                        // Stops the scene's repeat loader and empties its models before streaming
                        // the new project; both end paths below restart the repeat loader.
                        scene.repeatLoaderStop();
                        scene.set(new Model3DInstance[0], item);
                        scene.clearBuilderPlaceholder();

                        loader = new ItemProjectLoader(item, assetManager, this, scene, bus, true);
                        // Progress batches that arrive faster than they are consumed are dropped
                        // by onBackpressureDrop.
                        loader
                                .load()
                                .subscribeOn(SchedulersExtended.threadPool())
                                .onBackpressureDrop()
                                .observeOn(SchedulersExtended.threadPool())
                                .subscribe(new Subscriber<ItemProjectLoader.LoadingData>() {
                                    @Override
                                    public void onCompleted() {
                                        synchronized (lock) {
                                            // Cleared before the caller is notified, so a new
                                            // setItemProject started from its completion handler
                                            // isn't rejected as already in progress.
                                            Editor3D.this.loader = null;
                                        }
                                        subscriber.onCompleted();
                                        synchronized (lock) {
                                            if (scene != null) {
                                                scene.repeatLoaderStart();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        synchronized (lock) {
                                            Editor3D.this.loader = null;
                                        }
                                        subscriber.onError(e);
                                        synchronized (lock) {
                                            if (scene != null) {
                                                scene.repeatLoaderStart();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNext(ItemProjectLoader.LoadingData loadingData) {
                                        synchronized (lock) {
                                            if (scene != null) {
                                                // Each batch replaces the scene's models for this
                                                // project before the caller sees it.
                                                scene.set(loadingData.models, item);
                                            }
                                        }
                                        subscriber.onNext(loadingData);
                                    }
                                });

                    }
                }
            }
        });
    }

    @Override
    public Bundle getState() {
        Item item = getSelectedItem();

        Bundle bundle = new Bundle();
        bundle.putBundle("controller", controller.saveState());
        bundle.putFloatArray("viewport", new float[]{camera.viewportWidth, camera.viewportHeight});
        bundle.putString("selected", item == null ? null : item.getUid());
        return bundle;
    }

    @Override
    public void setState(Bundle bundle) {
        // A saved viewport is used only until resize() has supplied the real surface size.
        if (!initializedViewport) {
            float[] data = bundle.getFloatArray("viewport");
            if (data != null) {
                camera.viewportWidth = data[0];
                camera.viewportHeight = data[1];
            }
        }

        controller.restoreState(bundle.getBundle("controller"));
        helper.selectOnLoad(bundle.getString("selected"));
    }

    @Override
    public void resize(int width, int height) {
        Gdx.gl.glViewport(0, 0, width, height);

        camera.viewportWidth = width;
        camera.viewportHeight = height;
        // From now on setState no longer overrides the viewport.
        initializedViewport = true;

        controller.resetCamera();
    }

    @Override
    public void render() {
        // setEditorAndScene returning true means the editor has to be reloaded; the reload's
        // results and errors are ignored.
        if (assetManager.setEditorAndScene(this, scene, state) && helper != null) {
            helper.reloadEditor().subscribe(new Subscriber<Editor.LoadingData>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Editor.LoadingData loadingData) {
                }
            });
        }

        synchronized (lock) {
            if (scene != null) {
                scene.resetLight(camera);
                scene.render(camera, helper.getViewOptions());
                // Queued input is applied here, in the render pass, before the camera controller
                // advances.
                deferredInputAdapter.processEvents();
                controller.tick();
            }
        }
    }

    @Override
    public Observable<Bitmap> renderToImage() {
        // Draws at the current surface size; the callback throws if the scene has been disposed.
        return RenderToImageHelper.render(
                Gdx.graphics.getWidth(),
                Gdx.graphics.getHeight(),
                (width, height, render) -> {
                    synchronized (lock) {
                        Scene3D scene = this.scene;
                        if (scene == null) {
                            throw new Exception("Scene not set");
                        }

                        scene.resetLight(camera);
                        return scene.renderToImage(camera, helper.getViewOptions(), width, height);
                    }
                }
        );
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Set first so that a thread blocked in requestModelDownload stops waiting.
        state.setStopping();

        ItemProjectLoader loader;
        synchronized (lock) {
            // The loader is taken out under lock but stopped outside it, because its callbacks
            // also take lock.
            loader = this.loader;
            this.loader = null;
        }
        if (loader != null) {
            loader.stop();
        }

        synchronized (lock) {
            if (scene != null) {
                scene.dispose(application);
                scene = null;
            }
        }
        state.setFinished();
        observable = null;
        assetManager.setEditorDisposed(this);
        // Also clears the helper held by the controller.
        setHelper(null);
    }

    @Override
    public Observable<Void> disposeObserve() {
        // Emits a single null and completes; it does not dispose anything itself.
        return RxUtils.background((Subscriber<? super Void> subscriber) -> {
            subscriber.onNext(null);
            subscriber.onCompleted();
        });
    }

    // Other interface functions

    public Scene3D getScene() {
        return scene;
    }

    @Override
    public void setHelper(HelperEditor helper) {
        FreeCameraController controller = this.controller;
        this.helper = helper;
        controller.setHelper(helper);
    }

    public void setDefaultPosition(PointF position) {
        controller.setPosition(position);
    }

    // Actions

    @Override
    public void rotateStart(float angle, boolean isPitch) {
    }

    @Override
    public void rotate(float angle, boolean isPitch) {
        // The field is read once into a local because dispose() can set it to null.
        final Scene3D scene = this.scene;
        final Item item = scene == null ? null : scene.getSelectedItem();

        if (item != null) {
            ItemLayout layout = item.getLayout(new ItemLayout());

            // isPitch sets rotation Y of the selected item's layout, otherwise rotation X.
            if (isPitch) {
                layout.setRotationY(angle);
            } else {
                layout.setRotationX(angle);
            }

            scene.modifyLayout(item, layout);
        }
    }

    @Override
    public void rotateEnd() {
    }

    @Override
    public Observable<Void> setSelected(final Item item) {
        // The work is handed to AndroidApplicationCompatible.post, and the observable completes
        // only after it has run; a null item clears the selection.
        return Observable.create(subscriber -> AndroidApplicationCompatible.post(() -> {
            if (item == null) {
                if (scene != null) {
                    scene.clearSelect();
                }
            } else {
                scene.setSelected(item);
            }

            subscriber.onCompleted();
        }));
    }

    @Override
    public Item getSelectedItem() {
        final Scene3D scene = this.scene;
        return scene == null ? null : scene.getSelectedItem();
    }

    @Override
    public PointF project(PointF point) {
        final PointF project = new PointF(point.x, point.y);
        final Vector3 intersect = new Vector3();

        // Casts a pick ray through the screen point onto the ground plane; intersect receives the
        // hit point.
        Intersector.intersectRayPlane(camera.getPickRay(project.x, project.y), Scene3D.PLANE_GROUND, intersect);

        // Layout x comes from the scaled hit x, and layout y from the hit's z, taken as it is.
        project.set(ItemLayout.from3DScale(intersect).x, intersect.z);

        return project;
    }

    @Override
    public PointF unproject(Vector3 point) {
        PointF unproject = null;
        // Without a running libGDX app the point is returned unchanged.
        if (Gdx.app == null) {
            unproject = new PointF(point.x, point.y);
        } else {
            Vector3 vector = new Vector3(point);
            // Swaps y and z so the layout's third axis becomes the camera's up axis, then projects
            // to window coordinates.
            camera.project(ItemLayout.to3DScale(vector).set(vector.x, vector.z, vector.y));
            // libGDX puts the window origin at the bottom left, so subtracting from viewportHeight
            // gives a top-left origin.
            unproject = new PointF(vector.x, camera.viewportHeight - vector.y);
        }
        return unproject;
    }

    @Override
    public void moveStart() {
        Scene3D scene = this.scene;
        if (scene != null) {
            scene.setMoving(true);
        }
    }

    @Override
    public void moveEnd() {
        Scene3D scene = this.scene;
        if (scene != null) {
            scene.setMoving(false);
        }
    }

    @Override
    public void moveUpDown(float y) {
        final Scene3D scene = this.scene;
        if (scene != null) {
            final Item item = scene.getSelectedItem();
            if (item != null) {
                scene.modifyLayout(item, item.getLayout(new ItemLayout()).setPositionZ(y));
            }
        }
    }

    @Override
    public void execute(EditAction editAction, ItemProject itemProject, BuiltInDataManager builtInDataManager) {
        final EditActionProvider provider = new EditActionProvider(itemProject, builtInDataManager, scene, assetManager, helper);
        editAction.execute(provider);
        AndroidApplicationCompatible.post(() -> editAction.update(provider));
    }

    @Override
    public RenderCamera getRenderCamera() {
        // The target is one unit ahead of the camera along its normalized direction, and it is
        // converted to layout scale along with the position and the near distance.
        return new RenderCamera(
                ItemLayout.from3DScale(new Vector3(camera.position)),
                ItemLayout.from3DScale(new Vector3(camera.direction).nor().add(camera.position)),
                ItemLayout.from3DScale(camera.near)
        );
    }

    @Override
    public boolean requestModelDownload() {
        // Once the editor is stopping the answer is always no, and no dialog is shown.
        if (state.getStopping()) {
            return false;
        }

        synchronized (lock) {
            // Answered before, so the dialog is shown only until the user has said yes or no.
            if (downloadModels != null) {
                return downloadModels;
            }
        }

        // A one-element array lets the dialog callback store the answer. null means not answered
        // yet, and a null result becomes 0.
        final Integer[] ready = {null};
        final Bundle args = new Bundle();
        args.putInt("type", 1);
        bus.post(new DialogEvent<>(DownloadModels.class, args, result -> {
            synchronized (ready) {
                ready[0] = result == null ? 0 : result;
            }
        }, null));

        // Blocks the calling thread, polling every 100 ms, until the dialog answers or the editor
        // starts stopping.
        while (!state.getStopping()) {
            synchronized (ready) {
                if (ready[0] != null) {
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        synchronized (lock) {
            // A result of 0, or no answer, returns false without caching, so the dialog can appear
            // again. 1 caches true, and any other value caches false: result 2 stores false, and
            // later calls return false at once.
            if (ready[0] != null && ready[0] != 0) {
                downloadModels = (ready[0] == 1);
                return downloadModels;
            }
            return false;
        }
    }

    // Other methods

    void globalSettingChanged() {
        synchronized (lock) {
            if (scene != null) {
                scene.globalSettingChanged();
            }
        }
    }

    public void onViewOptionsUpdated() {
        // The scene is read under lock but used outside it.
        Scene3D scene;
        synchronized (lock) {
            scene = this.scene;
        }
        if (scene != null) {
            resetCameraAboveFloor();
            controller.resetNavigationMode();
            // After the view options change, the camera floor height and navigation mode are reset
            // and a new shadow map is forced.
            scene.invalidateShadowMap();
        }
    }

    @Override
    public void onDirectionalEvent(Vector2 vel, Vector2 pos) {
        // The event is queued and applied in render().
        deferredInputAdapter.onDirectionalEvent(vel, pos);
    }
}
