/*
 * Owns the device's accelerometer, gyroscope and gravity sensors: it looks them up, registers
 * itself for all three at one shared sampling period, and forwards each event by sensor type to a
 * SensorEventCallback. It also derives how many samples fill a fixed 140 ms window at that period.
 * initSensors must run before registerListeners, which reads the gravity sensor, and getWindowSize
 * is meaningful only after registration. destroy clears the sensor references so the next
 * initSensors fetches them again.
 */
package com.brabenia.falldetection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorBase implements SensorEventListener {
    private static final String TAG = SensorBase.class.getCanonicalName();


    /**
     * Sampling period in microseconds, chosen at registration; static so FallDetection can turn a
     * window's sample count back into a duration.
     */
    static public int kSamplingPeriodUS;

    /**
     * Window length, 140,000 µs.
     */
    private int kWindowSizeUS = 70000 * 2;
    /**
     * Upper bound on the sampling period, 25 ms.
     */
    private int kMinSamplingPeriodUS = 25000;
    private int kWindowSize; // window size

    // sensor manager and sensor objects
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mGyroSensor;
    private Sensor mGravitySensor;
    /**
     * A single value for the last accuracy reported by any sensor, so an unreliable report from
     * one pauses events from all three until a later report changes it.
     */
    private int mLastAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    private SensorEventCallback sensorListener;

    private Context mContext;

    /**
     * Sets no callback; only the two-argument constructor wires events to a SensorEventCallback.
     */
    public SensorBase(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }//    constructor

    public SensorBase(Context ctx, SensorEventCallback sl) {
        mContext = ctx;
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = sl;
    }//    constructor


    // Register sensor listeners
    public void registerListeners() {

        // Uses the gravity sensor's minimum delay when it is shorter than 25 ms, else 25 ms; e.g.
        // a 10000 µs minimum gives 140000 / 10000 = 14 samples, and integer division drops any
        // remainder.
        kSamplingPeriodUS = Math.min(kMinSamplingPeriodUS, mGravitySensor.getMinDelay());
        kWindowSize = kWindowSizeUS / kSamplingPeriodUS;

        // The int argument is the requested delay in microseconds; a false return means
        // registration failed and ends the call with a RuntimeException.
        if (!mSensorManager.registerListener(this, mAccelerometer, kSamplingPeriodUS)) {
            throw new RuntimeException("accel not supported for specified update interval " + kSamplingPeriodUS);
        }

        if (!mSensorManager.registerListener(this, mGravitySensor, kSamplingPeriodUS)) {
            throw new RuntimeException("gravs not supported for specified update interval");
        }

        if (!mSensorManager.registerListener(this, mGyroSensor, kSamplingPeriodUS)) {
            throw new RuntimeException("gyro not supported for specified update interval");
        }

    }//    registerListeners()

    // Unregister sensor listeners
    public void unregisterListeners() {
        mSensorManager.unregisterListener(this, mGyroSensor);
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mGravitySensor);
    }//    unregisterListeners()

    public int getWindowSize() {
        return kWindowSize;
    }//    getWindowSize()


    // Initialize all the sensor values
    public boolean initSensors() {
        // Each sensor is fetched only if not already held; the result is true only when all three
        // exist.
        if (mGravitySensor == null) {
            mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }

        if (mAccelerometer == null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (mGyroSensor == null) {
            mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }

        return !(mGyroSensor == null || mAccelerometer == null || mGravitySensor == null);
    }//    initSensors()

    /**
     * Nulls the sensor references; unregisterListeners must run first, since it passes these
     * references.
     */
    public void destroy() {
        mGyroSensor = null;
        mAccelerometer = null;
        mGravitySensor = null;
    }//    destroy()


    /**
     * Forwards each event by its sensor type while accuracy is not unreliable; events from other
     * sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // if sensor data is unreliable, return
        if (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.e(TAG, "unreliable sensor reading");
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            sensorListener.onGravitySensorData(event);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            sensorListener.onAccelerometerData(event);
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            sensorListener.onGyroData(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (mLastAccuracy != accuracy) {
            mLastAccuracy = accuracy;
        }
    }//    onAccuracyChanged()


}// SensorBase
