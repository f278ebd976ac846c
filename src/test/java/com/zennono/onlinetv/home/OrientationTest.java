package com.zennono.onlinetv.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.navigationDrawer.LiveTVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The live screen turns with the device: OrientationDetector, registered for the accelerometer
 * and the magnetic field while the screen is in front, reports each change of side once.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationTest extends Screens {

    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ShadowSensorManager sensors;
    private LiveTVActivity live;

    /**
     * Holds the device at this pitch and roll (degrees, as SensorManager.getOrientation gives
     * them) and returns the orientation the screen then asks for, -1 when it asks for none.
     */
    private int hold(double pitch, double roll) {
        live.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        double p = Math.toRadians(pitch), r = Math.toRadians(roll);
        float[] gravity = {(float) (-9.81 * Math.cos(p) * Math.sin(r)), (float) (-9.81 * Math.sin(p)),
                (float) (9.81 * Math.cos(p) * Math.cos(r))};
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer);
        return live.getRequestedOrientation();
    }

    @Test
    public void liveTvTurnsOncePerChangeOfSide() {
        MainActivity main = home();
        drawer(main, R.id.nav_live_tv);
        ActivityController<LiveTVActivity> controller = Robolectric.buildActivity(LiveTVActivity.class,
                shadowOf(main).getNextStartedActivity()).create();
        live = controller.get();
        sensors = shadowOf((SensorManager) live.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        controller.start().postCreate(null).resume().visible();
        settle();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 20, -40}).build(), magnetic);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hold(-90, 0));
        assertEquals(-1, hold(-90, 0));
        // Upright within 30 degrees of roll stays portrait, even held nearly flat.
        assertEquals(-1, hold(-20, 25));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hold(-20, -60));
        // Landscape has no such hold: below 30 degrees of pitch the sign of roll decides.
        assertEquals(-1, hold(-20, -10));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, hold(-20, 10));
        assertEquals(-1, hold(-29, 60));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hold(-31, 60));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, hold(45, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, hold(20, 60));

        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(-1, hold(-90, 0));
        controller.resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hold(-90, 0));
    }
}
