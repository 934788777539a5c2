/*
 * Receives location status changes, streamed fixes, and one-off last-known fixes, which may be
 * null.
 */
package com.brabenia.location;

import android.location.Location;

public interface LocationUpdateCallback {
    void locationStatus(LocationUtilBasic.LM_STATUS status);
    void onNewLoc(Location location);
    void onGetLastLocation(Location location);
}
