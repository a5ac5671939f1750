/*
 * Hands the libGDX Android backend an existing Google VR GvrView instead of a plain GLSurfaceView,
 * so the 3D editor renders in stereo. setup must supply the view before create runs. create
 * configures the view, can hide the VR settings button, and installs a StereoRenderer. That
 * renderer forwards head-transform and per-eye calls to the libGDX application listener when it is
 * a CardboardGraphics.ApplicationListener. It drives the AndroidGraphics surface and frame
 * callbacks itself. The view and the graphics are both held only weakly.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidGraphicsCompatible;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlSurfaceViewFactoryCardboard implements AndroidGraphicsCompatible.GlSurfaceViewFactory<GvrView> {

	private final ApplicationConfiguration configuration;

	/**
	 * Starts empty, so create finds no view until setup has been called.
	 */
	private WeakReference<GvrView> cardboardView = new WeakReference<>(null);

	@Inject
	public GlSurfaceViewFactoryCardboard(ApplicationConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Returns this for chaining. The caller must keep its own strong reference to the view, or
	 * create may find nothing.
	 */
	public GlSurfaceViewFactoryCardboard setup(GvrView cardboardView) {
		this.cardboardView = new WeakReference<>(cardboardView);
		return this;
	}

	@Override
	public GvrView create(Context context, ResolutionStrategy resolutionStrategy,
	                      AndroidApplicationConfiguration config, GLSurfaceView.EGLConfigChooser eglConfigChooser,
	                      AndroidGraphicsCompatible graphics, GLSurfaceView.EGLContextFactory eglContextFactory) {
		// Every create parameter except graphics is ignored, and the view comes from setup.
		GvrView view = cardboardView.get();
		view.setTransitionViewEnabled(false);
		view.enableCardboardTriggerEmulation();
		view.setAsyncReprojectionEnabled(false);
		setupRenderer(view, graphics);

		if (configuration.isVrSettingsButtonHidden()) {
			// hide the settings button of the VR overlay, if it can be found
			try {
				ViewGroup parent = (ViewGroup) view.getChildAt(0);
				View child = parent.getChildAt(0);
				// getIdentifier returns 0 when the VR package defines no such id. The lookup then
				// yields null and hiding is skipped. Any cast or lookup failure is caught and
				// swallowed, so the view is still returned.
				int resource = child.getResources().getIdentifier("ui_settings_button", "id", "com.google.vr.vrcore");
				View button = child.findViewById(resource);
				if (button != null) {
					button.setVisibility(View.GONE);
				}
			} catch (Throwable ignored) {
			}
		}
		return view;
	}

	private void setupRenderer(GvrView view, AndroidGraphicsCompatible graphics) {
		view.setRenderer(new GvrView.StereoRenderer() {
			// StereoRenderer callbacks supply no GL10, so this placeholder is passed wherever
			// AndroidGraphics expects one.
			private final GL10 dummyGl = new DummyGl();
			private WeakReference<AndroidGraphicsCompatible> graphics = new WeakReference<>(null);

			// Called once, right after construction, because an anonymous class cannot declare a
			// constructor that takes the graphics.
			private GvrView.StereoRenderer setup(AndroidGraphicsCompatible graphics) {
				this.graphics = new WeakReference<>(graphics);
				return this;
			}

			@Override
			public void onNewFrame(HeadTransform headTransform) {
				ApplicationListener listener = Gdx.app.getApplicationListener();
				if (listener instanceof CardboardGraphics.ApplicationListener) {
					((CardboardGraphics.ApplicationListener) listener).onNewFrame(headTransform);
				}
			}

			@Override
			public void onDrawEye(Eye eye) {
				ApplicationListener listener = Gdx.app.getApplicationListener();
				if (listener instanceof CardboardGraphics.ApplicationListener) {
					((CardboardGraphics.ApplicationListener) listener).onDrawEye(eye);
				}
			}

			@Override
			public void onFinishFrame(Viewport viewport) {
				// Runs one libGDX frame, with a null GL10, per stereo frame, after the SDK's
				// new-frame and per-eye callbacks.
				AndroidGraphics graphics = this.graphics.get();
				if (graphics != null) {
					graphics.onDrawFrame(null);
				}
			}

			@Override
			public void onSurfaceChanged(int width, int height) {
				AndroidGraphics graphics = this.graphics.get();
				if (graphics != null) {
					graphics.onSurfaceChanged(dummyGl, width, height);
				}
			}

			@Override
			public void onSurfaceCreated(EGLConfig eglConfig) {
				AndroidGraphics graphics = this.graphics.get();
				if (graphics != null) {
					graphics.onSurfaceCreated(dummyGl, eglConfig);
				}
			}

			@Override
			public void onRendererShutdown() {
				// Like the other callbacks this skips the call if graphics was already collected.
				AndroidGraphicsCompatible graphics = this.graphics.get();
				if (graphics != null) {
					graphics.dispose();
				}
			}
		}.setup(graphics));
	}
}
