/*
 * Drives the background service through EventBus.SendToService commands sent as JS would, and
 * checks the effects in shared preferences, sensor and location listeners, notifications, a
 * WebSocket host and the lines handed to JS. Every test first calls start(), which grants location
 * permission, turns GPS on, registers shadow accelerometer, gyroscope and gravity sensors,
 * launches the app and sends the ready action; answers to commands reach JS only after ready.
 * Commands go out through toService, answers come back through EventBusTest.toJS, and waitMs lets
 * the runner's queued work run for a given time. Sensor samples share one running timestamp,
 * sensorTs, across a test.
 */
package com.brabenia.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.brabenia.ABSocket;
import com.brabenia.FallActivity;
import com.brabenia.FallHelper;
import com.brabenia.JSRunner;
import com.brabenia.R;
import com.brabenia.nativerides.RideRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** EventBus.SendToService commands, run by BackgroundService's PocketFeatDriver, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceJobsTest {
    /**
     * Every line the runner hands to JS lands here in order; EventBusTest.toJS searches it for
     * answers and removes the ones it takes.
     */
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the application's own system services, so fixes, sensor events and notifications
     * made or read by the test go through the same managers the service uses.
     */
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Filled by start() in the order accelerometer, gyroscope, gravity; sample() relies on that
     * order, which matches its rows of values.
     */
    private final Sensor[] accGyroGravity = new Sensor[3];
    /**
     * Sensor timestamp in nanoseconds, advanced 25 ms per sample and kept for the whole test so
     * events never go back in time.
     */
    private long sensorTs;

    @Before
    public void newProcess() throws Exception {
        // Resets the runner's static state before each test, as EventBusTest explains for its own
        // reset.
        JSRunner.newProcess(app);
    }

    /** A phone with location permission, GPS on and the fall sensors; the app started and JS ready. */
    private void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};
        for (int i = 0; i < 3; i++) {
            accGyroGravity[i] = ShadowSensor.newInstance(types[i]);
            // The minimum delay is in microseconds, so 25000 is 25 ms, the same spacing sample()
            // gives its events.
            shadowOf(accGyroGravity[i]).setMinDelay(25000);
            sensors.addSensor(accGyroGravity[i]);
        }
        runner.launch(null);
        // The ready action releases the answers the EventBus holds back; without it answer() would
        // time out.
        runner.step(new JSONObject("{'module': 'EventBus', 'method': 'SendToNative', 'args': ['{\"action\": \"ready\"}']}"));
    }

    private void toService(String json) throws Exception {
        // The command is parsed and written out again, so the single-quoted JSON in the tests
        // reaches the service as strict JSON text, carried as its one string argument.
        runner.step(new JSONObject().put("module", "EventBus").put("method", "SendToService")
                .put("args", new JSONArray().put(new JSONObject(json).toString())));
    }

    /** The command's answer. */
    private Object answer(String command, String action) throws Exception {
        toService(command);
        // Waits up to 5 s for the first EB_MESSAGE with this action and returns its d field,
        // removing it from js so a later call for the same action gets a later answer.
        return EventBusTest.toJS(runner, js, action);
    }

    private void waitMs(long ms) throws Exception {
        // A wait step lets the runner idle for this many milliseconds, so posted and delayed work
        // in the app gets to run.
        runner.step(new JSONObject().put("wait", ms));
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(5f);
        location.setAccuracy(4f);
        location.setTime(time);
        // Elapsed-realtime nanoseconds come from the same milliseconds, e.g. time 5000 ms gives
        // 5_000_000_000 ns, so both clocks of the fix agree.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    /** One accelerometer, gyroscope and gravity sample, 25 ms after the last. */
    private void sample(float accAlongGravity, float rotation) {
        // 25_000_000 ns is 25 ms; after 15 calls the clock has moved 375 ms.
        sensorTs += 25_000_000L;
        // Rows follow accGyroGravity: acceleration on z, the axis the gravity row puts 9.8 on;
        // rotation about x; and gravity itself.
        float[][] values = {{0, 0, accAlongGravity}, {rotation, 0, 0}, {0, 0, 9.8f}};
        for (int i = 0; i < 3; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accGyroGravity[i]).setValues(values[i]).setTimestamp(sensorTs).build());
        }
    }

    @Test
    public void fallDetectionStateFollowsTheCommands() throws Exception {
        start();
        // Before any startFd the status is false, and with the three sensors registered in start()
        // the sensor check answers true.
        assertEquals(false, answer("{'action': 'getFdStatus'}", "FD_STATUS"));
        assertEquals(true, answer("{'action': 'checkSensors'}", "CHECK_SENSOR_RES"));
        // startFd and saveFallSensitivity send no answer; the getFdStatus answer that follows
        // marks them as handled before the prefs are read.
        toService("{'action': 'startFd', 'data': {'vid': 4}}");
        toService("{'action': 'saveFallSensitivity', 'data': {'fds': 6.5}}");
        assertEquals(true, answer("{'action': 'getFdStatus'}", "FD_STATUS"));
        assertEquals(4, prefs("fallDetectionPref").getInt("fdVid", 0));
        assertEquals(6.5f, prefs("fallDetectionPref").getFloat("sensitivity", 0), 0);
        // Fall detection running means the service has sensor listeners registered.
        assertFalse(sensors.getListeners().isEmpty());

        // the accessibility service's toggle: off while on, else on for the default vehicle
        toService("{'action': 'ACSFallCmd', 'data': {'defVid': 9}}");
        assertEquals(false, answer("{'action': 'getFdStatus'}", "FD_STATUS"));
        toService("{'action': 'ACSFallCmd', 'data': {'defVid': 9}}");
        assertEquals(true, answer("{'action': 'getFdStatus'}", "FD_STATUS"));
        // Turning on through ACSFallCmd stores the given defVid, replacing the 4 stored by
        // startFd.
        assertEquals(9, prefs("fallDetectionPref").getInt("fdVid", 0));
        toService("{'action': 'stopFd'}");
        assertEquals(false, answer("{'action': 'getFdStatus'}", "FD_STATUS"));
        // stopFd persists status false and unregisters every sensor listener.
        assertFalse(prefs("fallDetectionPref").getBoolean("fdStatus", true));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void liveShareStreamsEachFixAndAFallIsNotifiedWithItsTime() throws Exception {
        // The listener runs on the mock server's threads, so what it receives goes through a
        // blocking queue the test polls with a timeout.
        LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
        MockWebServer host = new MockWebServer();
        host.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                // The host speaks first, with a ready message as soon as the socket opens.
                ws.send("{\"a\":\"ready\"}");
            }
            // Only binary frames are recorded; the app's fixes are compared as packets of bytes.
            @Override public void onMessage(WebSocket ws, ByteString bytes) { received.add(bytes); }
            // Records the close code the app sent, then completes the close from this side with
            // code 1000.
            @Override public void onClosing(WebSocket ws, int code, String reason) { received.add("closing " + code); ws.close(1000, null); }
        }));
        // the user's vehicle 4 is an app-only (AO) one: the phone is its tracker
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(), ("{'schemaVersion': 0, 'classes': ["
                + "{'name': 'Bikes', 'fields': [{'name': 'idx', 'type': 'int'}, {'name': 'prod', 'type': 'int'}], 'objects': [{'idx': 4, 'prod': 2}]},"
                + "{'name': 'User', 'fields': [{'name': 'idx', 'type': 'int'}, {'name': 'selVeh', 'type': 'int'}], 'objects': [{'idx': 1, 'selVeh': 4}]}]}")
                .replace('\'', '"').getBytes());
        start();
        // host.url gives an http URL; replacing http with ws turns it into the WebSocket form,
        // keeping the /ls?t=1 path and query.
        toService("{'action': 'saveAppEPHost', 'host': '" + host.url("/ls?t=1").toString().replace("http", "ws") + "'}");
        toService("{'action': 'startFd', 'data': {'vid': 4}}");
        toService("{'action': 'startLocShare', 'data': {'vid': 4}}");
        toService("{'action': 'startLocUpdates', 'data': {'locReqInterval': 1000}}");
        // The upgrade request keeps the saved query and appends vid=4, ls=true and an app version.
        assertTrue(host.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/ls?t=1&vid=4&ls=true&appv="));
        // Gives the socket's open and the host's ready message a second before the fixes are fed.
        waitMs(1000);
        long now = System.currentTimeMillis();
        // Used here only for createPacket and encodeLoc, to build the frames the host should
        // receive.
        ABSocket codec = new ABSocket(null);
        for (int i = 0; i < 2; i++) {
            // Two fixes one second apart: i=0 at now-2000 ms and latitude 12.97, i=1 at now-1000
            // ms and latitude 12.971.
            Location sent = fix(12.97 + i / 1000.0, 77.59, now - 2000 + i * 1000);
            locations.simulateLocation(sent);
            waitMs(200);
            // The expected packet is built from the time in whole seconds, e.g. now-1000 ms
            // becomes (now-1000)/1000 rounded.
            sent.setTime(Math.round(sent.getTime() / 1000.0));
            // Each fix must reach the host within 5 s as exactly this frame.
            assertEquals(ByteString.of(codec.createPacket(1, 4, codec.encodeLoc(sent))), received.poll(5, TimeUnit.SECONDS));
        }

        // no last known fix: the fall is reported at the latest fix
        for (String provider : app.getSystemService(LocationManager.class).getAllProviders()) locations.setLastKnownLocation(provider, null);
        // 15 samples, 375 ms, with only 1 along gravity, far below the 9.8 of the still phone in
        // FallDetectionTest, then one sample of 30 with rotation 10.
        for (int i = 0; i < 15; i++) sample(1f, 0f);
        sample(30f, 10f);
        // Polls up to 50 times 100 ms, so 5 s at most, for notification 999 to be posted.
        for (int i = 0; i < 50 && shadowOf(notifications).getNotification(999) == null; i++) waitMs(100);
        Notification fall = shadowOf(notifications).getNotification(999);
        Intent screen = shadowOf(fall.fullScreenIntent).getSavedIntent();
        assertEquals(FallActivity.class.getName(), screen.getComponent().getClassName());
        // dc is the time of the second and latest fix, now-2000+1000 = now-1000 ms; in the loc
        // JSON the same time is given in seconds.
        assertEquals(now - 1000, screen.getLongExtra("dc", 0));
        assertEquals((now - 1000) / 1000, new JSONObject(screen.getStringExtra("loc")).getLong("dc"));
        assertEquals(4, screen.getIntExtra("notifVid", 0));
        String text = fall.extras.getString(Notification.EXTRA_TEXT);
        // The countdown text must show between 30 and 39 seconds left when it is read.
        assertTrue(text, text.matches("Automatic call will be initiated to emergency contacts in approximately 3[0-9] sec."));
        FallHelper.cancelTimer();

        toService("{'action': 'stopLocShare'}");
        // stopLocShare closes the socket with code 1000, and the live share flag is persisted as
        // false.
        assertEquals("closing 1000", received.poll(5, TimeUnit.SECONDS));
        assertFalse(prefs("liveSharePref").getBoolean("liveShare", true));
        host.shutdown();
    }

    @Test
    public void locationUpdatesAppKillNoticeWakeLocksAndLogout() throws Exception {
        start();
        toService("{'action': 'startFd', 'data': {'vid': 4}}");
        toService("{'action': 'startLocUpdates', 'data': {'locReqInterval': 5000}}");
        toService("{'action': 'showAppKillNotif'}");
        toService("{'action': 'checkWakeLock'}");
        // The answer is awaited only as a point after which the earlier commands have been
        // handled; its value is not checked.
        answer("{'action': 'getFdStatus'}", "FD_STATUS");
        // startLocUpdates registered a location listener, and showAppKillNotif posted notification
        // 100 with the app-killed title.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        assertEquals(app.getString(R.string.pocket_app_killed_title),
                shadowOf(notifications).getNotification(100).extras.getString(Notification.EXTRA_TITLE));
        // With fall detection on and location updates started, only the fall wake lock is reported
        // held.
        assertTrue(js.toString(), js.toString().contains("checkWakeLock: fallWakeLock true locationWakelock false rideRecordWakeLock false"));

        toService("{'action': 'cancelAppKillNotif'}");
        toService("{'action': 'stopLocUpdates'}");
        answer("{'action': 'getFdStatus'}", "FD_STATUS");
        // Both are undone: notification 100 is gone and no location listener remains.
        assertNull(shadowOf(notifications).getNotification(100));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Location updates and fall detection are both on again when logout runs.
        toService("{'action': 'startLocUpdates', 'data': {'locReqInterval': 5000}}");
        toService("{'action': 'logoutCleanData'}");
        toService("{'action': 'checkWakeLock'}");
        assertEquals(false, answer("{'action': 'getFdStatus'}", "FD_STATUS"));
        // Logout switched fall detection off, released its wake lock, persisted status false and
        // removed every location and sensor listener.
        assertTrue(js.toString(), js.toString().contains("checkWakeLock: fallWakeLock false"));
        assertFalse(prefs("fallDetectionPref").getBoolean("fdStatus", true));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** Logout during a ride, while GPS is off: the ride's wake lock goes, and GPS coming back starts no updates. */
    @Test
    public void logoutReleasesTheRideAndStopsWaitingForGps() throws Exception {
        start();
        // the EventBus module binds the service meanwhile
        waitMs(1000);
        // startRide goes to the NativeBL module directly, with vehicle 4 and the ordinal of
        // RideType.Offline as typ.
        runner.step(new JSONObject().put("module", "NativeBL").put("method", "startRide").put("args", new JSONArray()
                .put(new JSONObject().put("vid", 4).put("rid", 1700000000000L).put("typ", RideRecord.RideType.Offline.ordinal()))));
        // After refreshNativeRide, the getFdStatus answer marks that the service has handled it.
        toService("{'action': 'refreshNativeRide'}");
        answer("{'action': 'getFdStatus'}", "FD_STATUS");
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitMs(500);
        // With GPS switched off, half a second later the ride has no location listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        toService("{'action': 'logoutCleanData'}");
        toService("{'action': 'checkWakeLock'}");
        answer("{'action': 'getFdStatus'}", "FD_STATUS");
        // After logout the ride's wake lock is reported released.
        assertTrue(js.toString(), js.toString().contains("rideRecordWakeLock false"));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 2.5 s of waiting plus an idle service give any pending wait for GPS the chance to start
        // updates; none must appear.
        waitMs(2500);
        JSRunner.idleService();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
