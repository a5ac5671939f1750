/*
 * Implements libGDX's Android application base over an activity it does not own. The constructor
 * builds graphics through a factory, then input over the graphics view, then audio, files, net and
 * clipboard. It then publishes them in the Gdx globals and the static current. resume, pause and
 * destroy are package-private and run by the owning controller; resume publishes the globals
 * again, since another instance may have taken them. Work for the GL thread goes through post or
 * postRunnable into the runnables queue, which also asks the graphics for a frame.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.backends.android.AndroidClipboard;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.backends.android.DefaultAndroidAudio;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * A libGDX application that lives in a view of an activity (a fragment's, say) rather than being
 * the activity: it is Gdx.app from its creation, and until it is destroyed, the one that post
 * reaches. Its controller drives resume, pause and destroy.
 */
public class AndroidApplicationCompatible implements AndroidApplicationBase {
    /**
     * volatile because post may read it from any thread while the UI thread replaces it.
     */
    private static volatile AndroidApplicationCompatible current = null;

    private final Activity activity;
    private final ApplicationListener listener;
    private final AndroidGraphicsCompatible graphics;
    private final AndroidInputCompatible input;
    private final AndroidAudio audio;
    private final Files files;
    private final Net net;
    private final Clipboard clipboard;
    /**
     * Bound to the looper of the thread that constructs the application; exit posts through it.
     */
    private final Handler handler = new Handler();
    /**
     * Queue of GL-thread work, guarded by its own monitor; executedRunnables is handed out beside
     * it through the AndroidApplicationBase getters.
     */
    private final Array<Runnable> runnables = new Array<>();
    private final Array<Runnable> executedRunnables = new Array<>();
    /**
     * A SnapshotArray, so listeners can be walked while others are added or removed; changes lock
     * on it.
     */
    private final SnapshotArray<LifecycleListener> lifecycleListeners = new SnapshotArray<>(LifecycleListener.class);
    private ApplicationLogger logger = new AndroidApplicationLogger();
    private int logLevel = LOG_INFO;
    private boolean firstResume = true;

    public AndroidApplicationCompatible(Activity activity, ApplicationListener listener, AndroidApplicationConfiguration config) {
        // Uses the AndroidGraphicsCompatible constructor as the factory.
        this(activity, listener, config, AndroidGraphicsCompatible::new);
    }

    public AndroidApplicationCompatible(Activity activity, ApplicationListener listener, AndroidApplicationConfiguration config, GraphicsFactory factory) {
        // Native libraries are loaded before any graphics, input or audio object is built.
        GdxNativesLoader.load();
        this.activity = activity;
        this.listener = listener;
        // The factory runs while input, audio, files, net and clipboard are still null.
        graphics = factory.create(this, config, config.resolutionStrategy == null ? new FillResolutionStrategy() : config.resolutionStrategy);
        // Input needs the graphics view, so graphics must be built first.
        input = createInput(this, activity, graphics.getView(), config);
        audio = createAudio(activity, config);
        files = new DefaultAndroidFiles(activity.getAssets(), activity, true);
        net = new AndroidNet(this, config);
        clipboard = new AndroidClipboard(activity);
        // Any configuration other than no keys marks a hardware keyboard as available.
        if (activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
            input.setKeyboardAvailable(true);
        }
        // Done last, so the globals only ever point at a fully built application.
        setCurrent();
    }

    /**
     * Runs the runnable on the GL thread of the current application.
     *
     * @throws RuntimeException when no application is running
     */
    public static void post(Runnable runnable) {
        // Read once into a local, so a concurrent destroy cannot clear it between the check and
        // the call.
        final AndroidApplicationCompatible application = current;
        if (application == null) {
            throw new RuntimeException("No 3D application is running");
        }
        application.postRunnable(runnable);
    }

    static AndroidApplicationCompatible getCurrent() {
        return current;
    }

    private void setCurrent() {
        current = this;
        // The Gdx fields are process-wide: whichever instance was created or resumed last owns
        // them.
        Gdx.app = this;
        Gdx.input = input;
        Gdx.audio = audio;
        Gdx.files = files;
        Gdx.graphics = graphics;
        Gdx.net = net;
    }

    public View getView() {
        return graphics.getView();
    }

    void resume() {
        // Taken back first, since another instance may have become current while this one was
        // paused.
        setCurrent();
        input.onResume();
        audio.resume();
        graphics.onResumeGLSurfaceView();
        // The surface's first frames create and start the listener.
        if (firstResume) {
            firstResume = false;
        } else {
            graphics.resume();
        }
    }

