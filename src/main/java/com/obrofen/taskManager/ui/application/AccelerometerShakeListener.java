/*
 * Counts strong accelerometer readings and calls endAllClick on the ApplicationListView that was
 * passed in as the context once three of them come close enough together. start registers for
 * readings, and stop unregisters. shakeCount and lastShakeTime keep the current series from one
 * sensor event to the next.
 */
package com.obrofen.taskManager.ui.application;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Ends all applications of the ApplicationListView that made it when the phone is shaken: the
 * acceleration goes past SHAKE_THRESHOLD (in g) SHAKE_COUNT times, each within SHAKE_SPAN_NS of
 * the one before.
 */
public class AccelerometerShakeListener implements SensorEventListener {
    private static final float SHAKE_THRESHOLD = 2.0f;
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_SPAN_NS = 500000000L;

    private final ApplicationListView applicationListView;
    private final SensorManager sensorManager;
    private int shakeCount = 0;
    private long lastShakeTime = 0;

    public AccelerometerShakeListener(Context context) {
        // The context must be an ApplicationListView, otherwise this cast throws
        // ClassCastException.
        applicationListView = (ApplicationListView) context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer, start registers nothing and no shake is ever seen.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by gravity gives each axis in g, so a phone lying still reads about 1 g in
        // total and only extra motion reaches 2.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD) {
            return;
        }
        // A gap over 0.5 s starts a new series. For strong readings at 0, 0.4 and 1.0 s, the count
        // goes 1, 2, then resets and becomes 1.
        if (shakeCount > 0 && event.timestamp - lastShakeTime > SHAKE_SPAN_NS) {
            shakeCount = 0;
        }
        lastShakeTime = event.timestamp;
        shakeCount++;
        if (shakeCount >= SHAKE_COUNT) {
            // The count is reset so that ending all again takes three fresh shakes.
            shakeCount = 0;
            applicationListView.endAllClick();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
