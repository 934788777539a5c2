/*
 * Feeds shadow accelerometer, gyroscope and gravity events straight to a FallDetection instance
 * and counts how often its callback reports a fall. setUp registers the three sensors with a 25 ms
 * minimum delay, then starts detection with a callback that increments falls; sample() sends one
 * event per sensor with a shared timestamp advanced 25 ms each time.
 */
package com.brabenia.falldetection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** A fall from the start is in eb.BackgroundServiceJobsTest; here, what is no fall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FallDetectionTest {
    private ShadowSensorManager sensors;
    private Sensor acc, gravity, gyro;
    private long ts;
    /**
     * Incremented by the FallDetection callback; each test starts at 0, since JUnit builds a new
     * instance per test.
     */
    private int falls;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        acc = sensor(Sensor.TYPE_ACCELEROMETER);
        gravity = sensor(Sensor.TYPE_GRAVITY);
        gyro = sensor(Sensor.TYPE_GYROSCOPE);
        // The sensors are added first so they are present when detection starts.
        new FallDetection(ctx, () -> falls++).startDetecting();
    }

    private Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(s).setMinDelay(25000);
        sensors.addSensor(s);
        return s;
    }

    /** One sample every 25 ms: acceleration along gravity, and rotation about x. */
    private void sample(float accAlongGravity, float rotation) {
        ts += 25_000_000L;
        send(acc, 0, 0, accAlongGravity);
        send(gyro, rotation, 0, 0);
        send(gravity, 0, 0, 9.8f);
    }

    private void send(Sensor s, float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(new float[]{x, y, z}).setTimestamp(ts).build());
    }

    @Test
    public void phoneLyingStillIsNoFall() {
        // 40 samples cover 1 s at rest: 9.8 along gravity and no rotation.
        for (int i = 0; i < 40; i++) sample(9.8f, 0f);
        assertEquals(0, falls);
    }
}
