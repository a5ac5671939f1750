/*
 * Reads and writes the shadow type under one preference key. ChangedEvent is posted only when the
 * stored value actually changes.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Settings that apply to every project, kept in the preferences: the 3D shadow type.
 */
@Singleton
public class GlobalSettingsManager {

    /**
     * Posted when a setting changes.
     */
    public static class ChangedEvent {}

    private static final String KEY_SHADOW_TYPE = "shadow_type";

    private final SharedPreferences preferences;
    private final Bus bus;

    @Inject
    public GlobalSettingsManager(SharedPreferences preferences, Bus bus) {
        this.preferences = preferences;
        this.bus = bus;
    }

    public String getShadowType() {
        // Until a type is saved, SHADOW_TYPE_SIMPLE is returned.
        return preferences.getString(KEY_SHADOW_TYPE, ShadowMapBatch.SHADOW_TYPE_SIMPLE);
    }

    public void setShadowType(String shadowType) {
        // Setting the current value writes and posts nothing. A null argument throws
        // NullPointerException here.
        if (!shadowType.equals(getShadowType())) {
            preferences.edit().putString(KEY_SHADOW_TYPE, shadowType).apply();
            bus.post(new ChangedEvent());
        }
    }
}
