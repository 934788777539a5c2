// Stand-in for Google Play services' LocationSettingsStatusCodes (SUCCESS and
// RESOLUTION_REQUIRED come from the real CommonStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    /** The device lacks the provider, so no settings change can help. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