    void pause() {
        // Graphics pause before input and audio, the reverse of the order in resume.
        graphics.pause();
        input.onPause();
        audio.pause();
    }

    /**
     * Disposes the listener through the GL thread and releases the surface; the application is no
     * longer current afterwards.
     */
    void destroy() {
        graphics.clearManagedCaches();
        graphics.destroy();
        graphics.onPauseGLSurfaceView();
        audio.dispose();
        // Only the current instance clears them, so destroying an older instance leaves a newer
        // one in place. The other Gdx fields are left as they are.
        if (current == this) {
            current = null;
            Gdx.app = null;
        }
    }

    @Override
    public Context getContext() {
        // The host activity serves as the context, and also as the source of the window and the
        // window manager.
        return activity;
    }

    @Override
    public Array<Runnable> getRunnables() {
        return runnables;
    }

    @Override
    public Array<Runnable> getExecutedRunnables() {
        return executedRunnables;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    @Override
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public AndroidInputCompatible getInput() {
        return input;
    }

    @Override
    public SnapshotArray<LifecycleListener> getLifecycleListeners() {
        return lifecycleListeners;
    }

    @Override
    public Window getApplicationWindow() {
        return activity.getWindow();
    }

    @Override
    public WindowManager getWindowManager() {
        return activity.getWindowManager();
    }

    @Override
    public void useImmersiveMode(boolean use) {
        // Below API 19, or with use false, nothing changes; immersive mode is never switched off
        // here.
        if (use && Build.VERSION.SDK_INT >= 19) {
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public AndroidAudio createAudio(Context context, AndroidApplicationConfiguration config) {
        return new DefaultAndroidAudio(context, config);
    }

    @Override
    public AndroidInputCompatible createInput(Application application, Context context, Object view, AndroidApplicationConfiguration config) {
        return new AndroidInputCompatible(application, context, view, config);
    }

    @Override
    public ApplicationListener getApplicationListener() {
        return listener;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    @Override
    public Files getFiles() {
        return files;
    }

    @Override
    public Net getNet() {
        return net;
    }

    @Override
    public ApplicationType getType() {
        return ApplicationType.Android;
    }

    @Override
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public long getJavaHeap() {
        // Heap in use: the allocated total minus the free part.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getNativeHeap() {
        return Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public Preferences getPreferences(String name) {
        // Each call makes a new wrapper over the private shared preferences of that name.
        return new AndroidPreferences(activity.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public Clipboard getClipboard() {
        return clipboard;
    }

    @Override
    public void postRunnable(Runnable runnable) {
        synchronized (runnables) {
            runnables.add(runnable);
        }
        // A frame is requested, so the runnable runs even when rendering is not continuous.
        graphics.requestRendering();
    }

    @Override
    public void exit() {
        // Finishes the whole host activity, not just this view, posted through the handler.
        handler.post(activity::finish);
    }

    @Override
    public void log(String tag, String message) {
        // Levels follow libGDX order: LOG_NONE < LOG_ERROR < LOG_INFO < LOG_DEBUG. So
        // setLogLevel(LOG_ERROR) keeps errors and drops log and debug output.
        if (logLevel >= LOG_INFO) logger.log(tag, message);
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_INFO) logger.log(tag, message, exception);
    }

    @Override
    public void error(String tag, String message) {
        if (logLevel >= LOG_ERROR) logger.error(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_ERROR) logger.error(tag, message, exception);
    }

    @Override
    public void debug(String tag, String message) {
        if (logLevel >= LOG_DEBUG) logger.debug(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_DEBUG) logger.debug(tag, message, exception);
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void setApplicationLogger(ApplicationLogger logger) {
        // Replaces the logger that all the log, error and debug methods write to.
        this.logger = logger;
    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        return logger;
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            // Removes by identity, not by equals.
            lifecycleListeners.removeValue(listener, true);
        }
    }

    /**
     * Makes the graphics of a new application, e.g. over a view of its own.
     */
    public interface GraphicsFactory {
        /**
         * Called from the constructor with a half-built application. An implementation may keep
         * the reference but must not yet use its input, audio, files, net or clipboard.
         */
        AndroidGraphicsCompatible create(AndroidApplicationCompatible application, AndroidApplicationConfiguration config, ResolutionStrategy resolutionStrategy);
    }
}
