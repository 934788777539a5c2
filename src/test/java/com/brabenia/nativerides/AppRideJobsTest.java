/*
 * Drives the app as its JS side would, through JSRunner calls to NativeBL and EventBus, while a
 * MockWebServer plays the ride server over a WebSocket. Every line the runner hands to JS is
 * parsed into the js list, and await and callback pick replies out of it. The first test records a
 * ride from simulated GPS fixes and streams it to the server. It then moves the ride to a server
 * id, lets the server end it, and deletes the stored rides. The second test feeds Avro-encoded
 * ride points into a WSModule connection and checks the stats and stored timestamps that come
 * back.
 */
package com.brabenia.nativerides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.brabenia.AvroCodec;
import com.brabenia.JSRunner;
import com.brabenia.db.AppRideStats;
import com.brabenia.db.ServerRideEventModel;
import com.gartavia.schemas.ALBEvent;
import com.gartavia.schemas.AV;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The app's own ride records as JS reads and changes them, and the rides the server streams over WSModule. */
@RunWith(RobolectricTestRunner.class)
public class AppRideJobsTest {
    private static final int VID = 7;
    /**
     * Epoch milliseconds used both as the app's ride id and as the first fix time; T0 / 1000 is
     * the ride's start time in seconds.
     */
    private static final long T0 = 1700000000000L;
    /** A server id beyond int range. */
    private static final long SERVER_RID = 5000000001L;
    /**
     * Filled from the runner's output thread and scanned by await; it keeps every message, so
     * await must track what was already seen.
     */
    private final List<JSONObject> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(line -> js.add(JSRunner.json(line)));
    private final MockWebServer server = new MockWebServer();
    /**
     * Binary frames the app sends to the server; the first test only checks that one arrives.
     */
    private final LinkedBlockingQueue<ByteString> received = new LinkedBlockingQueue<>();
    /**
     * Set in onOpen on the server's thread, so it is only usable after the connection has opened.
     */
    private WebSocket serverSide;

    /**
     * Shuts the mock server down after each test so its port and threads do not outlive the test.
     */
    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The first message to JS since the last await that matches, waiting up to 10 s for it. */
    private JSONObject await(Predicate<JSONObject> wanted) throws Exception {
        return runner.await(js, 10000, wanted);
    }

    /**
     * Calls a NativeBL method and waits for the reply whose callback starts with
     * "NativeBL.<method>#"; the trailing # keeps one method's reply from matching a longer method
     * name.
     */
    private JSONArray callback(String method, Object... args) throws Exception {
        runner.call("NativeBL", method, args);
        return await(m -> m.optString("callback").startsWith("NativeBL." + method + "#")).getJSONArray("args");
    }

    /**
     * Matches by substring on the raw data text, so the action must appear as "a":"<action>"
     * exactly as the app serialises it; the returned object is the parsed data.
     */
    private JSONObject eb(String action) throws Exception {
        return new JSONObject(await(m -> "EB_MESSAGE".equals(m.optString("event"))
                && m.optString("data").contains("\"a\":\"" + action + "\"")).getString("data"));
    }

