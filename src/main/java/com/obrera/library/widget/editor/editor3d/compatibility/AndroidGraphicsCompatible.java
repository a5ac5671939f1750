/*
 * Adapts libGDX's AndroidGraphics so lifecycle changes run on the render thread. resume, pause and
 * destroy only set bits in requests under lock, and pause and destroy then block in waitFor until
 * a frame has handled them, so they belong off the render thread. Each onDrawFrame takes the
 * pending bits and runs them in a fixed order: listener resume, one render step, listener pause,
 * then dispose. It then clears only the bits it took and wakes the waiters. The flags created,
 * running and disposed, all guarded by lock, decide whether a request is queued at all, since
 * before the first onSurfaceChanged there is no listener to call.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGL20;
import com.badlogic.gdx.backends.headless.mock.graphics.MockSurfaceView;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import javax.microedition.khronos.opengles.GL10;

/**
 * libGDX's Android graphics with a lifecycle of its own (libGDX keeps pause, resume and destroy to
 * its package and its surface a GLSurfaceView20): the surface may be any view a factory makes, as
 * long as it calls the Renderer methods of this object, posted runnables can also be run on
 * another thread, and a pause or destroy waits at most WAIT ms for the frame that carries it out.
 */
public class AndroidGraphicsCompatible extends AndroidGraphics {
    private static final String TAG = "AndroidGraphics";
    /**
     * "standin" on hosts without OpenGL ES: the surface and the GL are the stand-ins of stubs/.
     */
    private static final boolean GL_STAND_IN = "standin".equals(System.getProperty("obrera.gl"));
    /**
     * Upper bound in milliseconds on the whole wait of one pause or destroy; after it, waitFor
     * logs an error and returns with the request still pending.
     */
    private static final long WAIT = 4000;
    /**
     * Distinct bits, so several requests can be pending in requests at once and be handled by the
     * same frame.
     */
    private static final int RESUME = 1, PAUSE = 2, DESTROY = 4;

    private final AndroidApplicationBase application;
    private final View view;
    private final Object lock = new Object();
    /**
     * Set by the first onSurfaceChanged after super has made the listener; until then no RESUME,
     * PAUSE or DESTROY is queued.
     */
    private boolean created = false;
    /**
     * Whether frames call render; resume sets it even before creation, and pause clears it before
     * the PAUSE frame runs.
     */
    private boolean running = false;
    /**
     * One-way: once set, surface changes are ignored and frames neither render nor dispose again.
     */
    private boolean disposed = false;
    /**
     * Bit mask of RESUME, PAUSE and DESTROY still waiting for a frame; read and written only while
     * holding lock.
     */
    private int requests = 0;

    public AndroidGraphicsCompatible(AndroidApplicationBase application, AndroidApplicationConfiguration config, ResolutionStrategy resolutionStrategy) {
        this(application, config, resolutionStrategy, null);
    }

    public AndroidGraphicsCompatible(AndroidApplicationBase application, AndroidApplicationConfiguration config, ResolutionStrategy resolutionStrategy, GlSurfaceViewFactory<? extends View> factory) {
        super(application, config, resolutionStrategy, false);
        this.application = application;
        if (factory != null) {
            view = factory.create(application.getContext(), resolutionStrategy, config, getEglConfigChooser(), this, null);
            // With GL_STAND_IN set, a factory-made view still gets MockGL20 as its GL.
            if (GL_STAND_IN) setGL20(MockGL20.create());
        } else if (GL_STAND_IN) {
            view = new MockSurfaceView(application.getContext(), this);
        } else {
            // Calls the super method directly, because the override below returns null.
            final GLSurfaceView20 surface = super.createGLSurfaceView(application, resolutionStrategy);
            surface.setPreserveEGLContextOnPause(true);
            view = surface;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
    }

    /**
     * The super constructor asks for the view before this object is set up; it is made afterwards.
     */
    @Override
    protected GLSurfaceView20 createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy resolutionStrategy) {
        return null;
    }

