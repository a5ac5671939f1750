/*
 * start registers for magnetometer events and keeps the activity. Each reading's field strength
 * goes into a ring of the last SAMPLES readings with their timestamps, and a new reading is
 * compared with those inside WINDOW. A jump above THRESHOLD fires onCardboardTrigger unless the
 * last trigger was less than PAUSE ago. stop unregisters and empties the ring, and start always
 * calls stop first, so a restart never registers twice.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.vr.sdk.base.GvrActivity;

/**
 * Detects the pull of a Cardboard viewer's magnet from the magnetometer and hands it to the activity as a trigger.
 * Turning the head only turns the earth's field, so the strength of the field is watched: a pull changes it by more
 * than THRESHOLD within WINDOW, and a pull is taken at most once per PAUSE (the magnet's return is no second pull).
 */
public class CardboardMagnetSensor implements SensorEventListener {
    private static final float THRESHOLD = 30; // microtesla
    private static final long WINDOW = 300000000L; // ns
    private static final long PAUSE = 1000000000L; // ns
    private static final int SAMPLES = 64;

    private final float[] strengths = new float[SAMPLES];
    private final long[] times = new long[SAMPLES];
    /**
     * count is how many slots hold readings, at most SAMPLES; next is the slot the next reading
     * goes into, so the newest sits at next - 1.
     */
    private int count = 0;
    private int next = 0;
    /**
     * MIN_VALUE marks that no trigger has happened yet; it is checked on its own because time -
     * MIN_VALUE would overflow.
     */
    private long lastTrigger = Long.MIN_VALUE;
    private GvrActivity activity = null;
    private SensorManager sensorManager = null;

    public void start(GvrActivity activity) {
        stop();
        final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A device without a sensor service or magnetometer stays unregistered, and no trigger
        // ever comes.
        final Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            this.activity = activity;
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        sensorManager = null;
        activity = null;
        // Readings from before a restart are dropped so they are never compared with new ones;
        // lastTrigger is kept.
        count = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float[] v = event.values;
        // Length of the field vector in microtesla: turning the phone rotates the vector but keeps
        // its length, so it changes nothing here.
        final float strength = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        final long time = event.timestamp;

        boolean pulled = false;
        for (int i = 0; i < count; i++) {
            // Walks back from the newest reading; adding SAMPLES keeps the index non-negative, so
            // next 0 with i 0 gives 63.
            final int index = (next - 1 - i + SAMPLES) % SAMPLES;
            // The readings are in time order, so the first one older than 0.3 s ends the search.
            if (time - times[index] > WINDOW) {
                break;
            }
            // A steady 45 µT followed within 0.3 s by 80 µT differs by 35, above 30, so it counts
            // as a pull.
            if (Math.abs(strength - strengths[index]) > THRESHOLD) {
                pulled = true;
                break;
            }
        }

        // With a 1 s pause, a pull at 2.0 s after a trigger at 1.5 s is ignored, while one after a
        // trigger at 0.9 s fires.
        if (pulled && (lastTrigger == Long.MIN_VALUE || time - lastTrigger > PAUSE)) {
            lastTrigger = time;
            // Emptying the ring means the magnet moving back is compared only with readings taken
            // after the pull.
            count = 0;
            // An event may still arrive after stop, when activity is null; the reading is recorded
            // anyway.
            if (activity != null) {
                activity.onCardboardTrigger();
            }
        }

        // Stored after the comparison, so a reading is never compared with itself; once the ring
        // is full, the oldest slot is overwritten.
        strengths[next] = strength;
        times[next] = time;
        next = (next + 1) % SAMPLES;
        count = Math.min(count + 1, SAMPLES);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
