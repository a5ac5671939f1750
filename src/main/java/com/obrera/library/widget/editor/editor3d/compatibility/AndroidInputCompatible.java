/*
 * Creates libGDX's DefaultAndroidInput with the given arguments unchanged and adds no behaviour of
 * its own; because the constructor is package-private, only this package can create one.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.content.Context;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.DefaultAndroidInput;

/**
 * Touch, key and generic motion input of an AndroidApplicationCompatible, libGDX's Android input
 * hooked to the application's view.
 */
public class AndroidInputCompatible extends DefaultAndroidInput {
    AndroidInputCompatible(Application application, Context context, Object view, AndroidApplicationConfiguration config) {
        super(application, context, view, config);
    }
}
