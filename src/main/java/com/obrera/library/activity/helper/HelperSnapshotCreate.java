/*
 * Starts a snapshot render for the logged-in user while a preloader covers the given view. create
 * picks the work up front: either a new snapshot built from the floor plan and camera, or a fresh
 * render of an existing snapshot. It returns an observable that first runs the purchase check and
 * only then subscribes to that work. A permission error triggers one paid-status refresh, followed
 * by a second check and a second attempt. Any other error shows a message and hides the preloader.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.preloader.PreloaderContainer;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

public class HelperSnapshotCreate {

    @Inject
    protected SnapshotManager snapshotManager;
    @Inject
    protected UserManager userManager;

    /**
     * Shared by create and handleErrorSimple, so the preloader shown for a view is hidden through
     * the same container.
     */
    private final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Final failure path: reports the error through HelperMessage, then hides the preloader on the
     * given view.
     */
    private void handleErrorSimple(Throwable ex, Activity activity, View container) {
        HelperMessage.showManagerError(activity, ex);
        preloader.get(container).hide();
    }

    public Observable<Snapshot> create(final Activity activity, final View view, final String preloaderTitle, final boolean render,
                                       final boolean hd, Snapshot snapshot, long projectId, Bitmap floorPlan, RenderCamera renderCamera) {
        // Read once per call. The retry path works with the refreshed user it receives instead.
        final User user = userManager.getLoggedIn();

        preloader.get(view).show(preloaderTitle, false);

        // A null snapshot means a new one is built from projectId, floorPlan and renderCamera;
        // otherwise the existing snapshot is re-rendered with the hd flag. The choice is made now,
        // but nothing subscribes to it until the purchase check below emits.
        final Observable<Snapshot> snapshotObservable = snapshot == null ?
                snapshotManager.create(user, projectId, floorPlan, renderCamera, render, hd) :
                snapshotManager.startRendering(user, snapshot, hd);

        return Observable.create(subscriber ->
                    snapshotManager.goToPurchaseIfCannotRenderOnServer(userManager, user, render, hd).subscribe(new Subscriber<Void>() {
                        // Set only by onNext. This lets onCompleted tell a check that emitted,
                        // where the snapshot work has started, from one that completed with
                        // nothing, where no render is started.
                        private boolean canRender = false;

                        // Hides the preloader shown for this request
                        private void cancel() {
                            preloader.get(view).hide();
                        }

                        @Override
                        public void onCompleted() {
                            // Example: the check completes without emitting, so canRender stays
                            // false. The preloader is hidden and the returned observable emits
                            // nothing.
                            if (!canRender) cancel();
                        }

                        @Override
                        public void onError(Throwable ex) {
                            cancel();
                        }

                        @Override
                        public void onNext(Void x) {
                            canRender = true;
                            snapshotObservable.subscribe(new Subscriber<Snapshot>() {

                                @Override
                                public void onCompleted() {}

                                @Override
                                public void onError(Throwable ex) {
                                    // Only a permission error gets a retry. The user's paid status
                                    // is refreshed and the check and snapshot attempt run once
                                    // more; any error on that second attempt ends in
                                    // handleErrorSimple.
                                    if (ErrorMessageException.isWithCode(ex, R.string.error_permission)) {
                                        userManager.refreshPaid(user).subscribe(new Subscriber<User>() {
                                            @Override
                                            public void onCompleted() {}

                                            @Override
                                            public void onError(Throwable ex1) {
                                                handleErrorSimple(ex1, activity, view);
                                            }

                                            @Override
                                            public void onNext(User user1) {
                                                snapshotManager.goToPurchaseIfCannotRenderOnServer(userManager, user1, render, hd).subscribe(new Subscriber<Void>() {
                                                    // Separate flag for the retry check. cancel here
                                                    // resolves to the outer subscriber's method and
                                                    // hides the same preloader.
                                                    private boolean canRender = false;

                                                    @Override
                                                    public void onCompleted() {
                                                        if (!canRender) cancel();
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        cancel();
                                                    }

                                                    @Override
                                                    public void onNext(Void aVoid) {
                                                        canRender = true;
                                                        // Subscribes to the same snapshot observable a
                                                        // second time. Any error now goes to
                                                        // handleErrorSimple with no further retries.
                                                        snapshotObservable.subscribe(result -> {
                                                            subscriber.onNext(result);
                                                            subscriber.onCompleted();
                                                        }, ex1 -> HelperSnapshotCreate.this.handleErrorSimple(ex1, activity, view));
                                                    }
                                                });
                                            }
                                        });

                                    } else {
                                        handleErrorSimple(ex, activity, view);
                                    }
                                }

                                @Override
                                public void onNext(Snapshot snapshot) {
                                    // Forwards the single snapshot and completes the returned
                                    // observable.
                                    subscriber.onNext(snapshot);
                                    subscriber.onCompleted();
                                }
                            });
                        }
                    }));
    }
}
