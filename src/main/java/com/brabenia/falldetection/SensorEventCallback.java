/*
 * Receives sensor events from SensorBase, one method for each sensor type.
 */
package com.brabenia.falldetection;

import android.hardware.SensorEvent;

public interface SensorEventCallback {
    void onGravitySensorData(SensorEvent gravitySensorEvent);

    void onAccelerometerData(SensorEvent acceleration);

    void onGyroData(SensorEvent gyroscopeEvent);
}
