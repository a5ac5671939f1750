/*
 * Builds a project's 3D scene on a background thread and reports progress and partial results
 * through an Rx observable. The constructor flattens the project into one list of builder
 * instances: the earth, an optional grid, the floors numbered below the active floor, and then the
 * active floor. Each floor is raised by the heights of the floors beneath it. load() builds them
 * in prioritised batches: placeholder, earth, rooms and walls, windows, other non-ItemNs items,
 * and finally any builders still unbuilt. Each batch is built partly on this thread and partly in
 * a runnable posted to the render thread, while this thread polls a flag guarded by lock. stop()
 * relies on the state that load() creates.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.Gdx;
import com.obrera.library.R;
import com.obrera.library.activity.helper.event.ErrorMessageEvent;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editor3d.Editor3DInterface;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidGraphicsCompatible;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderFactory;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderModel;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class ItemProjectLoader {

    private final Bus bus;
    private final AssetManager3D modelLoader;
    private final Editor3DInterface editor;
    private final Scene3D scene;
    private final Model3DBuilderInstance placeholderBuilderInstance;
    private final Model3DBuilderFactory modelBuilderFactory;
    /**
     * Flat build list made once in the constructor. Within each floor, ItemNs items come ahead of
     * the rest, and that order carries into every batch. Its size is the denominator of the
     * progress percentage.
     */
    private final List<Model3DBuilderInstance> list; //Associate Item with ModelInstance

    /**
     * Handshake flag. It is cleared before a render-thread runnable is posted, set by that
     * runnable when it ends, and polled under lock by the waiting thread.
     */
    private boolean loadComplete = false;
    /**
     * Holds the first failure from a render-thread step. Once set, loadFinished reports it through
     * onError and marks the state stopping.
     */
    private Throwable loadError = null;
    /**
     * Runs on the render thread and calls build for each loader of the current batch unless the
     * load is stopping. A throwable ends the batch early and is stored in loadError, but
     * loadComplete is still set, so the waiting thread is released.
     */
    private final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadersForRunnable != null) {
                try {
                    for (Model3DBuilderInstance loader : loadersForRunnable) {
                        if (!modelLoader.isStopping(state)) {
                            loader.build(modelLoader);
                        }
                    }
                } catch (Throwable throwable) {
                    synchronized (lock) {
                        loadError = throwable;
                        loadComplete = true;
                        return;
                    }
                }
            }
            synchronized (lock) {
                loadComplete = true;
            }
        }
    };

    /**
     * Batch handed to renderRunnable; it is replaced under lock before each post.
     */
    private List<Model3DBuilderInstance> loadersForRunnable = null;
    private final Object lock = new Object();
    /**
     * Passed out in LoadingData. It becomes true after rooms and walls have been queued, and it is
     * reset at the start of each load.
     */
    private boolean startedLoadingModels = false;
    /**
     * These two flags limit bus events to one network error and one other error for the life of
     * this loader.
     */
    private boolean firstErrorNetworkShown = false;
    private boolean firstErrorNonNetworkShown = false;

    /**
     * Loading session from modelLoader.startLoading. It stays null until load() runs, so stop()
     * must be called only after load().
     */
    private LoadingState state = null;

    /**
     * canUseGrid adds an ItemGrid over the earth. The builder list is fixed here and reused by
     * every later load().
     */
    public ItemProjectLoader(final ItemProject item, final AssetManager3D modelLoader, final Editor3DInterface editor, final Scene3D scene, final Bus bus, final boolean canUseGrid) {
        this.bus = bus;
        this.modelLoader = modelLoader;
        this.editor = editor;
        this.scene = scene;
        placeholderBuilderInstance = scene.getBuilderPlaceholder();
        modelBuilderFactory = new Model3DBuilderFactory();
        list = getModelInstanceBuilders(item, canUseGrid);
    }

    /**
     * The observable does all its work when subscribed, through RxUtils.background. It emits a
     * LoadingData after each built batch and ends with onCompleted, even after onError.
     */
    public Observable<LoadingData> load() {
        return RxUtils.background(true, new Observable.OnSubscribe<LoadingData>() {
            @Override
            public void call(final Subscriber<? super LoadingData> subscriber) {
                boolean complete = false;
                try {
                    // Reset on each subscription, so LoadingData carries false again until rooms
                    // and walls are queued.
                    startedLoadingModels = false;
                    state = modelLoader.startLoading(editor, scene);

                    // Runs modelLoader.setup on the render thread and waits for it before any
                    // model is built.
                    setup(subscriber);

                    List<Model3DBuilderInstance> group = new ArrayList<>();

                    // The placeholder is built alone first, so it is ready before post() passes it
                    // to each builder's get.
                    addLoader(group, placeholderBuilderInstance);
                    loadLoaders(group, subscriber);

                    // Only the first ItemEarth is queued. A limit of 1 makes it build immediately.
                    for (final Model3DBuilderInstance loader: list) {
                        if (loader.getItem() instanceof ItemEarth) {
                            addLoaderAndLoad(group, loader, subscriber, 1);
                            break;
                        }
                    }
                    loadLoaders(group, subscriber);

                    // Rooms and walls are built in batches of five. The last partial batch is
                    // flushed only after startedLoadingModels is set.
                    for (final Model3DBuilderInstance loader: list) {
                        if (loader.getItem() instanceof ItemRoom || loader.getItem() instanceof ItemWall) {
                            addLoaderAndLoad(group, loader, subscriber, 5);
                            continue;
                        }
                    }

                    startedLoadingModels = true;

                    loadLoaders(group, subscriber);

                    // Windows are built in batches of ten.
                    for (final Model3DBuilderInstance loader: list) {
                        if (loader.getItem() instanceof ItemWindow) {
                            addLoaderAndLoad(group, loader, subscriber, 10);
                            continue;
                        }
                    }
                    loadLoaders(group, subscriber);

                    // Every other non-ItemNs item is built in batches of twenty. addLoader skips
                    // builders already complete or already holding a model instance, so items
                    // built in earlier passes are not queued again.
                    for (final Model3DBuilderInstance loader: list) {
                        if (!(loader.getItem() instanceof ItemNs)) {
                            addLoaderAndLoad(group, loader, subscriber, 20);
                            continue;
                        }
                    }

                    loadLoaders(group, subscriber);

                    // A final sweep over all builders, ItemNs included, in batches of ten picks up
                    // whatever earlier passes left unbuilt.
                    for (final Model3DBuilderInstance loader: list) {
                        addLoaderAndLoad(group, loader, subscriber, 10);
                    }
                    loadLoaders(group, subscriber);

                    post(subscriber);

                    complete = true;
                    subscriber.onCompleted();
                } catch (Throwable throwable) {
                    subscriber.onError(throwable);
                } finally {
                    // The state is finished on every exit path: success, error or stop.
                    modelLoader.finishLoading(state);
                    if (!complete) {
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Queues the loader, then flushes the batch once it holds limit entries. With limit 5, the
     * fifth room or wall triggers loadLoaders, which clears group for the next five.
     */
    private void addLoaderAndLoad(final List<Model3DBuilderInstance> group, final Model3DBuilderInstance loader, final Subscriber<? super LoadingData> subscriber, final int limit) {
        addLoader(group, loader);
        if (group.size() >= limit) {
            loadLoaders(group, subscriber);
        }
    }

    /**
     * Progress is the share of builders that are complete, with null entries counted as done. For
     * example, 30 of 40 gives round(0.75 * 100) = 75. The models are every instance that builders
     * can return right now.
     */
    private void post(final Subscriber<? super LoadingData> subscriber) {
        if (state.getStopping()) {
            return;
        }
        List<Model3DInstance> list = new ArrayList<>();

        //group instances
        int loaded = 0;
        for (final Model3DBuilderInstance builder : this.list) {
            if (builder == null) {
                loaded++;
                continue;
            }
            if (builder.getIsComplete()) {
                loaded++;
            }
            Model3DInstance instance = builder.get(placeholderBuilderInstance, modelLoader);
            if (instance != null) {
                list.add(instance);
            }
        }
        // Rechecked because the state may turn stopping while the builders are being queried.
        if (!state.getStopping()) {
            // With an empty builder list, the float division gives NaN and Math.round returns 0,
            // so progress reads 0 and nothing throws.
            subscriber.onNext(new LoadingData(Math.round((float) loaded / this.list.size() * 100), list.toArray(new Model3DInstance[list.size()]), startedLoadingModels));
        }
    }

    /**
     * Returns an empty list when the project has no active floor. Otherwise the order is earth,
     * optional grid, floors 0 up to the one below the active floor, and the active floor last,
     * flagged as active.
     */
    private List<Model3DBuilderInstance> getModelInstanceBuilders(ItemProject itemProject, boolean addGrid) {
        List<Model3DBuilderInstance> listLoaders = new ArrayList<>();

        ItemFloor itemFloor = itemProject.getActiveFloor();
        if (itemFloor != null) {
            add(itemProject.getEarth(), listLoaders, false, 0f);
            if (addGrid) {
                add(new ItemGrid(itemProject.getEarth()), listLoaders, false, 0f);
            }
            float zOffset = 0;

            // zOffset accumulates floor heights. Floors of height 3 and 2.8 below the active one
            // put it at 5.8.
            for (int i = 0; i < itemProject.getFloorNumber(itemFloor); i++) {
                zOffset = getModelInstanceBuilders(itemProject.getFloor(i), listLoaders, false, zOffset);
            }
            getModelInstanceBuilders(itemFloor, listLoaders, true, zOffset);
        }

        return listLoaders;
    }

    /**
     * Adds the ItemNs children, each with its subtree, before the other children. Returns the
     * offset for the next floor up.
     */
    private float getModelInstanceBuilders(ItemFloor itemFloor, List<Model3DBuilderInstance> listLoaders, boolean isOnActiveFloor, float zOffset) {
        Item[] list = itemFloor.getChildren();
        for (Item item : list) {
            if (item instanceof ItemNs) {
                add(item, listLoaders, isOnActiveFloor, zOffset);
            }
        }
        for (Item item : list) {
            if (!(item instanceof ItemNs)) {
                add(item, listLoaders, isOnActiveFloor, zOffset);
            }
        }
        return zOffset + itemFloor.getHeight();
    }

    /**
     * Recursively hands the item and all its descendants to Model3DBuilderInstance.create, with
     * the same offset and active-floor flag and the same target list.
     */
    private void add(Item item, List<Model3DBuilderInstance> list, boolean isOnActiveFloor, float zOffset) {
        Model3DBuilderInstance.create(list, item, modelBuilderFactory, isOnActiveFloor, zOffset);

        final Item[] children = item.getChildren();
        if (children != null && children.length > 0) {
            for (Item itemChild : children) {
                add(itemChild, list, isOnActiveFloor, zOffset);
            }
        }
    }

    /**
     * Skips null loaders and loaders already complete or already holding a model instance, so
     * repeated passes over list don't rebuild anything.
     */
    private void addLoader(List<Model3DBuilderInstance> list, Model3DBuilderInstance loader) {
        if (loader != null && !loader.getIsComplete() && loader.getModelInstance() == null) {
            list.add(loader);
        }
    }

    /**
     * Does nothing once stopping. Background preparation runs on this thread, and then
     * modelLoader.setup is posted to the render thread. If posting throws, loadComplete is set so
     * that the wait below ends at once.
     */
    private void setup(final Subscriber<? super LoadingData> subscriber) {
        if (state.getStopping()) {
            return;
        }

        modelLoader.setupBackground();

        synchronized (lock) {
            loadComplete = false;
            try {
                AndroidApplicationCompatible.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!state.getStopping()) {
                            try {
                                modelLoader.setup();
                            } catch (Throwable throwable) {
                                loadError = throwable;
                            }
                        }
                        loadComplete = true;
                    }
                });
            } catch (RuntimeException e) {
                loadComplete = true;
            }
        }

        // Busy-waits with yield. It also exits when Gdx.app is null or the load is stopping, so a
        // stop never leaves this thread waiting on the runnable.
        while (true) {
            synchronized (lock) {
                if (loadComplete || Gdx.app == null || state.getStopping()) {
                    break;
                }
            }
            Thread.yield();
        }

        loadFinished(subscriber);
    }

    /**
     * On stop or error the loading state is finished early. The state can therefore also be
     * finished again in load()'s finally block. An error also stops the load, so it is reported
     * once and nothing more is built.
     */
    private void loadFinished(Subscriber<? super LoadingData> subscriber) {
        if (state.getStopping() || loadError != null) {
            modelLoader.finishLoading(state);
            if (loadError != null) {
                state.setStopping();
                subscriber.onError(loadError);
            }
        }
    }

    /**
     * Each batch has two phases. First, buildBackground runs for each loader on this thread. Then
     * renderRunnable calls build for the whole batch on the render thread while this thread waits.
     * Afterwards progress is posted, load errors are checked again, and the list is cleared so the
     * caller can reuse it.
     */
    private void loadLoaders(List<Model3DBuilderInstance> loaders, Subscriber<? super LoadingData> subscriber) {
        if (loaders.isEmpty()) {
            return;
        }
        for (Model3DBuilderInstance loader : loaders) {
            if (!state.getStopping()) {
                loader.buildBackground(modelLoader);
                showError(loader);
            } else {
                // A stop partway through returns without posting progress or clearing the list.
                return;
            }
        }

        if (!state.getStopping()) {
            synchronized (lock) {
                // Set together under lock, so the runnable sees this batch and a fresh false flag.
                loadersForRunnable = loaders;
                loadComplete = false;
            }
            try {
                AndroidApplicationCompatible.post(renderRunnable);
            } catch (RuntimeException e) {
                synchronized (lock) {
                    loadComplete = true;
                }
            }
            while (true) {
                synchronized (lock) {
                    if (loadComplete || Gdx.app == null || state.getStopping()) {
                        break;
                    }
                }
                Thread.yield();
            }
            loadFinished(subscriber);
            //Report on loaded models
            post(subscriber);
            // Build errors can appear only after the render-thread build, so errors are checked
            // again here.
            for (Model3DBuilderInstance loader : loaders) {
                if (!state.getStopping()) {
                    showError(loader);
                }
            }
            loaders.clear();
        }
    }

    /**
     * Marks the state stopping. With Android-compatible graphics, this thread runs the queued
     * graphics runnables itself until the state reports finished. Otherwise it marks the state
     * finished directly.
     */
    public void stop() {
        state.setStopping();
        if ((Gdx.app == null ? null : Gdx.app.getGraphics()) instanceof AndroidGraphicsCompatible) {
            AndroidGraphicsCompatible graphics = (AndroidGraphicsCompatible)Gdx.app.getGraphics();
            while (!state.getFinished()) {
                graphics.executeRunnables();
            }
        } else {
            state.setFinished();
        }
    }

    /**
     * Only Model3DBuilderModel builders carry a load exception. ErrorMessageException.extract
     * pulls an ErrorMessageException out of it, and if there is none, nothing is posted. An error
     * with the R.string.error_network code counts as a network error, and any other code as the
     * other kind.
     */
    private void showError(final Model3DBuilderInstance instance) {
        if (!(instance.getBuilder() instanceof Model3DBuilderModel)) {
            return;
        }
        if (firstErrorNetworkShown && firstErrorNonNetworkShown) {
            return;
        }
        final Throwable otherError = ((Model3DBuilderModel) instance.getBuilder()).getLoadException();
        final ErrorMessageException error = ErrorMessageException.extract(otherError);
        if (error != null) {
            if (ErrorMessageException.isWithCode(error, R.string.error_network)) {
                if (!firstErrorNetworkShown) {
                    firstErrorNetworkShown = true;
                } else {
                    return;
                }
            } else {
                if (!firstErrorNonNetworkShown) {
                    firstErrorNonNetworkShown = true;
                } else {
                    return;
                }
            }
            bus.post(new ErrorMessageEvent(error));
        }
    }

    /**
     * Carries the base progress percentage, the model instances available so far, and whether room
     * and wall loading has begun.
     */
    public static class LoadingData extends Editor.LoadingData {

        public final Model3DInstance[] models;
        public final boolean startedLoadingModels;

        private LoadingData(Integer progress, Model3DInstance[] models, boolean startedLoadingModels) {
            super(progress);
            this.models = models;
            this.startedLoadingModels = startedLoadingModels;
        }
    }
}
