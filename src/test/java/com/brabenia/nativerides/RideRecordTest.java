/*
 * Records one offline phone ride end to end. NativeBL.startRide stores the ride, the service
 * records simulated GPS fixes, and stopRide answers with the ride's stats. call runs one step and
 * returns the args of the first callback seen during it. The single test checks the stats that
 * come back.
 */
package com.brabenia.nativerides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brabenia.JSRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** A phone ride: NativeBL stores it, the service records the fixes, stopRide reads them back. */
@RunWith(RobolectricTestRunner.class)
public class RideRecordTest {
    private static final long T0 = 1700000000000L;
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);

    private JSONArray call(String module, String method, Object... args) throws Exception {
        // Clearing before each step means only this step's output is scanned; with no callback,
        // call returns null.
        js.clear();
        runner.step(new JSONObject().put("module", module).put("method", method).put("args", new JSONArray(args)));
        for (String line : js) {
            JSONObject message = new JSONObject(line);
            if (message.has("callback")) return message.getJSONArray("args");
        }
        return null;
    }

    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(10);
        location.setTime(time);
        // Elapsed realtime is the fix time in ns, so both clocks agree.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    @Test
    public void fixesOfTheRunningRideComeBackFromStopRide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled GPS provider are both needed for the service to receive
        // the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        runner.launch(null);
        // the EventBus module binds the service meanwhile
        runner.step(new JSONObject().put("wait", 1000));

        JSONObject ride = new JSONObject().put("vid", 7).put("rid", T0).put("typ", RideRecord.RideType.Offline.ordinal());
        // On failure, the message shows everything JS received.
        assertEquals(js.toString(), true, call("NativeBL", "startRide", ride).get(0));
        // refreshNativeRide makes the service take up the stored ride; idleService runs its queued
        // work.
        call("EventBus", "SendToService", "{\"action\":\"refreshNativeRide\"}");
        JSRunner.idleService();
        // The fixes are 0.01° north (about 1112 m) and 60 s apart.
        lm.simulateLocation(fix(12.97, 77.59, T0));
        lm.simulateLocation(fix(12.98, 77.59, T0 + 60000));
        JSRunner.idleService();

        JSONObject stats = new JSONObject(call("NativeBL", "stopRide", ride.put("tag", "commute")).getString(0));
        assertEquals(2, stats.getInt("ec"));
        // dur is 60 s between the two fixes; sdt is the first fix time in seconds.
        assertEquals(60, stats.getLong("dur"));
        assertEquals(T0 / 1000, stats.getLong("sdt"));
        assertEquals(12.97, stats.getDouble("flt"), 1e-9);
        assertEquals(12.98, stats.getDouble("tlt"), 1e-9);
        assertEquals(1112, stats.getDouble("dst"), 1);
        // tps is the top speed in km/h: 10 m/s × 3.6 = 36.
        assertEquals(36, stats.getDouble("tps"), 1e-3);
    }
}