    /**
     * Does nothing: the EGL context is kept only through setPreserveEGLContextOnPause on the
     * GLSurfaceView20 built in the constructor.
     */
    @Override
    protected void preserveEGLContextOnPause() {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPauseGLSurfaceView() {
        // Only a GLSurfaceView is told to pause; any other view is left as it is.
        if (view instanceof GLSurfaceView) {
            ((GLSurfaceView) view).onPause();
        }
    }

    @Override
    public void onResumeGLSurfaceView() {
        if (view instanceof GLSurfaceView) {
            ((GLSurfaceView) view).onResume();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (lock) {
            // After disposal, surface changes never reach super, so the listener is neither
            // resized nor created again.
            if (disposed) {
                return;
            }
        }
        // The first call creates the listener.
        super.onSurfaceChanged(gl, width, height);
        synchronized (lock) {
            // Only the first call sets running; later surface changes leave it as pause and resume
            // set it.
            if (!created) {
                created = true;
                running = true;
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        final long time = System.nanoTime();
        final int handled;
        final boolean run;
        synchronized (lock) {
            // Snapshot of the pending bits. Bits set after this point wait for the next frame,
            // because only these bits are cleared below.
            handled = requests;
            run = running && !disposed;
        }
        // A frame that carries a resume gets a delta of 0, so the time spent paused is not fed to
        // render; after a 5 s pause the delta would otherwise be about 5.
        deltaTime = (handled & RESUME) != 0 ? 0 : (time - lastFrameTime) / 1000000000f;
        lastFrameTime = time;

        final ApplicationListener listener = application.getApplicationListener();
        if ((handled & RESUME) != 0) {
            lifecycle(RESUME);
            listener.resume();
        }
        // A frame that carries PAUSE does not render, since pause already cleared running, but it
        // still calls listener.pause below.
        if (run) {
            executeRunnables();
            application.getInput().processEvents();
            frameId++;
            listener.render();
        }
        if ((handled & PAUSE) != 0) {
            lifecycle(PAUSE);
            listener.pause();
        }
        // Dispose comes after pause, so when both are pending the listener is paused before it is
        // disposed.
        if ((handled & DESTROY) != 0) {
            dispose();
        }
        synchronized (lock) {
            // Clearing only the handled bits keeps any request set during this frame; notifyAll
            // wakes the pause or destroy blocked in waitFor.
            requests &= ~handled;
            lock.notifyAll();
        }

        // fps is counted over windows of just over a second: 60 frames drawn before more than 1e9
        // ns have passed since frameStart make fps 60.
        if (time - frameStart > 1000000000L) {
            fps = frames;
            frames = 0;
            frameStart = time;
        }
        frames++;
    }

    /**
     * Runs the runnables posted to the application on the calling thread.
     */
    public void executeRunnables() {
        final Array<Runnable> runnables = application.getRunnables();
        final Runnable[] list;
        // Copies and clears under the array's monitor, so runnables posted while these run wait
        // for the next call.
        synchronized (runnables) {
            list = runnables.toArray(Runnable.class);
            runnables.clear();
        }
        for (Runnable runnable : list) {
            // A failing runnable is logged through application.error, and the rest still run.
            try {
                runnable.run();
            } catch (Throwable throwable) {
                application.error(TAG, "Posted runnable failed", throwable);
            }
        }
    }

    /**
     * Disposes the listener at once on the calling thread, which must be the GL thread; later
     * frames draw nothing.
     */
    public void dispose() {
        synchronized (lock) {
            // The flags are set in every case, but the listener is disposed only once and only if
            // it was ever created.
            final boolean dispose = created && !disposed;
            disposed = true;
            running = false;
            if (!dispose) {
                return;
            }
        }
        // Lifecycle listeners are disposed before the application listener.
        lifecycle(DESTROY);
        application.getApplicationListener().dispose();
    }

    void resume() {
        synchronized (lock) {
            running = true;
            // A resume before creation or after disposal only sets running; RESUME is queued only
            // for a live listener.
            if (created && !disposed) {
                requests |= RESUME;
            }
        }
    }

    void pause() {
        synchronized (lock) {
            // Returns at once when not running, so a repeated pause, or one before the first
            // surface change, neither queues nor waits.
            if (!running) {
                return;
            }
            running = false;
            if (created && !disposed) {
                requests |= PAUSE;
                waitFor(PAUSE);
            }
        }
    }

    void destroy() {
        synchronized (lock) {
            running = false;
            // Before creation there is no listener to dispose, so disposed alone stops a later
            // onSurfaceChanged from creating one.
            if (!created) {
                disposed = true;
            } else if (!disposed) {
                requests |= DESTROY;
                waitFor(DESTROY);
            }
        }
    }

    private void waitFor(int request) {
        // The deadline is absolute and each wait uses the time left, so wakeups for other bits
        // never stretch the total past WAIT. The caller must hold lock, which wait releases while
        // blocked.
        final long end = System.currentTimeMillis() + WAIT;
        long left;
        while ((requests & request) != 0 && (left = end - System.currentTimeMillis()) > 0) {
            try {
                // An interrupt only leads to a recheck of the bit and of the time left.
                lock.wait(left);
            } catch (InterruptedException ignored) {
            }
        }
        if ((requests & request) != 0) {
            // The bit stays set, so a later frame still carries out the request.
            application.error(TAG, "No frame came to carry out " + request);
        }
    }

    private void lifecycle(int event) {
        final SnapshotArray<LifecycleListener> listeners = application.getLifecycleListeners();
        // begin and end iterate over a snapshot, so listeners may add or remove themselves during
        // the calls; any event other than RESUME or PAUSE means dispose.
        synchronized (listeners) {
            final LifecycleListener[] items = listeners.begin();
            for (int i = 0, n = listeners.size; i < n; i++) {
                if (event == RESUME) {
                    items[i].resume();
                } else if (event == PAUSE) {
                    items[i].pause();
                } else {
                    items[i].dispose();
                }
            }
            listeners.end();
        }
    }

    /**
     * Makes the view that shows the frames; it must call the Renderer methods of the graphics.
     */
    public interface GlSurfaceViewFactory<T extends View> {
        /**
         * The constructor passes getEglConfigChooser(), this graphics object and a null context
         * factory.
         */
        T create(Context context, ResolutionStrategy resolutionStrategy, AndroidApplicationConfiguration config,
                 GLSurfaceView.EGLConfigChooser configChooser, AndroidGraphicsCompatible graphics,
                 GLSurfaceView.EGLContextFactory contextFactory);
    }
}
