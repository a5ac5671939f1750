/*
 * Adapts the hooks of AndroidApplicationCompatibleController to an Editor3DApplication.
 * createApplication gets a new application from the provider and runs its setup with the fragment
 * and state stored by setFragment or setInstanceState, and disposeApplication drops it and pauses
 * it on the main thread. Lifecycle, menu, save-state and back-press calls are forwarded only while
 * an application exists; otherwise they do nothing or return false. After onStopping, onResume is
 * ignored.
 */
package com.obrera.library.widget.editor.editor3d;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Editor3DController extends AndroidApplicationCompatibleController {
    @Inject
    protected Provider<Editor3DApplication> factoryApplication;

    private Editor3DApplication application = null;
    private Bundle instanceState = null;
    private Project3D fragment = null;

    /**
     * Set by onStopping, and nothing in this class clears it.
     */
    private boolean stopped = false;

    public void setFragment(final Project3D fragment, final Bundle instanceState) {
        this.fragment = fragment;

        setInstanceState(instanceState);
    }

    /**
     * Stored for the next createApplication call, which hands it to setup so the helper can
     * restore from it.
     */
    public void setInstanceState(final Bundle instanceState) {
        this.instanceState = instanceState;
    }

    @Override
    public void onResume() {
        if (!stopped) {
            super.onResume();

            if (application != null) {
                application.onResume();
            }
        }
    }

    @Override
    protected Activity getActivity() {
        return fragment == null ? null : fragment.getActivity();
    }

    @Override
    protected void createApplication() {
        // setFragment must have supplied a fragment whose view exists, because setup throws
        // otherwise; each call gets a separate instance from the provider.
        application = factoryApplication.get().setup(fragment, instanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (application != null) {
            application.onPause();
        }
    }

    public void onSaveInstanceState(final Bundle bundle) {
        if (application != null) {
            application.onSaveInstanceState(bundle);
        }
    }

    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (application != null) {
            application.onCreateOptionsMenu(menu, inflater);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return application != null && application.onOptionsItemSelected(item);
    }

    public Observable<Void> onStopping() {
        stopped = true;

        // With no application, Observable.just(null) emits one null and completes, so callers can
        // treat both cases the same way.
        return application == null ? Observable.just(null) : application.onStopping();
    }

    @Override
    protected void disposeApplication(final AndroidApplicationCompatible applicationCompatible) {
        // Clearing the field before pausing means the forwarding methods see no application from
        // this point on, while the local copy keeps the instance reachable for the deferred pause.
        final Editor3DApplication application = this.application;
        this.application = null;

        if (application != null) {
            // The pause is scheduled on the Android main thread rather than run on the calling
            // thread.
            Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    application.onPause();
                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    public boolean onBackPressed() {
        final Editor3DApplication application = this.application;

        return application != null && application.onBackPressed();
    }
}
