package com.zennono.onlinetv.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Base for detectors fed by one or more sensor types. start registers every given type that the
 * device has, stop unregisters them, and each reading is passed to onSensorEvent.
 */
public abstract class SensorDetector implements SensorEventListener {
    private final int[] sensorTypes;
    private SensorManager sensorManager;

    protected SensorDetector(int... sensorTypes) {
        this.sensorTypes = sensorTypes;
    }

    protected abstract void onSensorEvent(SensorEvent event);

    /**
     * Registers this detector for each sensor type at the normal rate. A type the device lacks is
     * skipped.
     */
    public void start(Context context) {
        stop();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int sensorType : sensorTypes) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor != null)
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        onSensorEvent(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are not used.
    }
}
