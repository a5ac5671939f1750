/*
 * Plugs a GvrView into libGDX's Android graphics. The factory builds the view, and the pause and
 * resume hooks go to the GvrView's own methods, so the view follows the application's life cycle.
 * ApplicationListener adds per-frame and per-eye callbacks to the usual libGDX listener.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidGraphicsCompatible;

/**
 * libGDX graphics whose surface is a GvrView: the view's stereo renderer drives the frames, and the view is paused
 * and resumed with the application.
 */
public class CardboardGraphics extends AndroidGraphicsCompatible {

    public CardboardGraphics(AndroidApplicationBase application, AndroidApplicationConfiguration config,
                             ResolutionStrategy resolutionStrategy, GlSurfaceViewFactory<GvrView> factory) {
        // getView is cast to GvrView below, so the factory must produce one.
        super(application, config, resolutionStrategy, factory);
    }

    /**
     * Calls the GvrView's own onPause in place of the plain surface view pause.
     */
    @Override
    public void onPauseGLSurfaceView() {
        ((GvrView) getView()).onPause();
    }

    @Override
    public void onResumeGLSurfaceView() {
        ((GvrView) getView()).onResume();
    }

    /**
     * A listener that also gets the head pose once per frame and draws each eye.
     */
    public interface ApplicationListener extends com.badlogic.gdx.ApplicationListener {
        /**
         * Called once per frame with that frame's head pose.
         */
        void onNewFrame(HeadTransform headTransform);

        /**
         * Called for each eye; an Eye carries the view and projection arrays that
         * CardboardCamera's setters take.
         */
        void onDrawEye(Eye eye);
    }
}
