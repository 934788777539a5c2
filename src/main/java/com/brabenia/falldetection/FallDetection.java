/*
 * Detects a fall from paired accelerometer, gyroscope and gravity readings delivered by
 * SensorBase, and reports it through FallDetectCallBack. Each gravity event consumes the buffered
 * accelerometer and gyroscope events and fills two ring buffers of window length. Once the buffers
 * are full, each event runs a staged check: a sustained low mean acceleration marks free fall, its
 * end opens a one-second window, and a spike in acceleration with a wide spread of angular speed
 * fires the callback. startDetecting sizes the buffers from the window SensorBase computes during
 * registration, and stopDetecting clears all detection state. A separate path buffers location
 * fixes and can fire the same callback on a sharp drop in speed.
 */
package com.brabenia.falldetection;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FallDetection implements SensorEventCallback {
    private final static String TAG = FallDetection.class.getCanonicalName();
    private final boolean shouldCheckDeceleration = false;


    private Context mctx;
    private FallDetectCallBack mfdcb;

    // window for average window functions
    private int mWindowSize;

    private SensorBase sb;

    /**
     * Next write index into accMag and gyMagArr; it wraps to 0 at mWindowSize, which makes both
     * arrays ring buffers.
     */
    private int magCnt = 0;
    /**
     * Gravity-event timestamp in nanoseconds at which the current unbroken run of low mean
     * acceleration began; 0 means no run is in progress.
     */
    private long fisrtFreeFallTS = 0;
    /**
     * Timestamp at which a low-acceleration run lasted a full window and was accepted as free
     * fall; 0 while none is pending, and the later stages key off this.
     */
    private long ffDetectedTS = 0;
    /**
     * Timestamp at which the mean acceleration rose back above the threshold after free fall; the
     * crash spike must come within one second of it.
     */
    private long ffEndedTS = 0;

    private double accMag[], gyMagArr[];

    /**
     * Free-fall threshold on the windowed mean acceleration, in the accelerometer's m/s² units;
     * startDetecting replaces it from preferences, with this value as the default when none is
     * stored.
     */
    private float kAccThreshold = 4f;

    //start fall detection only when accelerometer window of the sensor is filled
    private boolean startDetection = false;

    private boolean shouldDetectCrash = false;

    /**
     * While set, onNewLoc collects fixes after the event into locArrAfter instead of filling
     * locArr.
     */
    private boolean checkingDecel = false;

    private SensorEvent prevAccEvent = null;
    private SensorEvent prevGyroEvent = null;

    /**
     * Rolling buffer of up to kDecelBuffSize location fixes with strictly increasing times, taken
     * before a suspected event.
     */
    private ArrayList<Location> locArr = null;
    /**
     * Up to three fixes gathered while checkingDecel is set, compared against locArr for a sharp
     * speed drop.
     */
    private ArrayList<Location> locArrAfter = null;
    private int kDecelBuffSize = 25;

    /**
     * Sensors are looked up here so they exist early; startDetecting looks them up again because
     * stopDetecting clears them.
     */
    public FallDetection(Context ctx, FallDetectCallBack ctxFragment) {
        mctx = ctx;
        mfdcb = ctxFragment;
        sb = new SensorBase(ctx, this);
        sb.initSensors();
    }//    constructor

    //start fall detection along with sensor events
    public void startDetecting() {
        // Order matters: registerListeners computes the window size that getWindowSize returns, so
        // the arrays below depend on registration running first.
        kAccThreshold = getSensitivityFromPref();
        sb.initSensors();
        sb.registerListeners();
        mWindowSize = sb.getWindowSize();
        accMag = new double[mWindowSize];
        gyMagArr = new double[mWindowSize];
    }

    //stop fall detection and unregister all sensor listeners. set all the references to null
    public void stopDetecting() {
        sb.unregisterListeners();
        sb.destroy();

        // Clearing the counters and timestamps means a restart must refill a whole window before
        // detection resumes, and no half-finished free fall carries over.
        magCnt = 0;
        startDetection = false;
        fisrtFreeFallTS = 0;
        ffDetectedTS = 0;
        ffEndedTS = 0;
        shouldDetectCrash = false;
        accMag = null;
        gyMagArr = null;
        mWindowSize = 0;
        prevAccEvent = null;
        prevGyroEvent = null;
        locArr = null;
        locArrAfter = null;
    }

    /**
     * Falls back to the current kAccThreshold when no value is stored under the key.
     */
    private float getSensitivityFromPref() {
        SharedPreferences sharedPreferences = mctx.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE);
        return sharedPreferences.getFloat("sensitivity", kAccThreshold);
    }

    /**
     * Stores the threshold for later startDetecting calls and also applies it at once to the
     * running detector; apply writes asynchronously.
     */
    public void setSentivityInPref(float threshold) {
        SharedPreferences sharedPreferences = mctx.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE);
        sharedPreferences.edit().putFloat("sensitivity", threshold).apply();
        kAccThreshold = threshold;
    }

    @Override
    public void onAccelerometerData(SensorEvent accelerationEvent) {
        // Keeps only the first accelerometer event since the last pairing; later ones are dropped
        // until onGravitySensorData consumes or discards it.
        if (prevAccEvent != null)
            return;
        prevAccEvent = accelerationEvent;
    }

    @Override
    public void onGyroData(SensorEvent gyroscopeEvent) {
        // Same one-slot buffering as onAccelerometerData, for the gyroscope.
        if (prevGyroEvent != null)
            return;
        prevGyroEvent = gyroscopeEvent;
    }

    @Override
    public void onGravitySensorData(SensorEvent gravitySensorEvent) {
        // Gravity events drive processing; a buffered accelerometer event more than 10 ms
        // (10,000,000 ns) from this gravity event is discarded, so only near-simultaneous readings
        // are combined, and the same rule applies to the gyroscope below.
        if (prevAccEvent == null) {
            return;
        }
        else if (Math.abs(prevAccEvent.timestamp - gravitySensorEvent.timestamp) > 10000000L) {
            prevAccEvent = null;
            return;
        }

        if (prevGyroEvent == null) {
            return;
        }
        else if (Math.abs(prevGyroEvent.timestamp - gravitySensorEvent.timestamp) > 10000000L) {
            prevGyroEvent = null;
            return;
        }

        //gravity along 3 axis
        double gNorm = Math.sqrt((double) gravitySensorEvent.values[0] * gravitySensorEvent.values[0] + (double) gravitySensorEvent.values[1] * gravitySensorEvent.values[1] + (double) gravitySensorEvent.values[2] * gravitySensorEvent.values[2]);

        //acceleration along 3 axis of mobile
        double ax = prevAccEvent.values[0];
        double ay = prevAccEvent.values[1];
        double az = prevAccEvent.values[2];

        //acceleration after projecting the values on the gravity vector
        ax *= (gravitySensorEvent.values[0] / gNorm);
        // Like ax, each axis is scaled by the matching component of the unit gravity vector; with
        // the phone lying flat and gravity (0, 0, 9.81), ax and ay become 0 and az is unchanged,
        // so accMagn equals the absolute value of az.
        ay *= (gravitySensorEvent.values[1] / gNorm);
        az *= (gravitySensorEvent.values[2] / gNorm);

        //acceleration along the gravity vector
        double accMagn = Math.sqrt(ax * ax + ay * ay + az * az);

        //angular velocity along the gravity vector
        double gyMagn = Math.sqrt(prevGyroEvent.values[0] * prevGyroEvent.values[0] + prevGyroEvent.values[1] * prevGyroEvent.values[1] + prevGyroEvent.values[2] * prevGyroEvent.values[2]);

        // gyMagn is the full length of the gyroscope vector; both arrays share magCnt, so slot i
        // of each holds one paired sample.
        gyMagArr[magCnt] = gyMagn;
        accMag[magCnt++] = accMagn;


        // After the first wrap startDetection stays true until stopDetecting, so from then on
        // every paired sample evaluates the whole window.
        if (magCnt >= mWindowSize) {
            magCnt = 0;
            startDetection = true;
        }


        // Clearing both slots lets the next accelerometer and gyroscope events be captured for the
        // next gravity event.
        prevAccEvent = null;
        prevGyroEvent = null;


        if (!startDetection) {
            return;
        }

        //accumulating the magnitude
        double accMeanMag = 0;

        for (int i = 0; i < mWindowSize; i++)
            accMeanMag += accMag[i];

        // The spread between the fastest and slowest angular speed in the window is the rotation
        // measure for the crash test.
        double minGy = getMin(gyMagArr);
        double maxGy = getMax(gyMagArr);

        double diff = Math.abs(maxGy - minGy);

        //calculating the average magnitude
        accMeanMag /= mWindowSize;


        // For example, with the default threshold of 4, a window averaging 2.5 counts as suspected
        // free fall.
        boolean isFallSuspected = accMeanMag < kAccThreshold;

        // Any sample whose window mean is not low restarts the run, so the low run must be
        // unbroken.
        if (!isFallSuspected) {
            fisrtFreeFallTS = 0;
        } else if (fisrtFreeFallTS == 0) {
            fisrtFreeFallTS = gravitySensorEvent.timestamp;
        }


        // Free fall is confirmed once the low run has lasted one window's duration in nanoseconds;
        // with a 25000 µs period the window is 140000 / 25000 = 5 samples, so the run must span 5
        // × 25000 × 1000 = 125,000,000 ns. No new run is accepted while one is pending.
        if (ffDetectedTS == 0 && fisrtFreeFallTS > 0 &&
                (gravitySensorEvent.timestamp - fisrtFreeFallTS) >=
                        (mWindowSize * SensorBase.kSamplingPeriodUS * 1000)) {
            fisrtFreeFallTS = 0;
            ffDetectedTS = gravitySensorEvent.timestamp;
        }

        // The first non-low window after a confirmed free fall marks its end and opens the crash
        // window.
        if (!shouldDetectCrash && ffDetectedTS > 0 && !isFallSuspected) {
            shouldDetectCrash = true;
            ffEndedTS = gravitySensorEvent.timestamp;
            Log.e("FDS-ff", ffEndedTS + " ff ended");
        }

        // The crash test uses the current sample's acceleration, not the window mean: above 15
        // with a gyro spread above 8 fires the callback, otherwise the pending fall expires 1 s
        // after free fall ended; either way ffDetectedTS returns to 0.
        if (shouldDetectCrash) {
            if (accMagn > 15 && diff > 8) {
                mfdcb.onFallDetect();
                ffDetectedTS = 0;
            }
            else if (gravitySensorEvent.timestamp - ffEndedTS > 1000000000) {//1sec
                ffDetectedTS = 0;
            }
        }

        // Returns the detector to idle whenever no free fall is pending, including right after a
        // fire or expiry.
        if (ffDetectedTS == 0) {
            ffEndedTS = 0;
            shouldDetectCrash = false;
        }

    }

    //get max value
    private double getMax(double[] elements) {
        // Expects a non-empty array; element 0 seeds the running maximum.
        double max = elements[0];
        for (int i = 1; i < elements.length; i++) {
            if (elements[i] > max)
                max = elements[i];
        }
        return max;
    }

    //get min value
    private double getMin(double[] elements) {
        double min = elements[0];
        for (int i = 1; i < elements.length; i++) {
            if (elements[i] < min)
                min = elements[i];
        }
        return min;
    }


    /**
     * Arms the location check only once locArr holds a full kDecelBuffSize fixes, so there is a
     * complete history to compare against.
     */
    private void startCheckingDecel() {
        if (locArr == null) {
            return;
        } else if (locArr.size() < kDecelBuffSize) {
            return;
        }
        checkingDecel = true;
    }

    /**
     * Runs only with a full before-buffer and three after-fixes; sorting both by speed puts the
     * fastest earlier fix last in locArr and the slowest later fix first in locArrAfter.
     */
    private void checkDecelForFall() {
        if (locArr == null)
            return;
        else if (locArr.size() < kDecelBuffSize)
            return;
        else if (locArrAfter == null)
            return;
        else if (locArrAfter.size() < 3)
            return;

        Collections.sort(locArr, ascendingSpdComp);
        Collections.sort(locArrAfter, ascendingSpdComp);

        // getSpeed is in m/s, so multiplying by 3.6 gives km/h; getTime is in milliseconds and is
        // divided into seconds below.
        double biggestSpeed = locArr.get(locArr.size() - 1).getSpeed() * 3.6;//kmph
        double smallestSpeed = locArrAfter.get(0).getSpeed() * 3.6;//kmph
        double startInS = Math.round(locArr.get(locArr.size() - 1).getTime() / 1000);
        double endInS = Math.round(locArrAfter.get(0).getTime() / 1000);
        double timeDiff = endInS - startInS;

        // Fires on a drop of at least 10 km/h within 5 s, e.g. 30 km/h before and 18 km/h after, 3
        // s apart, is a 12 km/h drop and fires; the check then disarms and discards the
        // after-fixes.
        if (smallestSpeed < biggestSpeed) {
            if (Math.abs(smallestSpeed - biggestSpeed) >= 10 && timeDiff <= 5) {//speed in kmph, time in s
                mfdcb.onFallDetect();
            }
        }

        checkingDecel = false;
        locArrAfter = null;
    }

    //on getting new location info from location client
    public void onNewLoc(Location loc) {
        // While a check is armed, fixes go to locArrAfter until it holds three, which triggers
        // checkDecelForFall; further fixes are ignored until that completes.
        if (checkingDecel) {
            if (locArrAfter == null)
                locArrAfter = new ArrayList<>();

            if (locArrAfter.size() == 3)
                return;
            if (locArrAfter.size() < 4)
                locArrAfter.add(loc);

            if (locArrAfter.size() == 3)
                checkDecelForFall();
            return;
        }
        if (locArr == null)
            locArr = new ArrayList<>();

        // Drops the oldest fix once the buffer is full, then skips any fix not strictly newer than
        // the last stored one, so duplicate and out-of-order times are not added.
        if (locArr.size() == kDecelBuffSize)
            locArr.remove(0);

        if (locArr.size() != 0) {
            if (loc.getTime() <= locArr.get(locArr.size() - 1).getTime())
                return;
        }
        locArr.add(loc);
    }

    /**
     * Orders fixes by speed, slowest first, for checkDecelForFall.
     */
    Comparator<Location> ascendingSpdComp = new Comparator<Location>() {
        @Override
        public int compare(Location o1, Location o2) {
            return Float.compare(o1.getSpeed(), o2.getSpeed());
        }
    };


    Comparator<Location> ascendingTSComp = new Comparator<Location>() {
        @Override
        public int compare(Location o1, Location o2) {
            return Long.compare(o1.getTime(), o2.getTime());
        }
    };

}//    class
