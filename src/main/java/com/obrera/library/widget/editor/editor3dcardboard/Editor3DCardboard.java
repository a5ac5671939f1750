/*
 * Runs a Cardboard VR walkthrough of one project. The constructor reads "id" or "project_uri" from
 * the activity intent, builds an AndroidApplicationCompatible whose graphics wrap a GvrView, and
 * routes input to a CardboardController. create builds the Scene3D and calls reload, which loads
 * the project on a background thread and then starts an ItemProjectLoader that fills the scene
 * with models. Each frame, onNewFrame turns controller movement and head rotation into a new
 * ground position, and onDrawEye renders the scene once per eye. lock guards scene, setupScene,
 * loader and disposed, which the background load, loader callbacks and dispose all touch.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.obrera.library.R;
import com.obrera.library.activity.Project3DCardboard;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.helper.ItemProjectPosition;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.NotImplemented;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editor3d.Editor3DInterface;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidInputCompatible;
import com.obrera.library.widget.editor.editor3d.model.ItemProjectLoader;
import com.obrera.library.widget.editor.editor3d.model.LoadingState;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperAttach;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.helper.ProjectLoadInfo;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Observable;
import rx.Subscriber;

public class Editor3DCardboard implements Editor3DInterface, CardboardGraphics.ApplicationListener {
    /**
     * The scene that a running background load belongs to. reload's worker sets it; completion and
     * stopLoader clear it, so late project data for a replaced scene is ignored.
     */
    private Scene3D setupScene = null;
    private Scene3D scene;
    private final CardboardCamera camera = new CardboardCamera();
    private final LoadingState state = new LoadingState();
    /**
     * Ground-plane heading, with x mapped to world x and y to world z. It is normalised once in
     * the constructor and only read afterwards, so head rotation decides where the user walks.
     */
    private Vector2 cameraDirection = new Vector2();
    /**
     * Ground position in 3D scale, with y standing for world z; resetCamera lifts it to
     * aboveFloor.
     */
    private Vector2 cameraPosition = new Vector2();
    private ItemProjectLoader loader = null;
    private boolean disposed = false;
    /**
     * Scratch objects reused by onNewFrame and resetCamera to avoid allocating per frame.
     */
    private final float[] tempFloat4 = new float[4];
    private final Quaternion tempQuaternion = new Quaternion();
    private final Vector3 tempVector3 = new Vector3();
    private final Vector2 tempVector20 = new Vector2();
    private final Vector2 tempVector21 = new Vector2();
    private final Object lock = new Object();
    private final ViewOptions viewOptions = new ViewOptions.Builder().build();
    /**
     * Eye height in 3D scale. loadProjectModels sets it to the active floor height plus
     * DEFAULT_ABOVE_FLOOR, so a floor at 3D height 3 gives 4.8.
     */
    private float aboveFloor = Editor3DCardboard.DEFAULT_ABOVE_FLOOR;
    private final CardboardController controller = new CardboardController();
    private final CardboardController.MovingState movingState = new CardboardController.MovingState();
    private final AndroidApplicationCompatible application;
    private final HelperProjectPersistence helperProjectPersistence = new HelperProjectPersistence();
    private final Bundle arguments;

    private static final float DEFAULT_ABOVE_FLOOR = 1.8f;

    @Inject
    protected Application applicationAndroid;
    @Inject
    protected AssetManager3D assetManager;
    @Inject
    protected Bus bus;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected GlobalSettingsManager globalSettingsManager;
    @Inject
    protected LogRecordManager logRecordManager;
    @Inject
    protected UserManager userManager;
    @Inject
    protected ProjectManager projectManager;
    @Inject
    protected Provider<GlSurfaceViewFactoryCardboard> glSurfaceViewFactoryCardboardProvider;

    public Editor3DCardboard(Project3DCardboard activity, ViewGroup container, GvrView gvrView) {
        // Injection must come first, because the graphics factory below reads
        // glSurfaceViewFactoryCardboardProvider.
        Application.inject(this);

        final Intent intent = activity.getIntent();
        arguments = intent == null ? null : intent.getExtras();

        // With neither key there is nothing to show, so the activity is finished and application
        // stays null; getApplication then returns null. This early return also lets reload assume
        // arguments is non-null.
        if(arguments == null || !(arguments.containsKey("id") || arguments.containsKey("project_uri"))) {
            application = null;
            activity.finish();
            return;
        }

        // A missing gyroscope only shows an error; setup continues anyway.
        if(!SystemInformation.hasSensorGyroscope(activity)){
            HelperMessage.showManagerError(activity, new ErrorMessageException(R.string.error_vr_missing_gyroscope));
        }

        // This local shadows the injected field of the same name. It turns off multisampling and
        // audio and asks for a 16-bit depth buffer.
        final AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
        configuration.numSamples = 0;
        configuration.disableAudio = true;
        configuration.depth = 16;

        // The factory runs when graphics are created. It replaces the container's content with the
        // GvrView, registers the view with the activity, and wraps a GL surface set up from the
        // injected factory in CardboardGraphics.
        application = new AndroidApplicationCompatible(activity, this, configuration, (application, configuration2, resolutionStrategy) -> {
            container.removeAllViews();
            container.addView(gvrView);
            activity.setGvrView(gvrView);
            return new CardboardGraphics(application, configuration2, resolutionStrategy, glSurfaceViewFactoryCardboardProvider.get().setup(gvrView));
        });

        final AndroidInputCompatible input = application.getInput();

        // The controller is registered both as input processor and as generic motion listener, so
        // both kinds of events reach it.
        input.setInputProcessor(controller);
        input.addGenericMotionListener(controller);

        // The same near and far values are passed to eye.getPerspective in onDrawEye. The start
        // position (41, 40), facing +x, holds until loadProjectModels moves the camera to the
        // project's default position.
        camera.near = 0.2f;
        camera.far = 80;
        cameraPosition.set(41, 40);
        cameraDirection.set(1, 0).nor();

        resetCamera();
    }

    /**
     * Reached from Editor3DCardboardController.onCardboardTrigger when Gdx.app's listener is this
     * editor.
     */
    void onCardboardTrigger() {
        controller.onCardboardTrigger();
    }

    public AndroidApplicationCompatible getApplication(){
        return application;
    }

    @Override
    public RenderCamera getRenderCamera() {
        throw  new NotImplemented();
    }

    @Override
    public void rotateStart(float displacement, boolean rotate) {
        throw  new NotImplemented();
    }

    @Override
    public void rotate(float displacement, boolean rotate) {
        throw new NotImplemented();
    }

    @Override
    public void rotateEnd() {
        throw new NotImplemented();
    }

    @Override
    public boolean requestModelDownload() {
        return true;
    }

    @Override
    public void moveStart() {
    }

    @Override
    public void moveUpDown(float value) {
        throw new NotImplemented();
    }

    @Override
    public void moveEnd() {
    }

    @Override
    public Observable<Void> setSelected(Item item) {
        throw new NotImplemented();
    }

    @Override
    public Item getSelectedItem() {
        throw new NotImplemented();
    }

    @Override
    public void setHelper(HelperEditor helper) {
        throw new NotImplemented();
    }

    @Override
    public PointF project(PointF position) {
        throw new NotImplemented();
    }

    @Override
    public PointF unproject(Vector3 position) {
        throw new NotImplemented();
    }

    @Override
    public void onDirectionalEvent(Vector2 point, Vector2 direction) {
    }

    @Override
    public void execute(EditAction action, ItemProject itemProject, BuiltInDataManager builtInDataManager) {
        throw new NotImplemented();
    }

    @Override
    public Observable<Editor.LoadingData> setItemProject(ItemProject item) {
        return null;
    }

    @Override
    public Bundle getState() {
        return null;
    }

    @Override
    public void setState(Bundle state) {
    }

    /**
     * The eye view is applied as an adjustment on top of the camera placed by resetCamera, and the
     * projection uses the camera's own clip range. update must follow both so the combined
     * matrices are current before rendering. scene must already exist, so create has to have run.
     */
    @Override
    public void onDrawEye(Eye eye) {
        camera.setEyeViewAdjustMatrix(eye.getEyeView());
        camera.setEyeProjection(eye.getPerspective(camera.near, camera.far));
        camera.update();
        scene.renderSetup();
        scene.render(camera, viewOptions);
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        // consumeMoving fills movingState; a null direction means no movement this frame, and only
        // the lighting is refreshed.
        controller.consumeMoving(movingState);

        if (movingState.direction != null) {
            // The head quaternion rotates the base heading, taken as a 3D vector in the xz plane,
            // to where the head now points.
            headTransform.getQuaternion(tempFloat4, 0);
            tempVector3.set(cameraDirection.x, 0, cameraDirection.y).mul(tempQuaternion.set(tempFloat4[0], tempFloat4[1], tempFloat4[2], tempFloat4[3]));
            headTransform.getForwardVector(tempFloat4, 0);
            tempVector20.set(tempFloat4[0], tempFloat4[2]);
            headTransform.getRightVector(tempFloat4, 0);
            float angle = 0;
            // When the signed angle Vector2.angle reports between the ground projections of the
            // forward and right vectors is positive, the walking angle is turned by 180 degrees.
            if (tempVector20.angle(tempVector21.set(tempFloat4[0], tempFloat4[2])) > 0) {
                angle += 180;
            }
            // turn the walking direction by the requested moving direction
            switch (movingState.direction) {
                case 1:
                    angle += 180;
                    break;
                case 3:
                    angle += 90;
                    break;
                case 4:
                    angle -= 90;
                    break;
            }
            // Adds the ground heading of the head-rotated direction in degrees from +x. For
            // example, code 3, no flip and a heading of 30 give 120 degrees.
            angle += tempVector20.set(tempVector3.x, tempVector3.z).angle();

            // The step is cameraDirection rotated by the angle, with length speed times frame
            // delta, so distance does not depend on frame rate; speed 2 over 0.016 s moves 0.032
            // units.
            cameraPosition.add(tempVector20.set(cameraDirection).rotate(angle).scl(movingState.speed * Gdx.app.getGraphics().getDeltaTime()));
            resetCamera();
        }

        // Lighting follows the camera every frame, whether or not it moved.
        scene.resetLight(camera);
    }

    /**
     * Places the eye at aboveFloor over the ground position and aims at a point along
     * cameraDirection, scaled by Scene3D.getCameraDistanceScale. Target and eye share the same
     * height, so the base view is level.
     */
    private void resetCamera() {
        camera.position.set(cameraPosition.x, aboveFloor, cameraPosition.y);
        tempVector20.set(cameraDirection).scl(Scene3D.getCameraDistanceScale(applicationAndroid));
        camera.lookAt(cameraPosition.x + tempVector20.x, aboveFloor, cameraPosition.y + tempVector20.y);
    }

    @Override
    public void create() {
        // disposed is cleared so a create after dispose loads again.
        disposed = false;
        final Scene3D scene = new Scene3D(
                assetManager,
                application.getContext(),
                globalSettingsManager,
                logRecordManager,
                false,
                bus,
                true
        );
        // Registers this editor, the new scene and the loading state with the asset manager before
        // the scene is published and loading starts.
        assetManager.setEditorAndScene(this, scene, state);
        scene.resetLight(camera);
        this.scene = scene;
        reload();
    }

    @Override
    public void resize(int width, int height) {
        // The viewport covers the whole surface; per-eye drawing happens in onDrawEye, not here.
        Gdx.gl.glViewport(0, 0, width, height);
    }

    @Override
    public void render() {
        // render draws nothing itself. It re-registers with the asset manager, and a true result
        // triggers a full reload.
        if (assetManager.setEditorAndScene(this, scene, state)) {
            reload();
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // The flag is tested and set under lock, so teardown runs once even if dispose is called
        // twice. The flag also stops loadProjectModels from creating a loader and stops scene.set
        // calls afterwards.
        synchronized (lock) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        // The loader is stopped before the scene it fills is disposed, and the asset manager is
        // told last.
        state.setStopping();
        stopLoader();
        if (scene != null) {
            scene.dispose(application.getContext());
            scene = null;
        }
        assetManager.setEditorDisposed(this);
    }

    /**
     * Swaps the loader out and clears setupScene under lock, then calls stop outside the lock.
     * Clearing setupScene makes a pending onNext from an earlier load return early.
     */
    private void stopLoader() {
        ItemProjectLoader loader;
        synchronized (lock) {
            loader = this.loader;
            this.loader = null;
            setupScene = null;
        }
        if (loader != null) {
            loader.stop();
        }
    }

    private void reload() {
        // Any earlier loader is cancelled first, so at most one load feeds the scene.
        stopLoader();

        final String id = arguments.containsKey("id") ? arguments.getString("id") : null;
        final String uri = arguments.containsKey("project_uri") ? arguments.getString("project_uri") : null;

        // Only a non-empty id or project_uri starts a load; otherwise the scene stays empty.
        if ((id != null && !id.isEmpty()) || (uri != null && !uri.isEmpty())) {
            // The current scene is captured; the worker ends at once if this.scene has changed
            // since, for example after dispose set it to null.
            final Scene3D scene = this.scene;

            RxUtils.backgroundNewThread(subscriber -> {
                synchronized (lock) {
                    if (this.scene != scene) {
                        subscriber.onCompleted();
                        return;
                    }
                    setupScene = scene;
                }

                assetManager.setEditorAndScene(this, scene, state);

                helperProjectPersistence
                    .load(projectManager, userManager, arguments)
                    .subscribe(new Subscriber<ProjectLoadInfo>() {
                        // setupScene is cleared only if it still points to this load's scene, so
                        // the marker of a newer load survives.
                        @Override
                        public void onCompleted() {
                            synchronized (lock) {
                                if (setupScene == scene) {
                                    Editor3DCardboard.this.setupScene = null;
                                }
                            }
                            subscriber.onCompleted();
                        }
                        @Override
                        public void onError(Throwable e) {
                            // The worker is finished first, then a "cardboard_failed" record is
                            // saved; subscribing to its result is what makes the post run.
                            onCompleted();
                            logRecordManager.saveAndPost(new LogRecord("cardboard_failed", null, e)).subscribe();
                        }
                        @Override
                        public void onNext(ProjectLoadInfo data) {
                            // Data is ignored if setupScene has moved on, such as after stopLoader
                            // or a newer reload.
                            synchronized (lock) {
                                if (setupScene != scene) {
                                    return;
                                }
                            }
                            loadProjectModels(data.item, scene);
                        }
                    });
            })
            .subscribe();
        }
    }

    /**
     * Moves the camera to the project's default position at eye height above the active floor. It
     * then fixes duplicate uids and runs HelperAttachWindow and HelperAttach over the item before
     * handing it to a loader.
     */
    private void loadProjectModels(final ItemProject item, final Scene3D scene){
        final PointF position = ItemProjectPosition.getDefault(item);

        // Floor height and position are converted with ItemLayout.to3DScale so they match the
        // scene's units.
        aboveFloor = ItemLayout.to3DScale(item.getActiveFloorZ()) + DEFAULT_ABOVE_FLOOR;
        cameraPosition.set(
                ItemLayout.to3DScale(position.x),
                ItemLayout.to3DScale(position.y)
        );
        resetCamera();

        item.fixDuplicateUids();
        new HelperAttachWindow().attach(item);
        new HelperAttach().attach(item);

        // The check and the assignment share the lock, so dispose cannot run between them and
        // leave a live loader behind.
        synchronized (lock) {
            if (!disposed) {
                loader = new ItemProjectLoader(
                        item,
                        assetManager,
                        this,
                        scene,
                        bus,
                        false
                );
                loader.load().subscribe(new Subscriber<ItemProjectLoader.LoadingData>() {
                    @Override
                    public void onCompleted() {
                        // The finished loader reference is dropped before scene.repeatLoaderStart
                        // is called.
                        synchronized (lock) {
                            if (Editor3DCardboard.this.loader != null) {
                                Editor3DCardboard.this.loader = null;
                            }
                        }
                        scene.repeatLoaderStart();
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(ItemProjectLoader.LoadingData data) {
                        // Models arriving after dispose are dropped, not set into the scene.
                        synchronized (lock) {
                            if (disposed) {
                                return;
                            }
                        }
                        scene.set(data.models, item);
                    }
                });
            }
        }
    }

    @Override
    public Observable<Void> disposeObserve() {
        return Observable.just(null);
    }

    @Override
    public Observable<Bitmap> renderToImage() {
        return Observable.just(null);
    }
}
