/*
 * Checks LocationUtilBasic against the shadow location manager: after startLocationUpdates a
 * simulated GPS fix reaches onNewLoc, and after stopLocationUpdates a second fix does not. The
 * callback records status changes and coordinates in one list, so the final assertion checks their
 * order as well as their content.
 */
package com.brabenia.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUtilBasicTest {
    /**
     * Statuses and "lat,lng" strings, in the order the callback got them.
     */
    private final List<Object> heard = new ArrayList<>();

    @Test
    public void fixFedToLocationManagerReachesTheListenerUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationUtilBasic util = new LocationUtilBasic(app, new LocationUpdateCallback() {
            public void locationStatus(LocationUtilBasic.LM_STATUS status) {
                heard.add(status);
            }

            public void onNewLoc(Location location) {
                heard.add(location.getLatitude() + "," + location.getLongitude());
            }

            public void onGetLastLocation(Location location) {
            }
        });

        util.startLocationUpdates(5000);
        lm.simulateLocation(fix(12.97, 77.59));
        // Idling the main looper lets anything posted to it run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        util.stopLocationUpdates();
        lm.simulateLocation(fix(13.0, 77.6));
        shadowOf(Looper.getMainLooper()).idle();

        // LM_STARTED from the start, then the one fix, then LM_STOPPED; the fix at 13.0,77.6 never
        // appears.
        assertEquals(List.of(LocationUtilBasic.LM_STATUS.LM_STARTED, "12.97,77.59", LocationUtilBasic.LM_STATUS.LM_STOPPED),
                heard);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix gets the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
