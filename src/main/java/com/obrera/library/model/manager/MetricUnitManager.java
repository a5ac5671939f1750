/*
 * Keeps the chosen length unit in shared preferences as an index into a fixed two-entry list. It
 * also converts sizes between centimetres and the unit's small part. getInstance gives static
 * access to code without injection: it returns the last constructed instance, or asks the
 * application for one.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.application.Application;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.model.metricunit.MetricUnitFoot;
import com.obrera.library.model.metricunit.MetricUnitMeter;
import com.obrera.library.services.utility.Formatter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The unit that lengths are shown and entered in, kept in the preferences (meter by default).
 * Sizes are entered in the unit's small part: centimetres for meters, inches for feet.
 */
@Singleton
public class MetricUnitManager {

    private static final String KEY = "metric_unit";
    private static final float CENTIMETERS_IN_INCH = 2.54f;
    private static MetricUnitManager instance = null;

    private final SharedPreferences preferences;
    private final MetricUnit[] list;

    @Inject
    public MetricUnitManager(Application application, Formatter formatter, SharedPreferences preferences) {
        this.preferences = preferences;
        // Index 0 is meters and 1 is feet. The stored preference is this index, so reordering the
        // array changes what saved settings mean.
        this.list = new MetricUnit[]{new MetricUnitMeter(application, formatter), new MetricUnitFoot(application, formatter)};
        instance = this;
    }

    public static MetricUnitManager getInstance() {
        return instance != null ? instance : Application.get(MetricUnitManager.class);
    }

    public MetricUnit[] getList() {
        return list;
    }

    public MetricUnit get() {
        int position = preferences.getInt(KEY, 0);
        // A stored index outside the list, for example 5 or -1, falls back to meters.
        return list[position >= 0 && position < list.length ? position : 0];
    }

    public void set(MetricUnit unit) {
        for (int i = 0; i < list.length; i++) {
            // Matches by identity, so only unit objects taken from getList are stored; any other
            // object leaves the setting unchanged.
            if (list[i] == unit) {
                preferences.edit().putInt(KEY, i).apply();
            }
        }
    }

    public float fromCentimeters(float centimeters, MetricUnit unit) {
        // For example, 254 cm becomes 100 inches for feet; meters keep the centimetre value as it
        // is.
        return unit instanceof MetricUnitFoot ? centimeters / CENTIMETERS_IN_INCH : centimeters;
    }

    public long toCentimeters(float value, MetricUnit unit) {
        // Rounds to whole centimetres: 10 inches gives 25.4, which is stored as 25.
        return Math.round(unit instanceof MetricUnitFoot ? value * CENTIMETERS_IN_INCH : value);
    }
}
