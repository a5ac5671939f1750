// Stands in for the device's GL surface (android.opengl.GLSurfaceView with its EGL context and GL thread), which
// these hosts lack: a plain view whose own thread drives libGDX's renderer as the GL thread would, with the size
// the view is laid out at and about 60 frames a second while the view is attached, over MockGL20, a GL that draws
// nothing. Chosen by AndroidGraphicsCompatible when the system property obrera.gl is "standin".
package com.badlogic.gdx.backends.headless.mock.graphics;

import android.content.Context;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import javax.microedition.khronos.opengles.GL10;

public class MockSurfaceView extends View {
	private final AndroidGraphics graphics;
	private final GL10 gl = MockGL20.createGL10();
	private volatile Thread thread = null;
	private volatile int width = 0, height = 0;
	private volatile boolean changed = false;

	public MockSurfaceView(Context context, AndroidGraphics graphics) {
		super(context);
		this.graphics = graphics;
		graphics.setGL20(MockGL20.create());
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
		final Thread thread = new Thread(this::run, "GLThread stand-in");
		thread.setDaemon(true);
		this.thread = thread;
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		final Thread thread = this.thread;
		this.thread = null;
		if (thread != null) {
			try {
				thread.join(4000);
			} catch (InterruptedException ignored) {
			}
		}
		super.onDetachedFromWindow();
	}

	private void run() {
		boolean surface = false;
		while (thread == Thread.currentThread()) {
			if (changed && width > 0 && height > 0) {
				changed = false;
				surface = true;
				// GLSurfaceView calls its renderer's onSurfaceCreated before the first
				// onSurfaceChanged, but this loop never calls onSurfaceCreated on AndroidGraphics.
				graphics.onSurfaceChanged(gl, width, height);
			}
			if (surface) {
				graphics.onDrawFrame(gl);
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
