/*
 * Exports a stored ride as a video by driving MapCaptureService through EventBus messages and
 * checking the states and data it sends back to JS. The test stores a ride of 20 GPS fixes in
 * Realm, launches the app through JSRunner, and sends SendToMCService messages. toJS takes each
 * EB_MESSAGE reply off js in order, so repeated states have to be awaited in the order they are
 * sent. After a full export it checks the finished notification and the last PNG frame in the
 * written mp4. It then restarts the service with StopMCService and runs an export of a ride
 * without points, plus one whose output folder is blocked by a plain file.
 */
package com.brabenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerRideEventModel;
import com.brabenia.maps.MapCapturer;
import com.brabenia.nativerides.VideoRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

/** Ride video export: EventBus.SendToMCService drives MapCaptureService from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RideVideoExportTest {
    /**
     * W and H are the map's size, used below to read every pixel of the decoded frame.
     */
    private static final int RIDE = 4242, W = MapCapturer.MAP_WIDTH, H = MapCapturer.MAP_HEIGHT;
    private final List<String> js = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps only event lines and drops any other output.
     */
    private final JSRunner runner = new JSRunner(line -> {
        if (line.startsWith("{\"event\"")) js.add(line);
    });

    private void toMC(String action, String data) throws Exception {
        // data is parsed so it travels as a nested object rather than as text. null leaves it out.
        String message = new JSONObject().put("action", action).putOpt("data", data == null ? null : new JSONObject(data)).toString();
        runner.step(new JSONObject().put("module", "EventBus").put("method", "SendToMCService").put("args", new JSONArray().put(message)));
    }

    /** Waits up to 5 s for the next EB_MESSAGE with this action, and takes its data. */
    private Object toJS(String action) throws Exception {
        // Up to 100 polls of 50 ms each.
        for (int waited = 0; waited < 5000; waited += 50) {
            for (String line : js) {
                JSONObject m = new JSONObject(line);
                if (m.optString("event").equals("EB_MESSAGE") && new JSONObject(m.getString("data")).getString("a").equals(action)) {
                    // Removing the match means the next call finds the next message with that
                    // action. The return right after it also ends the loop over js.
                    js.remove(line);
                    return new JSONObject(m.getString("data")).opt("d");
                }
            }
            // Lets the app run 50 ms between scans.
            runner.step(new JSONObject("{wait:50}"));
        }
        // The error lists the lines still waiting.
        throw new AssertionError("no " + action + " in " + js);
    }

    @Test
    public void exportPlaysTheRideIntoTheRecorderAndWritesTheVideo() throws Exception {
        // Frames come with the clock, as on a device, so that the capture takes its time.
        ShadowChoreographer.setPaused(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ride's session id comes from RealmHelper.getARSid for RIDE.
        ServerRideEventModel ride = new ServerRideEventModel(RIDE, 5, RealmHelper.getARSid("s", RIDE));
        for (int i = 0; i < 20; i++) {
            Location fix = new Location("gps");
            // Each fix moves a little north and east, 10 s after the previous one, at 5.5 m/s.
            fix.setLatitude(12.97 + 0.0005 * i);
            fix.setLongitude(77.59 + 0.0002 * i);
            fix.setTime(1700000000000L + 10000L * i);
            fix.setSpeed(5.5f);
            ride.saveLocation(fix);
        }
        // Stored before launch so the service finds the points when it plays the ride.
        RealmHelper.write(true, ride);
        runner.launch(null);
        runner.step(new JSONObject("{module:'EventBus',method:'SendToNative',args:['{\"action\":\"ready\"}']}"));

        // Before any export there is no progress to tell.
        toMC("getprogress", null);
        // -1 is the answer before any export has started.
        assertEquals(-1, ((Number) toJS("MC_PROGRESS")).intValue());

        // The options name the ride, its source, the markers, the map configs and the labels, for
        // a 4000 ms video.
        toMC("start", "{name:'Sunday ride',sdt:7,vehCap:'ao',rides:[{idx:" + RIDE + ",src:1}],totalDurationMS:4000,"
                + "markers:{a:{key:'start'},b:{key:'end'}},mwc:{mcfg:{key:'mwc'},mrcfg:{key:'mwc'}},"
                + "localizations:{distance:'Distance',time:'Time',speed:'Speed',avgspeed:'Avg',distanceunit:'km',timeunit:'',speedunit:'km/h'}}");
        assertEquals(true, toJS("MC_PERMISSIONS_STATUS"));
        // The states arrive in this order, and each is taken off js as it is matched.
        for (String state : new String[] {"MAP_READY", "PREFETCHING", "PREFETCH_DONE", "CAPTURING"}) assertEquals(state, toJS("MC_STATE"));
        // Discards the first progress report.
        toJS("MC_PROGRESS");
        toMC("getstate", null);
        assertEquals("CAPTURING", toJS("MC_STATE"));
        // Drops queued progress messages so that the next one read answers this getprogress.
        js.removeIf(line -> line.contains("MC_PROGRESS"));
        toMC("getprogress", null);
        assertTrue(((Number) toJS("MC_PROGRESS")).doubleValue() > 0);
        toMC("getCaptureData", null);
        assertEquals("Sunday ride", ((JSONObject) toJS("MC_DATA")).getString("name"));
        // stop is answered with DESTROYED and then CAPTURE_DONE.
        toMC("stop", null);
        assertEquals("DESTROYED", toJS("MC_STATE"));
        assertEquals("CAPTURE_DONE", toJS("MC_STATE"));

        // The finished notification, and the video: its last frame shows the ride's line.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("\"Sunday ride\" has been exported", done.extras.getString(Notification.EXTRA_TITLE));
        byte[] video = Files.readAllBytes(new File(VideoRecorder.MUX_PATH + "Sunday ride.mp4").toPath());
        // ISO_8859_1 maps each byte to one char, so the string index is also the byte offset of
        // the last PNG image.
        int last = new String(video, StandardCharsets.ISO_8859_1).lastIndexOf("\u0089PNG");
        // Decodes from that offset to the end of the file.
        Bitmap frame = BitmapFactory.decodeByteArray(video, last, video.length - last);
        int[] pixels = new int[W * H];
        frame.getPixels(pixels, 0, W, 0, 0, W, H);
        boolean line = false;
        // line becomes true as soon as any pixel equals this exact ARGB value.
        for (int p : pixels) line |= p == 0xFF00A8E2;
        assertTrue(line);

        // After the service is stopped, the next message starts it again and is answered.
        runner.step(new JSONObject("{wait:500}"));
        js.clear();
        runner.step(new JSONObject("{module:'EventBus',method:'StopMCService'}"));
        toMC("getstate", null);
        // The restarted service reports UNINITIALIZED.
        assertEquals("UNINITIALIZED", toJS("MC_STATE"));

        // A ride without stored points cannot be played: its export ends instead of waiting for ever.
        toMC("start", "{name:'Gone',sdt:8,vehCap:'ao',rides:[{idx:" + (RIDE + 1) + ",src:1}],mwc:{mcfg:{key:'mwc'},mrcfg:{key:'mwc'}}}");
        for (String state : new String[] {"MAP_READY", "PREFETCHING", "PREFETCH_DONE", "CAPTURE_DONE"}) assertEquals(state, toJS("MC_STATE"));

        // When the video cannot be written, the export ends with the map, its window and its
        // notification gone, and the next export runs.
        js.clear();
        File folder = new File(VideoRecorder.MUX_PATH);
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        // A zero-length file at the folder's path, so the video cannot be written there.
        Files.write(folder.toPath(), new byte[0]);
        // Options shared by the blocked export and the retry.
        String stored = "sdt:9,vehCap:'ao',rides:[{idx:" + RIDE + ",src:1}],mwc:{mcfg:{key:'mwc'},mrcfg:{key:'mwc'}}}";
        toMC("start", "{name:'Blocked'," + stored);
        for (String state : new String[] {"MAP_READY", "PREFETCHING", "PREFETCH_DONE", "DESTROYED"}) assertEquals(state, toJS("MC_STATE"));
        toMC("getstate", null);
        assertEquals("UNINITIALIZED", toJS("MC_STATE"));
        // No notification is left under id 9.
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9));
        // Deletes the blocking file so that the next export can write.
        folder.delete();
        toMC("start", "{name:'Again'," + stored);
        for (String state : new String[] {"MAP_READY", "PREFETCHING", "PREFETCH_DONE", "CAPTURE_DONE"}) assertEquals(state, toJS("MC_STATE"));
        // The video is named after the export.
        assertTrue(new File(VideoRecorder.MUX_PATH + "Again.mp4").exists());
    }
}
