// Stand-in for Google Play services' location SettingsClient: checks with LocationManager that
// each request's provider is enabled; a disabled one fails with a ResolvableApiException whose
// resolution opens the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.requests) {
            String provider = locationRequest.getProvider();
            if (!manager.getAllProviders().contains(provider)) {
                return Tasks.forException(new ApiException(new Status(
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no " + provider + " provider")));
            }
            if (!manager.isProviderEnabled(provider)) {
                // The resolution here opens the system location settings screen; in Play services
                // it shows a dialog that turns location on in place.
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(new Status(
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED, provider + " provider is off", settings)));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
