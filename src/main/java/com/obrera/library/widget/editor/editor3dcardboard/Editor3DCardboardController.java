/*
 * Hosts the Cardboard editor inside an activity by extending
 * AndroidApplicationCompatibleController. createApplication shuts down any earlier GvrView, makes
 * a fresh one, and builds an Editor3DCardboard around it. The editor is not stored; it is later
 * reached through Gdx.app. gvrViews holds views not yet shut down, and both onDestroy and
 * disposeApplication remove and shut them down. Lifecycle calls also pause and resume
 * HelperActivity.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.app.Activity;
import android.view.ViewGroup;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.google.vr.sdk.base.GvrView;
import com.obrera.library.activity.Project3DCardboard;
import com.obrera.library.activity.helper.HelperActivity;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class Editor3DCardboardController extends AndroidApplicationCompatibleController {

    @Inject
    protected HelperActivity helperActivity;
    @Inject
    protected StatisticsManager statisticsManager;

    private Project3DCardboard activity = null;
    private ViewGroup container = null;
    private final List<GvrView> gvrViews = new ArrayList<>();

    public Editor3DCardboardController(Project3DCardboard activity, ViewGroup container) {
        // Injection must precede trackScreen, which uses the injected statisticsManager.
        Application.inject(this);
        statisticsManager.trackScreen(Project3DCardboard.class);
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void onPause() {
        helperActivity.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        helperActivity.resume(activity);
        super.onResume();
    }

    public void onDestroy() {
        // The iterator's remove empties the list while each view is shut down.
        final Iterator<GvrView> iterator = gvrViews.iterator();
        while (iterator.hasNext()) {
            iterator.next().shutdown();
            iterator.remove();
        }
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected void createApplication() {
        // Shutting down every earlier view first leaves at most one live view after this call.
        onDestroy();

        final GvrView view = new GvrView(activity);

        gvrViews.add(view);

        // The editor is passed the activity, container and new view, and becomes the listener of
        // the application it builds.
        new Editor3DCardboard(
            activity,
            container,
            view
        );
    }

    @Override
    protected void disposeApplication(AndroidApplicationCompatible application) {
        // Listeners are cleared at once so no further input reaches this application. The shutdown
        // is posted to the view and skipped if onDestroy already removed the view, so each view is
        // shut down once.
        final GvrView view = (GvrView) application.getView();
        view.setOnGenericMotionListener(null);
        view.setOnKeyListener(null);
        view.setOnTouchListener(null);
        view.post(() -> {
            if (gvrViews.contains(view)) {
                gvrViews.remove(view);
                view.shutdown();
            }
        });
    }

    public void onCardboardTrigger() {
        com.badlogic.gdx.Application application = Gdx.app;
        if (application != null) {
            ApplicationListener listener = application.getApplicationListener();
            // instanceof also rejects null, so the trigger is forwarded only when Gdx.app's
            // listener is a Cardboard editor.
            if (listener != null && listener instanceof Editor3DCardboard) {
                ((Editor3DCardboard) listener).onCardboardTrigger();
            }
        }
    }
}
