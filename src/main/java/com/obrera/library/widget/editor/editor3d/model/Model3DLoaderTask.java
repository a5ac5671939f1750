/*
 * Loads 3D instances for items and swaps them into a scene, returned as an RxJava Observable. A
 * request first removes duplicate items and may claim a named group; a second request for a group
 * still held gets an empty result at once. Inside the callback wrapped by RxUtils.background,
 * builders are made for each item and, recursively, its children, and each runs its background
 * build. The work is then posted through AndroidApplicationCompatible to finish the builds, create
 * instances and hand them to scene.removeAndAdd. stop is checked between steps, and the group is
 * released at the first check that lets work continue.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.editaction.EditActionProvider;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderFactory;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderModel;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class Model3DLoaderTask {

    /**
     * Maps each group name to the task that currently holds it; always accessed while synchronized
     * on this map.
     */
    private final static Map<String, LoadTaskInfo> groups = new HashMap<>();

    /**
     * Single-item request that returns the Observable without subscribing; it reselects the new
     * item and asks the scene to restart its repeat loader when finished.
     */
    public static Observable<Model3DInstance[]> queue(Item item, EditActionProvider provider, String group) {
        return create(new LoadTaskInfo(new Item[]{item}, provider.manager, provider.scene3D, true, true, group));
    }

    /**
     * Subscribes at once and ignores the emitted instances.
     */
    public static void queue(Item[] listLoad, AssetManager3D manager, Scene3D scene, boolean reselect, String group) {
        create(new LoadTaskInfo(listLoad, manager, scene, reselect, false, group)).subscribe();
    }

    public static Observable<Model3DInstance[]> create(Item[] listLoad, AssetManager3D manager, Scene3D scene, boolean reselect) {
        return create(new LoadTaskInfo(listLoad, manager, scene, reselect, false, null));
    }

    private static Observable<Model3DInstance[]> create(final LoadTaskInfo info) {

        // A group that is already held yields an Observable emitting an empty array, and nothing
        // is loaded.
        if (info.group != null) {
            synchronized (groups) {
                if (groups.containsKey(info.group)) {
                    return Observable.just(new Model3DInstance[0]);
                }
                groups.put(info.group, info);
            }
        }

        // Captured when the Observable is created, before any work runs, and passed to
        // removeAndAdd with the results.
        final long sceneSetIteration = info.scene.getSceneSetIteration();

        return RxUtils.background(new Observable.OnSubscribe<Model3DInstance[]>() {

            // Returns true when work must halt: an unsubscribed subscriber only releases the
            // group, and a disposed scene emits an empty array and completes; otherwise it
            // releases the group and returns false.
            private boolean stop(Subscriber<? super Model3DInstance[]> subscriber) {
                if (subscriber.isUnsubscribed()) {
                    clearGroup();
                } else if (info.scene.isDisposed()) {
                    kill(subscriber);
                } else {
                    clearGroup();
                    return false;
                }
                return true;
            }

            private void kill(Subscriber<? super Model3DInstance[]> subscriber) {
                clearGroup();
                subscriber.onNext(new Model3DInstance[0]);
                subscriber.onCompleted();
                onFinished();
            }

            private void onFinished() {
                if (info.repeatLoadWhenPossible) {
                    info.scene.repeatLoaderRestart();
                }
            }

            private void clearGroup() {
                if (info.group != null) {
                    synchronized (groups) {
                        // Removes the entry only if this task still owns it, so a later claim on
                        // the same name is not cleared.
                        if (groups.containsKey(info.group) && groups.get(info.group) == info) {
                            groups.remove(info.group);
                        }
                    }
                }
            }

            @Override
            public void call(final Subscriber<? super Model3DInstance[]> subscriber) {

                if (stop(subscriber)) return;

                final List<Model3DBuilderInstance> builders = createBuilders(info.listLoad, info.scene.getItemProject());

                final AssetManager3D manager = info.manager;
                final Scene3D scene = info.scene;

                final Model3DBuilderInstance builderPlaceholder = scene.getBuilderPlaceholder();
                // The scene's placeholder builder is prepared before the item builders and built
                // first in the posted step, because builder.get receives it.
                builderPlaceholder.buildBackground(manager);

                for (Model3DBuilderInstance builder : builders) {
                    if (stop(subscriber)) return;
                    builder.buildBackground(manager);

                    if (builder.getBuilder() instanceof Model3DBuilderModel) {
                        // Model load errors are shown through the manager but do not stop the
                        // remaining builders.
                        ErrorMessageException error = ErrorMessageException.extract(((Model3DBuilderModel) builder.getBuilder()).getLoadException());
                        if (error != null) {
                            manager.showError(error);
                        }
                    }
                }

                if (stop(subscriber)) return;
                try {
                    // Second phase; if posting throws a RuntimeException, the subscriber gets an
                    // empty array and completion instead.
                    AndroidApplicationCompatible.post(new Runnable() {
                        @Override
                        public void run() {

                            builderPlaceholder.build(manager);

                            List<Model3DInstance> result = new ArrayList<>();
                            for (Model3DBuilderInstance builder : builders) {
                                if (stop(subscriber)) return;
                                builder.build(manager);
                                // Builders that return null add nothing, so the result can be
                                // shorter than the builder list.
                                Model3DInstance instance = builder.get(builderPlaceholder, manager);
                                if (instance != null) {
                                    result.add(instance);
                                }
                            }

                            final Item selectedOld = scene.getSelectedItem();
                            final Model3DInstance[] resultArray = result.toArray(new Model3DInstance[result.size()]);

                            if (stop(subscriber)) return;

                            // Selection: no results gives null; with reselect, the first new
                            // instance's item; otherwise the item that was selected before this
                            // step.
                            scene.removeAndAdd(
                                    info.listLoad,
                                    resultArray,
                                    resultArray.length > 0
                                            ? info.reselect
                                            ? resultArray[0].item
                                            : selectedOld
                                            : null,
                                    sceneSetIteration);

                            subscriber.onNext(resultArray);
                            subscriber.onCompleted();
                            onFinished();
                        }
                    });
                } catch (RuntimeException e) {
                    kill(subscriber);
                }
            }
        });
    }

    /**
     * Sums the heights of the non-null floors listed before itemFloor, e.g. floors of 3, 2.5 and 3
     * with the item on the third give 5.5; a null floor gives 0, and a floor missing from the list
     * gets the total.
     */
    private static float getZOffset(ItemFloor itemFloor, ItemProject itemProject) {
        float zOffset = 0;
        if (itemFloor != null) {
            ItemFloor[] list = itemProject.getFloorArray();
            for (ItemFloor itemChild : list) {
                if (itemChild != null) {
                    if (itemChild == itemFloor) {
                        break;
                    }
                    zOffset += itemChild.getHeight();
                }
            }
        }
        return zOffset;
    }

    private static List<Model3DBuilderInstance> createBuilders(Item[] list, ItemProject itemProject) {
        List<Model3DBuilderInstance> result = new ArrayList<>();
        Model3DBuilderFactory factory = new Model3DBuilderFactory();
        for (Item item : list) {
            addBuilders(item, itemProject, factory, result);
        }
        return result;
    }

    /**
     * Depth-first: each item is added before its children, and each child looks up its own floor,
     * active-floor flag and z offset.
     */
    private static void addBuilders(Item item, ItemProject itemProject, Model3DBuilderFactory factory, List<Model3DBuilderInstance> result) {
        ItemFloor itemFloor = itemProject.getItemFloor(item);
        Model3DBuilderInstance.create(result, item, factory, itemFloor == itemProject.getActiveFloor(), getZOffset(itemFloor, itemProject));

        Item[] children = item.getChildren();
        if (children != null && children.length > 0) {
            for (Item itemChild : children) {
                Model3DLoaderTask.addBuilders(itemChild, itemProject, factory, result);
            }
        }
    }

    private static class LoadTaskInfo {
        private final Item[] listLoad;
        private final AssetManager3D manager;
        private final Scene3D scene;
        private final boolean reselect;
        private final boolean repeatLoadWhenPossible;
        private final String group;

        private LoadTaskInfo(Item[] listLoad, AssetManager3D manager, Scene3D scene, boolean reselect, boolean repeatLoadWhenPossible, String group) {
            // Drops duplicates by equals and keeps first-occurrence order; each contains call
            // scans the list so far.
            List<Item> list = new ArrayList<>();
            for (Item item : listLoad) {
                if (!list.contains(item)) {
                    list.add(item);
                }
            }

            this.listLoad = list.toArray(new Item[list.size()]);
            this.manager = manager;
            this.scene = scene;
            this.reselect = reselect;
            this.repeatLoadWhenPossible = repeatLoadWhenPossible;
            this.group = group;
        }
    }
}
