// Stand-in for Google Play services' fused location entry point: the fused client and the settings
// client hand on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class LocationServices {
    /** For GoogleApiClient: its client connects without a service, LocationManager being always there. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<LocationManagerApiClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationManagerApiClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocationManagerApiClient(looper, callbacks);
                }
            }, new Api.ClientKey<LocationManagerApiClient>());

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
