/*
 * Runs the app under JSRunner against a MockWebServer that upgrades the socket request, checking
 * WSModule and the timeline work of NativeBL end to end. The server records every frame and close
 * it receives in received, and answers each JSON text with the frames that answers builds, so a
 * test sets answers before connect. Lines to JS pile up in js and are consumed through await,
 * which event, callback and eb wrap. Test data goes straight into the app's Realms through Helper,
 * RealmHelper and DynamicRealmHelper, and slots and latestWts read results back.
 */
package com.brabenia.timeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.brabenia.AvroCodec;
import com.brabenia.Constants;
import com.brabenia.JSRunner;
import com.brabenia.Utils;
import com.brabenia.db.NotifReadData;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerRideEventModel;
import com.brabenia.dynamicrealm.DynamicRealmHelper;
import com.brabenia.dynamicrealm.models.TimelineDataModel;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;
import com.gartavia.schemas.PseudoEvent;
import com.gartavia.schemas.TimelineEvent;
import com.gartavia.schemas.VoltageChange;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WSModule, the timeline job and its reads, as the JS side drives them against a local server
 * that plays the timeline server: Avro frames as AvroCodec writes them and raw device frames.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {
    /**
     * The main vehicle; vehicles 8 and 9 stand for the shared and the old dynamic data.
     */
    private static final int VID = 7;
    /** The local day that began two days ago, and 10:00 on it. */
    private static final long DAY = Utils.getDayStartTs(System.currentTimeMillis() - 2 * 86400000L, null) / 1000;
    /**
     * Offsets in the tests and in slots() count from T0.
     */
    private static final long T0 = DAY + 36000;
    /**
     * Each line to JS, parsed as JSON, in arrival order.
     */
    private final List<JSONObject> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(line -> js.add(JSRunner.json(line)));
    private final MockWebServer server = new MockWebServer();
    /**
     * Encodes frames the way the app decodes them.
     */
    private final AvroCodec codec = new AvroCodec();
    /** What reached the server: text, bytes, and "closing code reason". */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /** The server's frames in answer to a JSON request. */
    private Function<JSONObject, List<byte[]>> answers = request -> new ArrayList<>();
    /**
     * Set on the server's thread in onOpen, so it can still be null just after connect returns.
     */
    private WebSocket serverSide;

    @After
    public void stopServer() throws Exception {
        // Stops the server after each test so none carries over.
        server.shutdown();
    }

    /** The first message to JS since the last await that matches, waiting up to 20 s for it. */
    private JSONObject await(Predicate<JSONObject> wanted) throws Exception {
        // 20000 ms is the longest wait before await gives up.
        return runner.await(js, 20000, wanted);
    }

    private JSONObject event(String name) throws Exception {
        // The data object of the next message to JS with this event name.
        return await(m -> name.equals(m.optString("event"))).getJSONObject("data");
    }

    /** The args of the callback of a NativeBL call. */
    private JSONArray callback(String method, Object... args) throws Exception {
        runner.call("NativeBL", method, args);
        // Matches the first callback whose id starts with "NativeBL.<method>#" and returns its
        // args.
        return await(m -> m.optString("callback").startsWith("NativeBL." + method + "#")).getJSONArray("args");
    }

    /** The data of the next EB_MESSAGE with action a. */
    private Object eb(String a) throws Exception {
        // The EB_MESSAGE data is itself a JSON string, parsed again before its "a" is compared and
        // "d" returned.
        return JSRunner.json(await(m -> "EB_MESSAGE".equals(m.optString("event"))
                && a.equals(JSRunner.json(m.optString("data")).optString("a"))).getString("data")).get("d");
    }

    /** Launches the app, JS ready, and opens socket 1 to the server. */
    private void connect() throws Exception {
        // Queued before start, so the first request to the server is upgraded to a socket.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSide = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // The request is recorded before answering, so fromApp sees it ahead of anything
                // the answer causes.
                received.add(text);
                try {
                    for (byte[] frame : answers.apply(new JSONObject(text))) webSocket.send(ByteString.of(frame));
                } catch (Exception e) {
                    // An answer that throws is passed on through received, where the test reads
                    // it, instead of staying on the server's thread.
                    received.add(e);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                received.add(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                received.add("closing " + code + " " + reason);
                // Closing back with the same code and reason completes the close handshake.
                webSocket.close(code, reason);
            }
        }));
        server.start();
        runner.launch(null);
        runner.call("EventBus", "SendToNative", "{\"action\":\"ready\"}");
        // The upgrade header below reads "tl,v2": blanks are trimmed, and the empty entry and the
        // one holding a comma are left out.
        runner.call("WSModule", "connect", server.url("/tl").toString().replace("http", "ws"), new JSONArray("['tl', ' v2 ', 'a,b', '']"),
                new JSONObject("{'headers': {'Authorization': 'Bearer t'}}"), 1);
        // The open event carries the id 1 given to connect.
        assertEquals(1, event("websocketOpen").getInt("id"));
    }

    private Object fromApp() throws Exception {
        // Waits up to 10 s; a timeout gives null, which fails the comparison it feeds.
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** A location as the server's Avro frames carry it; ignition on, heading north 0.001° (111.2 m) a step. */
    private Loc_Event loc(int vid, long ts, int step, float temp) {
        // Each step of 0.001° latitude is about 111.19 m, so n steps make the distances asserted
        // as n × 111.19.
        return new Loc_Event(vid, 12.97 + 0.001 * step, 77.59, 900f, 40f, 0f, 3f, null, null, temp, true, true, true, false, ts);
    }

    private byte[] avro(Object record, AV.SCHEMA schema) throws Exception {
        return codec.Encode(record, schema);
    }

    /** A raw device frame: little-endian header, vid and ts, then the body. */
    private static byte[] raw(int header, int vid, long ts, byte[] body) {
        // A 10-byte header (2 for header, 4 for vid, 4 for ts as int), then the body.
        return ByteBuffer.allocate(10 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) header).putInt(vid).putInt((int) ts).put(body).array();
    }

    /** A PCB4 frame: LO (lat, lng, alt 900, speed 40) and IO (motion, main power, ignition on; temp, ang 3). */
    private static byte[] pcb4(int header, int vid, long ts, int step, int temp) {
        // 39 bytes: an LO record of 2 tag + 2 length + 20 body bytes, then an IO record of 2 + 2 +
        // 11.
        ByteBuffer body = ByteBuffer.allocate(39).order(ByteOrder.LITTLE_ENDIAN);
        body.put("LO".getBytes()).putShort((short) 20).putFloat((float) (12.97 + 0.001 * step)).putFloat(77.59f)
                .putShort((short) 900).putShort((short) 40).putShort((short) 0).put(new byte[6]);
        body.put("IO".getBytes()).putShort((short) 11).putShort((short) 0x34).putShort((short) 0x34).put((byte) 1).put((byte) 0)
                .put((byte) 0).put((byte) temp).put((byte) (6 << 2 | 1)).putShort((short) 3);
        return raw(header, vid, ts, body.array());
    }

    /** A wireless frame: big-endian lat and lng times 1.8e6, speed 40, and the lite variant's ignition byte. */
    private static byte[] wireless(int header, int vid, long ts, int step, Integer ignition) {
        // ByteBuffer writes big-endian by default; 12.97 × 1.8e6 is 23,346,000, and the optional
        // ignition byte makes 11 bytes instead of 10.
        ByteBuffer body = ByteBuffer.allocate(ignition == null ? 10 : 11).put((byte) 0)
                .putInt((int) Math.round((12.97 + 0.001 * step) * 1.8e6)).putInt((int) Math.round(77.59 * 1.8e6)).put((byte) 40);
        if (ignition != null) body.put(ignition.byteValue());
        return raw(header, vid, ts, body.array());
    }

    private void writeSlot(int vid, long fromTs, int points) throws Exception {
        // A type 3 slot whose points, a minute apart, are each kept with its Avro encoding for
        // fillSlot.
        TimelineEventsModel tdm = new TimelineEventsModel(fromTs, 3, vid, fromTs, null, null, false, null);
        List<LocationHelper.LocationContainer> locations = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            Loc_Event loc = loc(vid, fromTs + 60 * i, i, 30f);
            locations.add(new LocationHelper.LocationContainer(loc, avro(loc, AV.SCHEMA.A_LOC_EVT_RES_FILTER)));
        }
        LocationHelper.fillSlot(tdm, null, locations);
        Helper.writeTimelineEvent(vid, tdm);
    }

    /** connect, send, sendBinary, ping and close, and what the server and JS see of them. */
    @Test
    public void socketCarriesBothWaysAndReportsItsState() throws Exception {
        connect();
        RecordedRequest upgrade = server.takeRequest();
        // The headers given to connect reach the server as sent.
        assertEquals("Bearer t", upgrade.getHeader("Authorization"));
        assertEquals("tl,v2", upgrade.getHeader("Sec-WebSocket-Protocol"));
        // The origin header is the server's http address.
        assertEquals("http://" + server.getHostName() + ":" + server.getPort(), upgrade.getHeader("origin"));

        runner.call("WSModule", "send", "{\"a\":\"hi\"}", 1);
        runner.call("WSModule", "sendBinary", "AQID", 1);
        runner.call("WSModule", "ping", 1);
        assertEquals("{\"a\":\"hi\"}", fromApp());
        assertEquals(ByteString.of(new byte[] {1, 2, 3}), fromApp());
        // The ping reaches the server as an empty binary message, after the text and the three
        // bytes.
        assertEquals(ByteString.EMPTY, fromApp());

        serverSide.send("hello");
        JSONObject text = event("websocketMessage");
        assertEquals("text hello", text.getString("type") + " " + text.getString("data"));
        serverSide.send(ByteString.of((byte) 0xff, (byte) 0xff, (byte) 9));
        JSONObject binary = event("websocketMessage");
        // The bytes ff ff 09 reach JS as base64 "//8J".
        assertEquals("binary //8J", binary.getString("type") + " " + binary.getString("data"));

        runner.call("WSModule", "close", 1000, "bye", 1);
        assertEquals("closing 1000 bye", fromApp());
        assertEquals(1000, event("websocketClosed").getInt("code"));
        runner.call("WSModule", "send", "late", 1);
        // Once closed, the id has no client: a send gets the failed event and then a closed one
        // with code 0.
        assertEquals("client is null", event("websocketFailed").getString("message"));
        assertEquals(0, event("websocketClosed").getInt("code"));

        // A 404 makes the upgrade fail, so socket 2 reports failed.
        server.enqueue(new MockResponse().setResponseCode(404));
        runner.call("WSModule", "connect", server.url("/tl").toString().replace("http", "ws"), null, null, 2);
        assertEquals(2, event("websocketFailed").getInt("id"));
    }

    /** A socket the server closes is let go: a later send on its id gets the failed and closed events. */
    @Test
    public void aSocketTheServerClosesIsLetGo() throws Exception {
        connect();
        while (serverSide == null) Thread.sleep(10);
        serverSide.close(1000, "bye");
        assertEquals(1000, event("websocketClosed").getInt("code"));
        runner.call("WSModule", "send", "late", 1);
        assertEquals("client is null", event("websocketFailed").getString("message"));
        assertEquals(0, event("websocketClosed").getInt("code"));
    }

    /**
     * Real-time device frames (PCB4, wireless, lite wireless) and Avro ones are decoded, echoed to JS
     * and held until flushActiveLocation writes them into the latest slot; the histories answer them.
     */
    @Test
    public void realTimeFramesReachJSAndTheHistory() throws Exception {
        connect();
        // An existing slot 600 s before T0 with five points, which the real-time points join.
        writeSlot(VID, T0 - 600, 5);
        byte[][] frames = {
                pcb4(Constants.PCB4_RT_HEADER_ID, VID, T0, 0, 25),
                wireless(Constants.WIRELESS_RT_HEADER, VID, T0 + 10, 1, null),
                wireless(Constants.WIRELESS_RT_HEADER, VID, T0 + 20, 2, 1),
                pcb4(Constants.PCB4_RT_HEADER_ID, VID, T0 + 30, 3, 25),
                avro(loc(VID, T0 + 40, 4, 30f), AV.SCHEMA.A_LOC_EVT_REAL_TIME)};
        // Five real-time frames at T0 to T0+40, 10 s apart, stepping north one step each.
        for (byte[] frame : frames) serverSide.send(ByteString.of(frame));
        serverSide.send("end");
        // temp tells the source: the IO event's, -1 wireless, -2 lite wireless (ignition from its byte)
        String[] echoed = {"25.0 true", "-1.0 false", "-2.0 true", "25.0 true", "30.0 true"};
        for (String expected : echoed) {
            JSONObject rt = new JSONObject(event("websocketMessage").getString("data"));
            assertEquals("rtEvent", rt.getString("a"));
            assertEquals(expected, rt.getJSONObject("d").getDouble("temp") + " " + rt.getJSONObject("d").getBoolean("ignition"));
        }
        // A text frame sent after the binary ones; its arrival means those before it are handled.
        assertEquals("end", event("websocketMessage").getString("data")); // the frames before it are handled

        JSONArray history = callback("fetchHistory", VID, T0 - 600).getJSONArray(0);
        // Five stored plus five real-time points; the last is the Avro one at T0+40.
        assertEquals(10, history.length());
        assertEquals(T0 + 40, history.getJSONObject(9).getLong("ts"));
        JSONArray rides = callback("fetchRideHistory", new JSONArray().put(T0 - 600), VID).getJSONArray(0);
        assertEquals(10, rides.getJSONArray(0).length());
        // The five real-time points span steps 0 to 4, four steps of 111.19 m.
        assertEquals(4 * 111.19, callback("fetchIgnOnDst", VID, (int) T0).getDouble(0), 0.5);

        callback("flushActiveLocation");
        List<byte[]> stored = new ArrayList<>();
        Helper.readTimelineEvents(VID, query -> stored.addAll(query.findFirst().getEncodedList()));
        // Flushing wrote the five real-time points into the only slot.
        assertEquals(10, stored.size());
        for (int i = 5; i < 10; i++) {
            // The first two bytes of each flushed entry are 0 and the real-time schema's id.
            assertArrayEquals(new byte[] {0, (byte) AV.SCHEMA.A_LOC_EVT_REAL_TIME.getId()}, new byte[] {stored.get(i)[0], stored.get(i)[1]});
        }
        // After the flush the history still has ten points, not fifteen.
        assertEquals(10, callback("fetchHistory", VID, T0 - 600).getJSONArray(0).length());
    }

    /** Avro frames of the timeline server: an event where the vehicle is at ts, or the vehicle's end marker (ts 0). */
    private byte[] event(int t, long wts, long ts, byte[] meta) throws Exception {
        // The latitude climbs one step per minute after T0; ts 0 leaves the position null.
        return avro(new TimelineEvent(VID, t, wts, ts, 0, ts == 0 ? null : 12.97 + 0.001 * (ts - T0) / 60, ts == 0 ? null : 77.59, false,
                meta == null ? null : ByteBuffer.wrap(meta)), AV.SCHEMA.A_REQ_TIMELINE_EVENT);
    }

    private byte[] endOfLocations(int vid) throws Exception {
        // ts 0 with empty fields marks the end of this vehicle's locations.
        return avro(new Loc_Event(vid, null, null, null, null, null, null, null, null, 0f, false, false, false, false, 0L),
                AV.SCHEMA.A_LOC_EVT_RES_FILTER);
    }

    /** fromTs, types and point count of each stored slot of the vehicle, oldest first. */
    private static List<String> slots(int vid) {
        // Each slot reads "offset from T0, [type ids], point count".
        List<String> slots = new ArrayList<>();
        Helper.readTimelineEvents(vid, query -> {
            for (TimelineEvents slot : query.sort("fromTs").findAll()) {
                List<Integer> types = new ArrayList<>();
                for (EventTypes type : slot.getTypeList()) types.add(type.getTypeId());
                slots.add((slot.getFromTs() - T0) + " " + types + " " + slot.getEncodedList().size());
            }
        });
        return slots;
    }

    private static long latestWts(int vid) {
        // An array so the lambda can write the result.
        long[] wts = {-1};
        RealmHelper.read(realm -> wts[0] = realm.where(NotifReadData.class).equalTo("vid", vid).findFirst().realmGet$latestwts());
        return wts[0];
    }

    /**
     * startTimelineJob: the vehicle's events are asked for and pooled, the pool's locations (PCB4,
     * lite wireless and Avro frames) asked for and built into slots; then the reads of those slots,
     * and a shared vehicle's locations asked for with its token.
     */
    @Test
    public void timelineSyncsAndIsRead() throws Exception {
        byte[] volt = avro(new VoltageChange(12), AV.SCHEMA.W_VOLTAGE_CHANGE_META);
        answers = request -> {
            List<byte[]> frames = new ArrayList<>();
            try {
                JSONObject d = request.getJSONObject("d");
                switch (request.getString("a")) {
                    case "getTimelineEvents":
                        // An event of type 3 at T0 with wts 11, then type 2001 at T0+300 with wts
                        // 12 and the voltage meta.
                        frames.add(event(3, 11, T0, null));
                        frames.add(event(2001, 12, T0 + 300, volt));
                        frames.add(avro(new PseudoEvent(VID, T0 + 600, T0 + 900, 14, 13L), AV.SCHEMA.A_REQ_PSEUDO_EVENT));
                        frames.add(event(0, 0, 0, null));
                        break;
                    case "getLocEvents":
                        // Only requests with toTs get points; the open-ended one that follows gets
                        // just the end marker.
                        if (d.has("toTs")) {
                            for (int i = 0; i < 8; i++) {
                                long ts = T0 + 60 * i;
                                // Eight points a minute apart, T0 to T0+420: a lite wireless one
                                // at i 3, an Avro one at i 4, PCB4 for the rest.
                                frames.add(i == 3 ? wireless(Constants.WIRELESS_HEADER, VID, ts, i, 1)
                                        : i == 4 ? avro(loc(VID, ts, i, 30f), AV.SCHEMA.A_LOC_EVT_RES_FILTER)
                                        : pcb4(Constants.PCB4_RES_HEADER_ID, VID, ts, i, 25));
                            }
                        }
                        frames.add(endOfLocations(VID));
                        break;
                    case "timelineSharingSubscribe":
                        // Three points of vehicle 8 for the sharing subscription.
                        for (int i = 0; i < 3; i++) frames.add(avro(loc(8, T0 + 60 * i, i, 30f), AV.SCHEMA.A_LOC_EVT_RES_FILTER));
                        frames.add(endOfLocations(8));
                        break;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return frames;
        };
        connect();
        runner.call("NativeBL", "startTimelineJob", 1, new JSONArray().put(VID));
        eb("TIMELINE_JOB_COMPLETED");
        // The first request asks for vehicle 7 from wts 0.
        assertEquals("{\"a\":\"getTimelineEvents\",\"d\":{\"veh\":[{\"vid\":7,\"wts\":0}]}}", fromApp());
        assertEquals(new JSONObject().put("fromTs", T0).put("vid", VID).put("toTs", T0 + 86400).toString(),
                JSRunner.json((String) fromApp()).getJSONObject("d").toString());
        // The next request starts at T0+421, one second after the last point, with no toTs.
        assertEquals(new JSONObject().put("fromTs", T0 + 421).put("vid", VID).toString(), JSRunner.json((String) fromApp()).getJSONObject("d").toString());
        assertEquals(new JSONObject().put("vid", VID).put("fromTs", T0).put("toTs", T0 + 86400).toString(), eb("EVENT_POOL_DONE").toString());
        StringBuilder status = new StringBuilder();
        for (int i = 0; i < 5; i++) status.append(eb("VEH_TL_STATUS"));
        assertEquals("{'vid':7,'denominator':0}{'vid':7,'denominator':1}{'vid':7,'denominator':2}{'vid':7,'numerator':3}"
                + "{'vid':7,'numerator':0}", status.toString().replace('"', '\''));
        // The type 3 slot holds the points from T0 to T0+240; the 2001 slot, from T0+300, the
        // three from T0+300 to T0+420.
        assertEquals(Arrays.asList("0 [3] 5", "300 [2001] 3"), slots(VID));
        // 13 comes from the pseudo event, above the events' 11 and 12.
        assertEquals(13, latestWts(VID));

        JSONArray day = callback("fetchTimelineData", VID, DAY, DAY + 86400).getJSONArray(0);
        assertEquals(2, day.length());
        // Steps 0 to 4 over T0 to T0+240 give four steps and 240 s.
        assertEquals(4 * 111.19, day.getJSONObject(0).getDouble("dst"), 1);
        assertEquals(240, day.getJSONObject(0).getDouble("dur"), 0);
        // The second slot's three steps and 180 s match a span from step 4 at T0+240 to T0+420.
        assertEquals(3 * 111.19, day.getJSONObject(1).getDouble("dst"), 1);
        assertEquals(180, day.getJSONObject(1).getDouble("dur"), 0);
        assertEquals(new JSONArray().put(new JSONObject().put("ts", T0 + 300).put("voltLvl", 12)).toString(),
                callback("getBatteryStats", VID).getJSONArray(0).toString());
        JSONObject latest = callback("getLatestNotif", VID).getJSONObject(0);
        // The latest notification is the 2001 event from T0+300 to T0+420 with meta 12.
        assertEquals((T0 + 300) + " 2001 12 " + (T0 + 420), latest.getLong("fromTs") + " " + latest.getInt("typ") + " "
                + latest.getInt("meta") + " " + latest.getLong("toTs"));
        JSONArray minutes = callback("getDeviceDayStatsByMinute", VID, DAY, 0, new JSONObject()).getJSONArray(0);
        // The last minute's distance sums all seven steps, T0 to T0+420.
        assertEquals(7 * 111.19, minutes.getJSONObject(minutes.length() - 1).getDouble("distance"), 1);
        runner.call("NativeBL", "getRidewiseStatsDevice", VID, DAY, 0, 1);
        // This method answers through a promise, matched by its id prefix and read from resolve.
        JSONArray rides = await(m -> m.optString("promise").startsWith("NativeBL.getRidewiseStatsDevice#")).getJSONArray("resolve");
        // fromTs comes back in milliseconds.
        assertEquals(T0 * 1000, rides.getJSONObject(0).getLong("fromTs"));
        // At T0+90 the point answered is the one at T0+60.
        assertEquals(T0 + 60, JSRunner.json(callback("getLocEventByTs", VID, (int) T0 + 90).getString(0)).getLong("ts"));
        assertEquals(T0 + 420, JSRunner.json(callback("fetchLatestData", VID).getString(0)).getLong("ts"));

        // Nothing stored yet for vehicle 8, so the call answers false and asks the server.
        assertEquals(false, callback("getSharingLocationData", 8, 1, T0, T0 + 600, "tkn").get(0));
        // The subscription request carries the token and an app version field.
        assertEquals("{\"tkn\":\"tkn\",\"appVersion\":1000400}", JSRunner.json((String) fromApp()).getJSONObject("d").toString());
        eb("TL_SHARING_LOC_PROCESSED");
        // Vehicle 8's three points become one slot of type 2004.
        assertEquals(Arrays.asList("0 [2004] 3"), slots(8));
        // Now stored, the same call answers true.
        assertEquals(true, callback("getSharingLocationData", 8, 1, T0, T0 + 600, "tkn").get(0));

        // a real-time location flushed into the latest slot keeps the slot's meta
        serverSide.send(ByteString.of(avro(loc(VID, T0 + 480, 8, 30f), AV.SCHEMA.A_LOC_EVT_REAL_TIME)));
        serverSide.send("end");
        // Waits for the text sent after the frame, so the frame is handled before the flush.
        await(m -> m.optJSONObject("data") != null && "end".equals(m.optJSONObject("data").optString("data")));
        callback("flushActiveLocation");
        // The point at T0+480 joins the latest slot, the one at 300.
        assertEquals(Arrays.asList("0 [3] 5", "300 [2001] 4"), slots(VID));
        assertEquals(1, callback("getBatteryStats", VID).getJSONArray(0).length());
        // The flushed slot still has one battery stat and its meta 12.
        assertEquals(12, callback("getLatestNotif", VID).getJSONObject(0).getInt("meta"));
    }

    /**
     * A sharing fetch asked for while the job waits for its events is not made, and the job's
     * locations still reach the job, which completes.
     */
    @Test
    public void sharingFetchDuringTheJobLeavesTheJobToFinish() throws Exception {
        // Holds the server's answer to getTimelineEvents, up to 10 s, so the sharing call is made
        // while the job waits.
        CountDownLatch shared = new CountDownLatch(1);
        answers = request -> {
            List<byte[]> frames = new ArrayList<>();
            try {
                if ("getTimelineEvents".equals(request.getString("a"))) {
                    shared.await(10, TimeUnit.SECONDS);
                    frames.add(event(3, 11, T0, null));
                    frames.add(event(0, 0, 0, null));
                } else frames.add(endOfLocations(VID));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return frames;
        };
        connect();
        runner.call("NativeBL", "startTimelineJob", 1, new JSONArray().put(VID));
        runner.call("NativeBL", "getSharingLocationData", 8, 1, T0, T0 + 600, "tkn");
        // Releases the events, which lets the job go on to completion.
        shared.countDown();
        eb("TIMELINE_JOB_COMPLETED");
    }

    /**
     * A slot whose last stored point does not decode: the day's timeline is still read, and the
     * job that re-evaluates the slot completes.
     */
    @Test
    public void aPointThatDoesNotDecodeIsPassedOver() throws Exception {
        answers = request -> {
            List<byte[]> frames = new ArrayList<>();
            try {
                if ("getTimelineEvents".equals(request.getString("a"))) {
                    frames.add(event(3, 11, T0, null));
                    frames.add(event(0, 0, 0, null));
                } else {
                    // One point, at T0+300, for requests bounded by toTs.
                    if (request.getJSONObject("d").has("toTs")) frames.add(pcb4(Constants.PCB4_RES_HEADER_ID, VID, T0 + 300, 5, 25));
                    frames.add(endOfLocations(VID));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return frames;
        };
        connect();
        writeSlot(VID, T0 - 600, 3);
        // The third point of the slot at T0-600 becomes a single byte that does not decode.
        Helper.readWriteTimelineEvents(VID, query -> query.findFirst().getEncodedList().set(2, new byte[] {1}));
        writeSlot(VID, T0, 3);
        // Both stored slots are read despite the bad point.
        assertEquals(2, callback("fetchTimelineData", VID, DAY, DAY + 86400).getJSONArray(0).length());
        runner.call("NativeBL", "startTimelineJob", 1, new JSONArray().put(VID));
        eb("TIMELINE_JOB_COMPLETED");
    }

    /** The JS app's Realm (default.realm) with a ride of the vehicle and two notifications, and the ride's server points. */
    private void jsRideAndNotifications() {
        // The JS app's Realm file, opened dynamically so its classes can be built here.
        DynamicRealm realm = DynamicRealm.getInstance(new RealmConfiguration.Builder().name("default.realm").build());
        realm.beginTransaction();
        realm.getSchema().create("Rides").addField("idx", int.class, FieldAttribute.PRIMARY_KEY).addField("vid", int.class)
                .addField("sdt", int.class).addField("edt", int.class).addField("migrated", boolean.class);
        realm.getSchema().create("Notification").addField("idx", int.class, FieldAttribute.PRIMARY_KEY).addField("vid", int.class)
                .addField("dc", long.class).addField("t", int.class);
        DynamicRealmObject ride = realm.createObject("Rides", 101);
        ride.setInt("vid", VID);
        ride.setInt("sdt", (int) T0);
        ride.setInt("edt", (int) T0 + 600);
        ride.setBoolean("migrated", false);
        // Each pair is a notification's time and type: 14 at T0+100, 7 at T0+5000.
        long[][] notifications = {{T0 + 100, 14}, {T0 + 5000, 7}};
        for (int i = 0; i < notifications.length; i++) {
            DynamicRealmObject notification = realm.createObject("Notification", i);
            notification.setInt("vid", VID);
            notification.setLong("dc", notifications[i][0]);
            notification.setInt("t", (int) notifications[i][1]);
        }
        realm.commitTransaction();
        realm.close();
        ServerRideEventModel points = new ServerRideEventModel(101, VID, RealmHelper.getARSid("s", 101));
        for (int i = 0; i < 4; i++) {
            Location fix = new Location("gps");
            // Fixes at offsets 10, 70, 130 and 190 from T0, in milliseconds as Location keeps
            // time.
            fix.setTime((T0 + 10 + 60 * i) * 1000);
            fix.setLatitude(12.97 + 0.001 * i);
            fix.setLongitude(77.59);
            points.saveLocation(fix);
        }
        RealmHelper.write(false, points);
    }

    /**
     * startMigration turns the JS app's rides and notifications into slots, migrateToFixPrimaryKey
     * drops the points of a slot whose ts go back, migrateDynamicRealmToNormal moves the old
     * dynamic slots over; and the day's app-ride stats by minute.
     */
    @Test
    public void migrationsBringOldDataIntoTheTimeline() throws Exception {
        jsRideAndNotifications();
        runner.launch(null);
        runner.call("EventBus", "SendToNative", "{\"action\":\"ready\"}");

        // The callback comes back with no args.
        assertEquals(0, callback("startMigration", false).length());
        JSONObject progress = (JSONObject) eb("TL_MIGRATION_PROGRESS_DATA");
        assertEquals(DAY + " 100", progress.getLong("day") + " " + progress.getInt("percent"));
        assertEquals(new JSONObject().put("vid", VID).put("fromTs", DAY).put("toTs", DAY + 86399).toString(), eb("EVENT_POOL_DONE").toString());
        // The fixes split at the notification at 100: two in the type 3 slot from 10, two in the
        // 14 slot; the type 2 slot at 190 and the 7 one at 5000 hold none.
        assertEquals(Arrays.asList("10 [3] 2", "100 [14] 2", "190 [2] 0", "5000 [7] 0"), slots(VID));
        // The latest wts is the newest notification's time.
        assertEquals(T0 + 5000, latestWts(VID));
        // The JS ride is marked migrated in the JS Realm.
        DynamicRealmHelper.readFromJSRealm(realm -> assertTrue(realm.where("Rides").findFirst().getBoolean("migrated")));
        JSONArray minutes = callback("getAoDayStatsByMinute", new JSONArray("[{'src': 1, 'idx': 101}]"), new JSONObject()).getJSONArray(0);
        // The ride's four fixes span three steps.
        assertEquals(3 * 111.19, minutes.getJSONObject(minutes.length() - 1).getDouble("distance"), 0.5);

        TimelineEventsModel repeated = new TimelineEventsModel(T0 + 6000, 3, VID, T0 + 6120, null, null, false, null);
        // A duplicate T0+6060 and a T0+6030 that goes back in time.
        for (long ts : new long[] {T0 + 6000, T0 + 6060, T0 + 6060, T0 + 6030, T0 + 6120}) {
            repeated.tsList.add(ts);
            repeated.encodedList.add(avro(loc(VID, ts, 0, 30f), AV.SCHEMA.A_LOC_EVT_RES_FILTER));
        }
        repeated.ec = 5;
        Helper.writeTimelineEvent(VID, repeated);
        // Run over vehicle 7, this call leaves only ascending, unrepeated ts in the slot, as
        // checked below.
        callback("migrateToFixPrimaryKey", new JSONArray().put(VID));
        List<Long> kept = new ArrayList<>();
        Helper.readTimelineEvents(VID, query -> kept.addAll(query.equalTo("fromTs", T0 + 6000).findFirst().getTsList()));
        assertEquals(Arrays.asList(T0 + 6000, T0 + 6060, T0 + 6120), kept);

        // An old-style slot of vehicle 9 with three points, written to the dynamic Realm.
        TimelineDataModel old = new TimelineDataModel(T0, 3, 9, T0 + 120, 12.97, 77.59, false, null);
        for (int i = 0; i < 3; i++) {
            old.ts.add(T0 + 60 * i);
            old.encodedLoc.add(avro(loc(9, T0 + 60 * i, i, 30f), AV.SCHEMA.A_LOC_EVT_RES_FILTER));
        }
        old.ec = 3;
        DynamicRealmHelper.writeTimelineData(old);
        callback("migrateDynamicRealmToNormal", new JSONArray().put(9));
        assertEquals(100, ((JSONObject) eb("REALM_MIGRATION_PROGRESS")).getInt("percent"));
        // Vehicle 9's old slot arrives as one type 3 slot with its three points.
        assertEquals(Arrays.asList("0 [3] 3"), slots(9));
    }
}
