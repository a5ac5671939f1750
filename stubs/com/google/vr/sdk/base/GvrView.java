// Stands in for the Google VR SDK's (a device SDK, not served) com.google.vr.sdk.base.GvrView, the stereo view of a
// VR headset. It has no EGL surface and no head tracker: while attached, resumed and laid out, its own thread stands
// for the GL thread and drives the StereoRenderer about 60 times a second (onSurfaceChanged once per size, then
// onNewFrame, onDrawEye for the left and the right eye, onFinishFrame), with a fixed head pose (looking straight
// ahead) and a Cardboard viewer (its cardboardViewApi reports viewer type 0). onSurfaceCreated is never called, as
// there is no EGL context; the GL the renderer draws with is the GL stand-in that the app installs.
package com.google.vr.sdk.base;

import android.content.Context;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {
	private static final float INTERPUPILLARY_DISTANCE = 0.064f;

	private final CardboardViewNativeImpl cardboardViewApi = new CardboardViewNativeImpl();
	private final HeadTransform headTransform = new HeadTransform();
	private final Eye[] eyes = {new Eye(-INTERPUPILLARY_DISTANCE / 2), new Eye(INTERPUPILLARY_DISTANCE / 2)};
	private final Viewport viewport = new Viewport();
	private volatile StereoRenderer renderer = null;
	private volatile Thread thread = null;
	private volatile boolean paused = false, shutdown = false, changed = false, created = false;
	private volatile int width = 0, height = 0;

	public GvrView(Context context) {
		super(context);
	}

	public void setRenderer(StereoRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * This is ignored here, while the SDK's view shows a screen asking to put the phone into the
	 * viewer while the transition view is enabled.
	 */
	public void setTransitionViewEnabled(boolean enabled) {
	}

	/**
	 * This is ignored here, while in the SDK a touch on the screen then counts as a trigger.
	 */
	public void enableCardboardTriggerEmulation() {
	}

	public void setAsyncReprojectionEnabled(boolean enabled) {
	}

	/**
	 * The sample count is ignored here, as there is no EGL surface to request it for, while the
	 * SDK asks for a multisampled surface.
	 */
	public void setMultisampling(int samples) {
	}

	public void setOnCardboardTriggerListener(Runnable listener) {
	}

	public void onBackPressed() {
	}

	public void onResume() {
		paused = false;
	}

	public void onPause() {
		paused = true;
	}

	/**
	 * Stops the frames for good; the renderer is told once its surface was made.
	 */
	public void shutdown() {
		shutdown = true;
		stop();
		final StereoRenderer renderer = this.renderer;
		if (created && renderer != null) {
			created = false;
			renderer.onRendererShutdown();
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		this.width = width;
		this.height = height;
		changed = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!shutdown) {
			final Thread thread = new Thread(this::run, "GLThread stand-in (GvrView)");
			thread.setDaemon(true);
			this.thread = thread;
			thread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	private void stop() {
		final Thread thread = this.thread;
		this.thread = null;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(4000);
			} catch (InterruptedException ignored) {
			}
		}
	}

	private void run() {
		while (thread == Thread.currentThread()) {
			final StereoRenderer renderer = this.renderer;
			if (renderer != null && !paused) {
				if (changed && width > 0 && height > 0) {
					changed = false;
					created = true;
					renderer.onSurfaceChanged(width, height);
				}
				if (created) {
					renderer.onNewFrame(headTransform);
					for (Eye eye : eyes) {
						eye.setHeadView(headTransform.headView);
						renderer.onDrawEye(eye);
					}
					renderer.onFinishFrame(viewport);
				}
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public interface StereoRenderer {
		void onNewFrame(HeadTransform headTransform);

		void onDrawEye(Eye eye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated(EGLConfig config);

		void onRendererShutdown();
	}
}
