/*
 * Ties one AndroidApplicationCompatible to the screen's resume and pause calls. onResume asks the
 * subclass to create an application only when none is held, and keeps it only if
 * AndroidApplicationCompatible.getCurrent() changed across createApplication; it then resumes it.
 * onPause pauses it, destroys it and passes it to disposeApplication.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.app.Activity;

/**
 * Creates the libGDX application on resume and destroys it on pause, so no GL state outlives the
 * screen's visible time.
 */
public abstract class AndroidApplicationCompatibleController {
    private AndroidApplicationCompatible application = null;

    public void onResume() {
        if (application == null) {
            if (getActivity() == null) {
                return;
            }
            final AndroidApplicationCompatible before = AndroidApplicationCompatible.getCurrent();
            createApplication();
            final AndroidApplicationCompatible created = AndroidApplicationCompatible.getCurrent();
            // If createApplication left the current application unchanged, nothing is held, so the
            // next onResume tries again.
            application = created == before ? null : created;
        }
        if (application != null) {
            application.resume();
        }
    }

    public void onPause() {
        final AndroidApplicationCompatible application = this.application;
        // The field is cleared before pause and destroy run, so a second onPause finds nothing and
        // never destroys the same application twice.
        this.application = null;
        if (application != null) {
            application.pause();
            application.destroy();
            disposeApplication(application);
        }
    }

    protected abstract Activity getActivity();

    /**
     * Creates the AndroidApplicationCompatible, which becomes the current one.
     */
    protected abstract void createApplication();

    /**
     * Called once the application is destroyed.
     */
    protected abstract void disposeApplication(AndroidApplicationCompatible application);
}
