// Stand-in for Google Play services' fused LocationCallback: receives what the LocationManager
// listener of FusedLocationProviderClient hears.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
