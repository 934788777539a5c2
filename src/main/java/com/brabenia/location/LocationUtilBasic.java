/*
 * Runs fused location updates and last-location queries for one LocationUpdateCallback, which
 * receives every fix and an LM_STATUS for each start, stop, permission or service problem.
 * startLocationUpdates first removes any earlier request before it makes a new one, and
 * stopLocationUpdates removes it. Both pass the same locationCB, so the provider can match the
 * registration. When the provider reports location unavailable, the callback reruns
 * LocationUtil.serviceCheck and, if the settings now fail, stops updates itself.
 */
package com.brabenia.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

@SuppressWarnings("ALL")
public class LocationUtilBasic {
    private static final String TAG = LocationUtilBasic.class.getCanonicalName();

    private static final long TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Lower bound, in milliseconds, for the update interval and the fastest interval of every
     * request.
     */
    private static final long MIN_LOC_REQ_INTERVAL = 1000L;

    private final Context mContext;

    private LocationUpdateCallback mlistener;

    public LocationUtilBasic(Context reactContext, LocationUpdateCallback l) {
        mContext = reactContext;
        mlistener = l;
    }

    /**
     * Non-null while updates are registered, or after getLastLocation has created it.
     */
    private FusedLocationProviderClient client = null;

    /**
     * getValue gives fixed codes 0 to 4, so a status can travel as a plain number.
     */
    public enum LM_STATUS {
        LM_STARTED(0),
        LM_STOPPED(1),
        LM_PERM_DENIED(2),
        LM_SERVICE_DISABLED(3),
        LM_UNAVAILABLE(4);
        private final int value;

        LM_STATUS(int val) {
            this.value = val;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Later calls replace earlier ones: the old registration is removed first, then the interval
     * is clamped, e.g. 500 becomes 1000 while 60000 is kept.
     */
    public void startLocationUpdates(long locReqInterval) {
        if (null != client) {
            client.removeLocationUpdates(locationCB);
            client = null;
        }

        if (locReqInterval < MIN_LOC_REQ_INTERVAL) {
            locReqInterval = MIN_LOC_REQ_INTERVAL;
        }

        // Either fine or coarse permission is enough; with neither, LM_PERM_DENIED is reported and
        // no client is created.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mlistener.locationStatus(LM_STATUS.LM_PERM_DENIED);
            return;
        }

        // LM_STARTED is reported before the request is issued, so it does not confirm that any fix
        // will arrive.
        mlistener.locationStatus(LM_STATUS.LM_STARTED);
        if (null != client) {
            return;
        }

        client = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(mContext);
        // Asks for high-accuracy fixes at the given interval, accepts them as often as once a
        // second, and only after a move of at least one metre.
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(locReqInterval).setFastestInterval(MIN_LOC_REQ_INTERVAL).setSmallestDisplacement(1);

        // Callbacks are delivered through the calling thread's looper.
        client.requestLocationUpdates(request, locationCB, Looper.myLooper());
    }

    /**
     * Reuses or creates the client without registering updates and answers once through
     * onGetLastLocation; a missing fix and a failure both arrive as null.
     */
    public void getLastLocation() {
        if (null == client) {
            client = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(mContext);
        }
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location loc) {
                mlistener.onGetLastLocation(loc);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                mlistener.onGetLastLocation(null);
                Log.e(TAG, "Error trying to get last GPS location", e);
            }
        });
    }

    /**
     * Picks the better of two location fixes by age, accuracy and provider.
     */
    private Location getBetterLoc(Location newLoc, Location currentBestLoc) {
        if (null == currentBestLoc) {
            // A new location is always better than no location
            return newLoc;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLoc.getTime() - currentBestLoc.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use
        // the new location because the user has likely moved.
        if (isSignificantlyNewer) {
            return newLoc;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return currentBestLoc;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLoc.getAccuracy() - currentBestLoc.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 100;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider =
                isLocProviderSame(newLoc.getProvider(), currentBestLoc.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return newLoc;
        } else if (isNewer && !isLessAccurate) {
            return newLoc;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return newLoc;
        }
        return currentBestLoc;
    }

    private boolean isLocProviderSame(String oneLocProvider, String twoLocProvider) {
        return oneLocProvider.equalsIgnoreCase(twoLocProvider);
    }

    /**
     * LM_STOPPED is reported even when nothing was running.
     */
    public void stopLocationUpdates() {
        if (null != client) {
            client.removeLocationUpdates(locationCB);
        }
        client = null;
        mlistener.locationStatus(LM_STATUS.LM_STOPPED);
    }

    /**
     * One final instance is kept so removeLocationUpdates receives the same object that was
     * registered.
     */
    private final LocationCallback locationCB = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            onLocationChanged(result.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d(TAG, "onLocationAvailability " + locationAvailability);
            if (!locationAvailability.isLocationAvailable()) {
                // Only a failing settings check triggers any action: updates are stopped, which
                // reports LM_STOPPED, and LM_SERVICE_DISABLED follows, so the listener sees both
                // in that order.
                LocationUtil.serviceCheck(mContext, new LocationUtil.LSCheckI() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(final ResolvableApiException e) {
                        stopLocationUpdates();
                        mlistener.locationStatus(LocationUtilBasic.LM_STATUS.LM_SERVICE_DISABLED);
                    }
                });
            }
        }
    };

    void onLocationChanged(Location location) {
        // Each fix from a result is forwarded as is, without being compared to earlier ones.
        mlistener.onNewLoc(location);
    }
}