    private void serve(boolean ready) throws Exception {
        // Only one upgrade is queued, so only the first connection to this server becomes a
        // WebSocket.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSide = webSocket;
                // With ready set, the server greets each new socket with {"a":"ready"}; the
                // WSModule test passes false and sends nothing until it streams points.
                if (ready) webSocket.send("{\"a\":\"ready\"}");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                received.add(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close with the same code so the close handshake completes
                // and shutdown does not hang.
                webSocket.close(code, null);
            }
        }));
        server.start();
    }

    private static Location fix(double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(77.59);
        location.setSpeed(10);
        location.setTime(time);
        // Elapsed realtime is the fix time converted from ms to ns, so the two clocks agree;
        // longitude and a speed of 10 m/s are the same for every fix.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    private static JSONObject ride(long rid, RideRecord.RideType type) throws Exception {
        // The ride type travels as its enum ordinal, e.g. Online becomes its position in
        // RideRecord.RideType.
        return new JSONObject().put("vid", VID).put("rid", rid).put("typ", type.ordinal());
    }

    @Test
    public void onlineRideIsStreamedUpgradedStoppedByTheServerAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the fine location permission and an enabled GPS provider, the service would get
        // no fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        serve(true);
        runner.launch(null);
        runner.call("EventBus", "SendToNative", "{\"action\":\"ready\"}");
        // A 1 s pause before any SendToService message.
        runner.step(new JSONObject().put("wait", 1000));
        runner.call("EventBus", "SendToService", new JSONObject().put("action", "saveAppEPHost")
                .put("host", server.url("/ride?t=1").toString().replace("http", "ws")).toString());

        assertEquals(true, callback("startRide", ride(T0, RideRecord.RideType.Online)).get(0));
        // refreshNativeRide makes the service take up the started ride; idleService then runs the
        // work it queued.
        runner.call("EventBus", "SendToService", "{\"action\":\"refreshNativeRide\"}");
        JSRunner.idleService();
        // The app appends vid, rid and appv to the saved host's query, e.g.
        // /ride?t=1&vid=7&rid=1700000000000&appv=...
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/ride?t=1&vid=7&rid=" + T0 + "&appv="));
        // Lets the socket open and the server's ready message arrive before any fix is sent.
        runner.step(new JSONObject().put("wait", 300));
        JSRunner.idleService();
        // The fixes are 0.01° of latitude and 60 s apart; 0.01° north is about 1112 m, the
        // distance expected below.
        lm.simulateLocation(fix(12.97, T0));
        lm.simulateLocation(fix(12.98, T0 + 60000));
        JSRunner.idleService();
        assertNotNull(received.poll(5, TimeUnit.SECONDS));

        // the server's id replaces the app's: the points, stats and start time stay with the ride
        assertEquals(1, callback("upgradeRide", new JSONArray().put(new JSONObject().put("appidx", T0).put("idx", SERVER_RID))).get(0));
        // Once upgraded, the app id T0 no longer finds the ride, so getSDT answers with no args.
        assertEquals(0, callback("getSDT", ride(T0, RideRecord.RideType.Online)).length());
        assertEquals(T0 / 1000, callback("getSDT", ride(SERVER_RID, RideRecord.RideType.Online)).getLong(0));
        // From 0 both fixes count, giving about 1112 m; from one second after the first fix the
        // expected distance is 0.
        assertEquals(1112, callback("getFilteredRideDst", SERVER_RID, 0).getDouble(0), 1);
        assertEquals(0, callback("getFilteredRideDst", SERVER_RID, T0 / 1000 + 1).getDouble(0), 0);

        // the server ends the ride: JS learns it once, until it marks it seen
        assertEquals(0, callback("getServerStoppedInfo").length());
        // The stop reaches the app on the socket's thread, so the loop below polls for it.
        serverSide.send("{\"a\":\"RIDE_ACK\",\"rid\":" + SERVER_RID + ",\"ackId\":2,\"serverStopped\":true}");
        JSONArray info = new JSONArray();
        // Polls every 100 ms and gives up after 5 s; if nothing arrives, info stays empty and
        // getString(0) below fails the test.
        for (int waited = 0; info.length() == 0 && waited < 5000; waited += 100) {
            runner.step(new JSONObject().put("wait", 100));
            info = callback("getServerStoppedInfo");
        }
        JSONObject stopped = new JSONObject(info.getString(0));
        assertEquals(SERVER_RID, stopped.getLong("idx"));
        assertEquals(true, stopped.getBoolean("serverStopped"));
        // ec is 2, the number of fixes recorded before the stop.
        assertEquals(2, stopped.getInt("ec"));
        assertEquals(T0 / 1000, stopped.getLong("sdt"));
        runner.call("NativeBL", "markSS", ride(SERVER_RID, RideRecord.RideType.Online));
        assertEquals(0, callback("getServerStoppedInfo").length());
        // stopRide still answers with the ride's stats under the server id, and they report
        // serverStopped as false.
        JSONObject stats = new JSONObject(callback("stopRide", ride(SERVER_RID, RideRecord.RideType.Online).put("tag", "tour")).getString(0));
        assertEquals(SERVER_RID, stats.getLong("idx"));
        assertEquals(false, stats.getBoolean("serverStopped"));

        // an offline ride goes by its id, an online one by vehicle and id
        callback("startRide", ride(T0 + 1, RideRecord.RideType.Offline));
        // Type 1 takes a flat list of offline ride ids.
        callback("deleteRides", new JSONObject().put("type", 1).put("rides", new JSONArray().put(T0 + 1)));
        assertEquals(0, callback("getSDT", ride(T0 + 1, RideRecord.RideType.Offline)).length());
        // Type 2 takes groups of a vehicle id and its online ride ids.
        callback("deleteRides", new JSONObject().put("type", 2).put("rides", new JSONArray()
                .put(new JSONObject().put("vid", VID).put("rides", new JSONArray().put(SERVER_RID)))));
        assertEquals(0, callback("getSDT", ride(SERVER_RID, RideRecord.RideType.Online)).length());
        try (Realm realm = Realm.getDefaultInstance()) {
            // Both deletions together leave no AppRideStats rows.
            assertEquals(0, realm.where(AppRideStats.class).count());
        }
        // as the app does once the ride is over: the service stops recording
        runner.call("EventBus", "SendToService", "{\"action\":\"refreshNativeRide\"}");
        JSRunner.idleService();
    }

    /**
     * Each step moves 0.001° north (about 111.2 m) at speed 20 + step, encoded with the
     * ALB_RES_FILTER schema the WSModule frames use.
     */
    private static byte[] point(long rideid, long ts, int step) throws Exception {
        ALBEvent event = new ALBEvent();
        event.rideid = rideid;
        event.ts = ts;
        event.lat = 12.97 + 0.001 * step;
        event.lng = 77.59;
        event.spd = 20 + step;
        event.hepe = 3;
        return new AvroCodec().Encode(event, AV.SCHEMA.ALB_RES_FILTER);
    }

    @Test
    public void rideFramesUntilTsZeroAreStoredAndTheirStatsReachJS() throws Exception {
        // No ready greeting here: the app reaches the server only through WSModule.connect.
        serve(false);
        runner.launch(null);
        runner.call("EventBus", "SendToNative", "{\"action\":\"ready\"}");
        runner.call("WSModule", "connect", server.url("/rides").toString().replace("http", "ws"), null, null, 1);
        // Waiting for websocketOpen ensures serverSide is set before the test sends on it.
        await(m -> "websocketOpen".equals(m.optString("event")));

        long sdt = T0 / 1000;
        // Points arrive out of order (steps 2, 0, 1), yet the stored timestamps come back sorted
        // and the stats span sdt to sdt + 120.
        for (int step : new int[] {2, 0, 1}) serverSide.send(ByteString.of(point(SERVER_RID, sdt + 60 * step, step)));
        // A frame with ts 0 ends the ride and triggers STAT_DONE.
        serverSide.send(ByteString.of(point(SERVER_RID, 0, 0)));
        JSONObject stats = eb("STAT_DONE").getJSONObject("d");
        assertEquals(SERVER_RID, stats.getLong("idx"));
        assertEquals(3, stats.getInt("ec"));
        assertEquals(sdt, stats.getLong("sdt"));
        assertEquals(120, stats.getLong("dur"));
        // Two 111.2 m steps give 222.4 m; the top speed is 20 + 2 = 22, from step 2.
        assertEquals(222.4, stats.getDouble("dst"), 0.5);
        assertEquals(22, stats.getDouble("tps"), 1e-6);
        try (Realm realm = Realm.getDefaultInstance()) {
            ServerRideEventModel stored = realm.where(ServerRideEventModel.class).equalTo("rideid", SERVER_RID).findFirst();
            assertEquals(List.of(sdt, sdt + 60, sdt + 120), new ArrayList<>(stored.realmGet$ts()));
        }

        // a ride end with no frames before it reports the ride with no events
        serverSide.send(ByteString.of(point(SERVER_RID + 1, 0, 0)));
        stats = eb("STAT_DONE").getJSONObject("d");
        assertEquals(SERVER_RID + 1, stats.getLong("idx"));
        // A ride with no stored frames still gets a STAT_DONE reply, with an event count of 0.
        assertEquals(0, stats.getInt("ec"));
    }
}
