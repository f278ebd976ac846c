/*
 * Turns accelerometer and magnetometer readings into one of four device orientations and notifies
 * a listener when the orientation changes. Each sensor event stores the latest gravity or
 * geomagnetic values. Once both are present, it converts pitch and roll to degrees, averages them
 * over the last smoothness readings, and picks an orientation. The chosen orientation feeds into
 * the next choice.
 */
package com.zennono.onlinetv.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class OrientationDetector extends SensorDetector {
    private static final int ORIENTATION_LANDSCAPE = 1;
    private static final int ORIENTATION_LANDSCAPE_REVERSE = 3;
    private static final int ORIENTATION_PORTRAIT = 6;
    private static final int ORIENTATION_PORTRAIT_REVERSE = 8;
    /**
     * Window length for averaging. It must be at least 1, since both arrays are sized by it and
     * the newest value goes at index smoothness - 1.
     */
    private final int smoothness;
    private final OrientationListener orientationListener;

    /**
     * Code of the last callback fired: 1 top, 2 right, 3 bottom, 4 left, 0 before any. A callback
     * fires only when the new code differs from this one.
     */
    private int eventOccurred = 0;
    private float averagePitch = 0.0f;
    private float averageRoll = 0.0f;
    private final float[] pitches;
    private final float[] rolls;

    /**
     * Starts as portrait, so the first calculation uses the portrait rule.
     */
    private int orientation = ORIENTATION_PORTRAIT;

    OrientationDetector(int smoothness, OrientationListener orientationListener) {
        super(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        this.smoothness = smoothness;
        this.orientationListener = orientationListener;
        this.pitches = new float[smoothness];
        this.rolls = new float[smoothness];
    }

    public OrientationDetector(OrientationListener orientationListener) {
        // A window of one means no averaging; each reading is used as it is.
        this(1, orientationListener);
    }

    private float[] mGravity;
    private float[] mGeomagnetic;

    @Override
    protected void onSensorEvent(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = event.values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values;
        // Both arrays must have arrived at least once before a rotation matrix can be built.
        if (mGravity != null && mGeomagnetic != null) {
            float[] R = new float[9];
            float[] I = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            // When getRotationMatrix returns false, no orientation is computed for this event.
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                this.averagePitch = this.addValue(orientation[1], this.pitches);
                this.averageRoll = this.addValue(orientation[2], this.rolls);
                // calculateOrientation reads the previous orientation before this assignment
                // replaces it.
                this.orientation = this.calculateOrientation();
                switch (this.orientation) {
                    case ORIENTATION_LANDSCAPE:
                        if (eventOccurred != 2) {
                            eventOccurred = 2;
                            orientationListener.onRightSideUp();
                        }
                        break;
                    case ORIENTATION_LANDSCAPE_REVERSE:
                        if (eventOccurred != 4) {
                            eventOccurred = 4;
                            orientationListener.onLeftSideUp();
                        }
                        break;
                    case ORIENTATION_PORTRAIT:
                        if (eventOccurred != 1) {
                            eventOccurred = 1;
                            orientationListener.onTopSideUp();
                        }
                        break;
                    case ORIENTATION_PORTRAIT_REVERSE:
                        if (eventOccurred != 3) {
                            eventOccurred = 3;
                            orientationListener.onBottomSideUp();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rounds the radian angle to whole degrees, shifts the window left by one, appends the value
     * and returns the mean. With smoothness 3 and window [10, 20, 30], 0.7 rad rounds to 40, the
     * window becomes [20, 30, 40], and 90 / 3 = 30 is returned. The window starts as zeros, so
     * early averages lean toward 0.
     */
    private float addValue(float value, float[] array) {
        value = Math.round(Math.toDegrees(value));
        float sum = 0;
        for (int i = 1; i < smoothness; i++) {
            array[i - 1] = array[i];
            sum += array[i];
        }
        array[smoothness - 1] = value;
        sum += value;
        value = sum / smoothness;
        return value;
    }

    /**
     * From portrait, a roll within (-30, 30) keeps portrait and the pitch sign picks the side.
     * Otherwise, a pitch of at least 30 degrees picks portrait, and a smaller pitch lets the roll
     * sign pick landscape. So pitch 10 with roll 20 gives reverse portrait from portrait, but
     * reverse landscape from landscape.
     */
    private int calculateOrientation() {
        if (orientation == ORIENTATION_PORTRAIT || orientation == ORIENTATION_PORTRAIT_REVERSE) {
            if (averageRoll > -30 && averageRoll < 30) {
                if (averagePitch > 0)
                    return ORIENTATION_PORTRAIT_REVERSE;
                else
                    return ORIENTATION_PORTRAIT;
            }
        }

        if (Math.abs(averagePitch) >= 30) {
            if (averagePitch > 0)
                return ORIENTATION_PORTRAIT_REVERSE;
            else
                return ORIENTATION_PORTRAIT;
        } else {
            if (averageRoll > 0)
                return ORIENTATION_LANDSCAPE_REVERSE;
            else
                return ORIENTATION_LANDSCAPE;
        }
    }

    public interface OrientationListener {
        void onTopSideUp();

        void onBottomSideUp();

        void onLeftSideUp();

        void onRightSideUp();
    }
}
