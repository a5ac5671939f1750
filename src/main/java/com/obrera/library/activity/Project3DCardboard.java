/*
 * Activity that hosts a 3D Cardboard view and passes its lifecycle events to an injected helper.
 * onCreate sets up a controller manager and its controller, both sharing one EventListener. It
 * then injects the activity, creates a magnet sensor and lets the helper take over. A Cardboard
 * trigger, or a new press of the controller's click button, reaches the helper only when the
 * helper is the Cardboard content type. setGvrView and setupGvrViewHack read and write
 * GvrActivity's private "cardboardView" field by reflection, so the superclass works with the view
 * chosen here.
 */
package com.obrera.library.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.vr.cardboard.AndroidNCompat;
import com.google.vr.ndk.base.GvrApi;
import com.google.vr.sdk.base.CardboardViewNativeImpl;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;
import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperActivityMain;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.activity.helper.HelperActivityProject3DCardboardContent;
import com.obrera.library.application.Application;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.editor3dcardboard.CardboardMagnetSensor;

import javax.inject.Inject;

public class Project3DCardboard extends com.google.vr.sdk.base.GvrActivity {

    @Inject
    protected HelperActivityMainStartup helper;

    /**
     * Created in onCreate and updated on each controller update to read the click button state.
     */
    private Controller controller;
    private ControllerManager controllerManager;
    /**
     * Created in onCreate, started in onResume and stopped in onPause.
     */
    private CardboardMagnetSensor magnetSensor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_3d_cardboard);

        final EventListener listener = new EventListener();
        controllerManager = new ControllerManager(this, listener);
        controller = controllerManager.getController();
        controller.setEventListener(listener);

        Application.inject(this);

        magnetSensor = new CardboardMagnetSensor();

        helper.get().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStop() {
        // The controller manager is stopped before super.onStop, mirroring onStart, which starts
        // it after super.onStart.
        controllerManager.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The helper pauses before the superclass, and the sensor is stopped last.
        helper.get().onPause();
        super.onPause();
        magnetSensor.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        controllerManager.start();
    }

    @Override
    protected void onResume() {
        helper.get().onResume();
        super.onResume();
        // The sensor is started only after the superclass and the helper have resumed.
        magnetSensor.start(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        helper.get().onConfigurationChanged(config);
    }

    @Override
    public void onCardboardTrigger() {
        HelperActivityMain helper = this.helper.get();
        // Any other helper type ignores the trigger.
        if (helper instanceof HelperActivityProject3DCardboardContent) {
            ((HelperActivityProject3DCardboardContent) helper).onCardboardTrigger();
        }
    }

    @Override
    protected void onDestroy() {
        // If no view was ever set, the field is filled first, so super.onDestroy finds the inert
        // view instead of a null field.
        setupGvrViewHack();
        super.onDestroy();
        helper.get().onDestroy();
    }

    @Override
    public void onBackPressed() {
        setupGvrViewHack();
        super.onBackPressed();
    }

    // Puts an inert GvrView into the superclass field when none is set
    private void setupGvrViewHack() {
        // Reads GvrActivity's private "cardboardView" field.
        final Object gvrView = ReflectionSupport.getFieldValue(this, GvrActivity.class, "cardboardView");
        if (gvrView == null) {
            // The inert view reports edit mode, and its back, pause, trigger-listener and shutdown
            // methods do nothing.
            ReflectionSupport.setFieldValue(this, GvrActivity.class, "cardboardView", new GvrView(this) {
                @Override
                public boolean isInEditMode() {
                    return true;
                }
                @Override
                public void onBackPressed() { }
                @Override
                public void onPause() { }
                @Override
                public void setOnCardboardTriggerListener(Runnable onCardboardTriggerListener) { }
                @Override
                public void shutdown() { }
            });
        }
    }

    /**
     * Follows the view's "cardboardViewApi" field to its "gvrApi". Returns true only when the
     * viewer type equals 1. Any failure yields false, including a null view, a missing field or a
     * failed cast.
     */
    private boolean isDayDream(GvrView gvrView) {
        boolean daydream = false;

        try {
            final Object cardboardViewApi = ReflectionSupport.getFieldValue(gvrView, GvrView.class, "cardboardViewApi");
            final GvrApi gvrApi = (GvrApi) ReflectionSupport.getFieldValue(cardboardViewApi, CardboardViewNativeImpl.class, "gvrApi");
            daydream = gvrApi.getViewerType() == 1;
        } catch (Throwable t) {
            //Ignore
        }

        return daydream;
    }

    @Override
    public void setGvrView(GvrView gvrView) {
        // If the same view is set again, nothing happens.
        final GvrView cardboardView = (GvrView) ReflectionSupport.getFieldValue(this, GvrActivity.class, "cardboardView");
        if (cardboardView != gvrView) {

            if (cardboardView != null) {
                // The old view's trigger listener is cleared so it stops calling this activity.
                cardboardView.setOnCardboardTriggerListener(null);
            }

            ReflectionSupport.setFieldValue(this, GvrActivity.class, "cardboardView", gvrView);

            boolean isDaydream = isDayDream(gvrView);

            // A null view gives false, so VR mode and sustained performance are turned off.
            if (isDayDream(gvrView)) {
                AndroidNCompat.setVrModeEnabled(this, true, 1);
                AndroidNCompat.setSustainedPerformanceMode(this, true);
            } else {
                AndroidNCompat.setVrModeEnabled(this, false, 1);
                AndroidNCompat.setSustainedPerformanceMode(this, false);
            }

            if (gvrView != null) {
                // Multisampling is 4 samples when the viewer type is not 1, and 0 when it is.
                gvrView.setMultisampling(!isDaydream ? 4 : 0);
                gvrView.setOnCardboardTriggerListener(this::onCardboardTrigger);
            }
        }
    }

    /**
     * One instance serves both the ControllerManager and the Controller callbacks. Only onUpdate
     * acts; the other callbacks are empty.
     */
    private class EventListener extends Controller.EventListener implements ControllerManager.EventListener {

        @Override
        public void onApiStatusChanged(int state) {
        }

        @Override
        public void onConnectionStateChanged(int state) {
        }

        @Override
        public void onRecentered() {
        }

        @Override
        public void onUpdate() {
            // An update that sees the click button newly pressed fires the same trigger path as the
            // Cardboard button.
            final Controller controller = Project3DCardboard.this.controller;
            controller.update();
            final boolean pressed = controller.clickButtonState;
            // This fires only on a change from released to pressed. For example, the states false,
            // true, true, false, true trigger twice.
            if (pressed && !wasClickButtonPressed) {
                onCardboardTrigger();
            }
            wasClickButtonPressed = pressed;
        }

        /**
         * Starts as false, so a button already held at the first update fires once.
         */
        private boolean wasClickButtonPressed = false;
    }
}
