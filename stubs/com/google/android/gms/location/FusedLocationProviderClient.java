// Stand-in for Google Play services' fused location provider client: requests, removals and the
// last known fix are handed on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Requests are kept per callback across clients, as the fused provider keeps them. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final String provider = request.getProvider();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String name) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String name) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        try {
            // Only the interval and the smallest displacement reach LocationManager, and each fix
            // is delivered alone. The fused provider uses the fastest interval to accept quicker
            // fixes and the max wait time to batch them; this stub ignores both.
            manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                    listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        final boolean available = manager.isProviderEnabled(provider);
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(
                () -> callback.onLocationAvailability(new LocationAvailability(available)));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The newest fix any provider knows, or null when none does. */
    public Task<Location> getLastLocation() {
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(best);
    }
}
