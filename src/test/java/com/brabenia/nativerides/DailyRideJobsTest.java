/*
 * Tests daily rides built by NativeBL from a vehicle's timeline and from the app's own rides.
 * start seeds default.realm with a Bikes row, writes two timeline rides for the day and launches
 * the app with the hidden map set up by initRideSnap. Each test calls NativeBL methods and checks
 * their callback args and the ServerDailyRide rows they leave. Snapshots are decoded to bitmaps
 * and judged by counting pixels near the ground and line colours. After each test the hidden map
 * is torn down before the runner closes.
 */
package com.brabenia.nativerides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.util.Base64;

import com.brabenia.AvroCodec;
import com.brabenia.JSRunner;
import com.brabenia.Utils;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerDailyRide;
import com.brabenia.db.ServerRideEventModel;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.timeline.LocationHelper;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Daily rides as JS makes and reads them from the vehicle's timeline and the app's rides, and their
 * snapshots drawn on the hidden map.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyRideJobsTest {
    private static final int VID = 7;
    /**
     * Start of the day holding epoch ms 1700000000000, in seconds; all ride times below are
     * offsets from it.
     */
    private static final long DAY = Utils.getDayStartTs(1700000000000L, null) / 1000;
    /**
     * The style's geometry colour #102030 with full alpha, i.e. the ground colour of every
     * snapshot.
     */
    private static final int GROUND = 0xFF102030;
    /**
     * Speed windows: blue from 0, red from 65; the 40 km/h rides fall in the first window, so a
     * speed-coloured line comes out blue.
     */
    private static final JSONArray WINDOWS = array("[{value: 0, color: '#0000FF'}, {value: 65, color: '#FF0000'}]");
    private final List<JSONObject> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(line -> js.add(JSRunner.json(line)));
    private Activity activity;

    /**
     * Turns the checked JSONException into an unchecked one so a static field initialiser can call
     * it.
     */
    private static JSONArray array(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The first message to JS since the last await that matches, waiting up to 10 s for it. */
    private JSONObject await(Predicate<JSONObject> wanted) throws Exception {
        return runner.await(js, 10000, wanted);
    }

    private JSONArray callback(String method, Object... args) throws Exception {
        runner.call("NativeBL", method, args);
        return await(m -> m.optString("callback").startsWith("NativeBL." + method + "#")).getJSONArray("args");
    }

    /**
     * A wired vehicle whose timeline holds two rides of the day, 10:00 and 12:00, each of 5 points a
     * minute apart heading north 0.001° (111.2 m) a step at 40 km/h; the app started with the
     * hidden map given its style and marker config.
     */
    private void start() throws Exception {
        // The text is written over default.realm in the app's files dir before launch; it
        // describes one Bikes row with idx VID, prod 1 and hwtyp 1.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm").toPath(), ("{schemaVersion:0,"
                + "classes:[{name:'Bikes',fields:[{name:'idx',type:'int'},{name:'prod',type:'int'},{name:'hwtyp',type:'int'}],"
                + "objects:[{idx:" + VID + ",prod:1,hwtyp:1}]}]}").getBytes());
        // The ride slots start 36000 s (10:00) and 43200 s (12:00) after the day start.
        for (long fromTs : new long[] {DAY + 36000, DAY + 43200}) {
            TimelineEventsModel slot = new TimelineEventsModel(fromTs, 3, VID, fromTs, null, null, false, null);
            List<LocationHelper.LocationContainer> locations = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // Point i lies 0.001°·i north of 12.97 at fromTs + 60·i, so five points span 240 s
                // and four steps of about 111.2 m.
                Loc_Event loc = new Loc_Event(VID, 12.97 + 0.001 * i, 77.59, 900f, 40f, 0f, 3f, null, null, 30f, true, true, true, false, fromTs + 60 * i);
                locations.add(new LocationHelper.LocationContainer(loc, new AvroCodec().Encode(loc, AV.SCHEMA.A_LOC_EVT_RES_FILTER)));
            }
            // Each slot is filled with its encoded locations before being written to the vehicle's
            // timeline.
            LocationHelper.fillSlot(slot, null, locations);
            Helper.writeTimelineEvent(VID, slot);
        }
        activity = runner.launch(null);
        runner.step(new JSONObject("{module: 'EventBus', method: 'SendToNative', args: ['{\"action\":\"ready\"}']}"));
        // The style colours all geometry #102030, the ground colour the snapshots are checked for.
        runner.call("NativeBL", "initRideSnap", new JSONObject("{a: {flat: true}, b: {flat: true}}"), "[{elementType: 'geometry', stylers: [{color: '#102030'}]}]");
        // A short pause after initRideSnap so the hidden map is in place before the tests ask for
        // snapshots.
        runner.step(new JSONObject().put("wait", 100));
    }

    /** The image of a data URI of this type. */
    private static Bitmap image(String dataUri, String type) {
        // The failure message shows the whole URI; only the part after the first comma is decoded.
        assertTrue(dataUri, dataUri.startsWith("data:image/" + type + ";base64,"));
        return image(Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT));
    }

    private static Bitmap image(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * How many pixels are near the colour (JPEG shifts colours a little), and how many rows lie from
     * the first row with one to the last.
     */
    private static int[] pixels(Bitmap bitmap, int color) {
        int count = 0, top = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Near means the channel differences sum to under 48, e.g. pixel (18, 30, 50)
                // against (16, 32, 48) differs by 6 and counts.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) >= 48) continue;
                count++;
                if (top < 0) top = y;
                bottom = y;
            }
        }
        // The span is the last matching row minus the first, e.g. rows 10 to 90 give 80; with no
        // match it is -1 - -1 = 0.
        return new int[] {count, bottom - top};
    }

    /**
     * A snapshot of the hidden map: the screen wide and half as high less 20, on the style's ground,
     * with the ride's line fitted between the 100 px margins: heading north, it runs down the image.
     */
    private void assertSnapshot(Bitmap snap, int lineColor) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, snap.getWidth());
        assertEquals(width / 2 - 20, snap.getHeight());
        // The ground must fill more than half the image, and a northward line must span more than
        // half its height.
        assertTrue(pixels(snap, GROUND)[0] > snap.getWidth() * snap.getHeight() / 2);
        assertTrue(pixels(snap, lineColor)[1] > snap.getHeight() / 2);
    }

    /**
     * Keys are "<vid>_<sdt>", e.g. "7_<DAY>"; the row is copied out so it stays readable after the
     * realm closes, and null means no row.
     */
    private static ServerDailyRide stored(long sdt) {
        try (Realm realm = Realm.getDefaultInstance()) {
            ServerDailyRide ride = realm.where(ServerDailyRide.class).equalTo("idx", VID + "_" + sdt).findFirst();
            return ride == null ? null : realm.copyFromRealm(ride);
        }
    }

    /**
     * Seeds a day's row with an empty snapshot, for the tests that only check counts and prices.
     */
    private static void store(long sdt, int rideCount, double fuelConsumption) {
        ServerDailyRide ride = new ServerDailyRide();
        ride.realmSet$idx(VID + "_" + sdt);
        ride.realmSet$vid(VID);
        ride.realmSet$sdt(sdt);
        ride.realmSet$rideCount(rideCount);
        ride.realmSet$fuelConsumption(fuelConsumption);
        ride.realmSet$snap(new byte[0]);
        RealmHelper.write(true, ride);
    }

    /** As JS leaves the screen: the hidden map goes, then the app. */
    @After
    public void stop() throws Exception {
        runner.call("NativeBL", "deinitRideSnap");
        runner.close();
    }

    @Test
    public void deviceDailyRideIsDrawnStoredAndRead() throws Exception {
        start();
        JSONObject fuel = new JSONObject().put("mlg", 40).put("frate", 100);
        // The result goes to the stored row; the callback carries no args.
        assertEquals(0, callback("generateDeviceDailyRide", VID, WINDOWS, true, DAY, fuel, 5, "#FF0000").length());
        ServerDailyRide ride = stored(DAY);
        // 8 steps of about 111.2 m give about 889.6 m, stored as 889; 2 rides of 240 s give 480 s.
        assertEquals(889, ride.realmGet$dst());
        assertEquals(480, ride.realmGet$dur());
        assertEquals(40, ride.realmGet$tps());
        assertEquals(DAY + 36000, ride.realmGet$rideStartTs());
        // Cost is km per mileage times rate: 0.889 / 40 * 100.
        assertEquals(0.889 / 40 * 100, ride.realmGet$cost(), 1e-9);
        // the line takes its speed window's colour
        assertSnapshot(image(ride.realmGet$snap()), Color.BLUE);

        // The stored bytes are PNG; both screenshot calls return them as this same data URI.
        String snap = "data:image/png;base64," + Base64.encodeToString(ride.realmGet$snap(), Base64.NO_WRAP);
        assertEquals(snap, callback("getCurrentRideScreenshot", VID, DAY).getJSONObject(0).getString("snap"));
        assertEquals(snap, callback("getSharingScreenshot", VID, DAY, WINDOWS, 5, true, "#FF0000").getJSONObject(0).getString("snap"));
        JSONObject read = callback("getDailyRideBySdt", VID, DAY).getJSONObject(0);
        assertEquals(snap, read.getString("imgUri"));
        // Average speed in km/h is 889 m * 3.6 / 480 s, about 6.67.
        assertEquals(889 * 3.6 / 480, read.getDouble("avs"), 1e-9);
        assertEquals(VID + "_" + DAY, read.getString("idx"));

        // the fuel of a date range prices the days in it again
        store(DAY - 86400, 0, 0);
        // The seeded previous day does not displace DAY as the latest ride day.
        assertEquals(DAY, callback("getSdtOfLatestRide", VID).getLong(0));
        runner.call("NativeBL", "editFuelDataInRides", VID, new JSONArray().put(new JSONObject().put("fromDate", DAY).put("toDate", DAY + 1)
                .put("fuelData", new JSONObject().put("mlg", 20).put("frate", 100))));
        // With sdt -1 the read returns DAY's row, whose cost is now 0.889 / 20 * 100.
        assertEquals(0.889 / 20 * 100, callback("getDailyRideBySdt", VID, -1).getJSONObject(0).getDouble("cost"), 1e-9);

        // a count set, JS gets the next day still to count; a count of 0 marks the day counted
        JSONArray next = callback("setRideCount", VID, DAY, 2);
        // The reply names the vehicle and the next day with a count of 0, here the seeded DAY -
        // 86400.
        assertEquals(VID, next.getInt(0));
        assertEquals(DAY - 86400, next.getLong(1));
        assertEquals(2, stored(DAY).realmGet$rideCount());
        assertEquals(0, callback("setRideCount", VID, DAY - 86400, 0).length());
        // A count of 0 is stored as -1, and the reply is then empty.
        assertEquals(-1, stored(DAY - 86400).realmGet$rideCount());

        // without the hidden map no snapshot is taken
        runner.call("NativeBL", "deinitRideSnap");
        runner.call("NativeBL", "getSharingScreenshot", VID, DAY, WINDOWS, 5, true, "#FF0000");
        runner.step(new JSONObject().put("wait", 1000));
        // After 1 s with no hidden map, no reply to getSharingScreenshot has reached JS.
        assertTrue(js.stream().noneMatch(m -> m.optString("callback").startsWith("NativeBL.getSharingScreenshot#")));
    }

    @Test
    public void statsAndSectionsOfADayComeFromTheTimeline() throws Exception {
        start();
        JSONObject stats = callback("getDailyRideStats", VID, WINDOWS, false, false, DAY, 5).getJSONObject(0);
        // Five points in each ride; 8 steps of 111.195 m give 889.56 m.
        assertEquals("[5,5]", stats.getJSONArray("ecArr").toString());
        assertEquals(889.56, stats.getDouble("dst"), 0.01);
        assertEquals(480, stats.getLong("dur"));
        assertEquals(DAY + 36000, stats.getLong("fromTs"));
        // toTs is the last point of the 12:00 ride, 43200 + 240 s after the day start.
        assertEquals(DAY + 43440, stats.getLong("toTs"));
        JSONObject speeds = callback("getWLSpds", VID, DAY, 5).getJSONObject(0);
        assertEquals(40, speeds.getDouble("tps"), 0);
        assertEquals(400, speeds.getDouble("spdSum"), 1e-3);
        // Ten points at 40 km/h give a sum of 400 and a top speed of 40.
        assertEquals(10, speeds.getInt("spdCnt"));
        assertEquals(true, callback("checkDailyRidesExists", VID, DAY, 5).get(0));
        // The next day has no timeline rides, so the reply is empty.
        assertEquals(0, callback("checkDailyRidesExists", VID, DAY + 86400, 5).length());

        // newest ride first; the stored day takes their count and is priced
        store(DAY, 0, 0.5);
        // The sections come back newest first, so index 0 is the 12:00 ride.
        JSONArray sections = callback("getDailyRideSections", VID, DAY, 5, new JSONObject().put("frate", 100), false, false, "#FF0000")
                .getJSONArray(0);
        assertEquals(2, sections.length());
        JSONObject latest = sections.getJSONObject(0);
        assertEquals(DAY + 43200, latest.getLong("sdt"));
        assertEquals(DAY + 43440, latest.getLong("edt"));
        assertEquals(5, latest.getInt("ec"));
        assertEquals(444.78, latest.getDouble("dst"), 0.01);
        // One ride: 4 steps, about 444.78 m, in 240 s.
        assertEquals(444.78 * 3.6 / 240, latest.getDouble("avs"), 1e-3);
        assertEquals(DAY + 36000, sections.getJSONObject(1).getLong("sdt"));
        assertEquals(2, stored(DAY).realmGet$rideCount());
        // The stored day's count becomes 2 and its cost 50, which is 0.5 × 100 from the frate
        // given.
        assertEquals(50, stored(DAY).realmGet$cost(), 1e-9);
        for (int i = 0; i < 2; i++) {
            // One SECTION_SNAPSHOT message comes per section, in the same order as the sections
            // list.
            JSONObject section = new JSONObject(await(m -> "EB_MESSAGE".equals(m.optString("event"))
                    && m.optString("data").contains("SECTION_SNAPSHOT")).getString("data")).getJSONObject("d");
            assertEquals(sections.getJSONObject(i).getLong("sdt"), section.getLong("sdt"));
            JSONObject pointA = section.getJSONObject("pointA");
            assertEquals("Cubbon Park, Bengaluru", pointA.getString("line1") + ", " + pointA.getString("line2"));
            // Section snapshots are JPEG, and their line takes the colour #FF0000 passed to
            // getDailyRideSections.
            assertSnapshot(image(section.getString("snap"), "jpeg"), Color.RED);
        }
    }

    @Test
    public void appRidesMakeADailyRide() throws Exception {
        start();
        // An id beyond int range.
        long rid = 5000000001L;
        ServerRideEventModel ride = new ServerRideEventModel(rid, VID, RealmHelper.getARSid("s", rid));
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(12.97 + 0.001 * i);
            fix.setLongitude(77.59);
            fix.setSpeed(10);
            // Fix times are in ms, from 10:00 of the next day, 60 s apart.
            fix.setTime((DAY + 86400 + 36000 + 60 * i) * 1000);
            ride.saveLocation(fix);
        }
        RealmHelper.write(true, ride);
        // JS supplies dst 222.4 m and dur 120 s for the app ride; src 1 marks its source.
        JSONArray rides = new JSONArray().put(new JSONObject().put("src", 1).put("idx", rid).put("dst", 222.4).put("dur", 120).put("tag", "commute"));
        assertEquals(0, callback("generateDailyRide", new JSONObject().put("vid", VID).put("typ", 1), WINDOWS, true, rides, DAY + 86400,
                new JSONObject().put("mlg", 40), "#FF0000").length());
        ServerDailyRide daily = stored(DAY + 86400);
        // The daily distance is stored whole: 222.4 becomes 222.
        assertEquals(222, daily.realmGet$dst());
        assertEquals(120, daily.realmGet$dur());
        assertEquals(1, daily.realmGet$rideCount());
        assertEquals(List.of("commute"), new ArrayList<>(daily.realmGet$tag()));
        // Fuel use is km per mileage: 0.222 / 40.
        assertEquals(0.222 / 40, daily.realmGet$fuelConsumption(), 1e-9);
        assertSnapshot(image(daily.realmGet$snap()), Color.BLUE);
    }
}
