/*
 * Robolectric tests that play JS's side of the map bridge through JSRunner. Each step sends a view
 * creation, a module call or a wait, and the lines the bridge sends back to JS are sorted into
 * events or errors for the asserts. The first test configures a map and draws overlays. It checks
 * them by reading pixels of a map snapshot at projected coordinates, then taps and drags the view
 * to see which events reach JS. The second stores a ride, builds the slider and text views around
 * it, and checks the custom-event actions and stat texts as the selection changes and playback
 * runs. start() must run before any other helper, since they all use runner.
 */
package com.brabenia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brabenia.JSRunner;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerRideEventModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The RNMap view and RNMapModule as JS drives them in the app. */
@RunWith(RobolectricTestRunner.class)
public class RNMapModuleTest {
    /**
     * Passed both as the stored ride's first constructor value and as the ride idx that
     * initDailyRide sends, so the two refer to the same number.
     */
    private static final long RIDE = 1700000000123L;
    /**
     * Single quotes wrap the markup so it can be spliced straight into a JS-style argument list;
     * the 10 by 20 rect is the marker-with-circle's icon.
     */
    private static final String SVG = "'<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"20\">"
            + "<rect width=\"10\" height=\"20\" fill=\"#FF00FF\"/></svg>'";
    /**
     * Filled by the runner's line callback set up in start() and never cleared, so last() and
     * actions() see every event and error of the test.
     */
    private final List<String> events = new ArrayList<>(), errors = new ArrayList<>();
    private JSRunner runner;
    private Activity activity;

    private void start() throws Exception {
        // Only lines that begin with an event or error key are kept; any other line the bridge
        // sends is ignored.
        runner = new JSRunner(line -> {
            if (line.startsWith("{\"event\"")) events.add(line);
            if (line.startsWith("{\"error\"")) errors.add(line);
        });
        // The returned activity is where views are later looked up by their tags.
        activity = runner.launch(null);
    }

    /**
     * Splices args raw into a JSON array, so callers pass object literals with unquoted keys and
     * single-quoted strings, which org.json accepts; an empty args string gives an empty array, as
     * destroyAllViews uses.
     */
    private void call(String module, String method, String args) throws Exception {
        runner.step(new JSONObject("{module:'" + module + "',method:'" + method + "',args:[" + args + "]}"));
    }

    private void waitMs(int ms) throws Exception {
        runner.step(new JSONObject("{wait:" + ms + "}"));
    }

    /** The last event of that name that reached JS. */
    private JSONObject last(String event) throws Exception {
        // Scans from the end so that, after repeated taps or gestures, the newest event of that
        // name is returned.
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject e = new JSONObject(events.get(i));
            if (e.getString("event").equals(event)) return e;
        }
        throw new AssertionError("no " + event + " in " + events);
    }

    private static String coords(double lat, double lng) {
        return "{latitude:" + lat + ",longitude:" + lng + "}";
    }

    /**
     * snapshot hands its bitmap to a callback, so the main looper is idled before the array is
     * read. The LatLng is then projected to screen pixels, and dy shifts the sample vertically,
     * negative meaning up.
     */
    private static int pixel(GoogleMap map, double lat, double lng, int dy) {
        Bitmap[] snapshot = new Bitmap[1];
        map.snapshot(bitmap -> snapshot[0] = bitmap);
        shadowOf(Looper.getMainLooper()).idle();
        Point p = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        return snapshot[0].getPixel(p.x, p.y + dy);
    }

    /** A finger goes down at (x, y), moves by (dx, dy) and lifts. */
    private static void touch(View view, float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The four moves at quarter steps, 10 ms apart, are sent only when there is movement; a
        // tap is just down and up 50 ms later.
        for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static void tap(RNMapView view, double lat, double lng, int dy) {
        Point p = view.map.getProjection().toScreenLocation(new LatLng(lat, lng));
        touch(view, p.x, p.y + dy, 0, 0);
    }

    @Test
    public void jsConfiguresMapDrawsOverlaysAndHearsTheMapsEvents() throws Exception {
        start();
        // Creates the map view with tag 2, the first argument of every RNMapModule call below; the
        // wait gives the map time to report onMapReady.
        runner.step(new JSONObject("{view:'RNMap',tag:2}"));
        waitMs(100);
        assertNotNull(last("onMapReady"));

        // The region centres on 12.97, 77.59 with 0.02° spans, so the view covers about 12.96 to
        // 12.98 by 77.58 to 77.60. The style paints the ground blue, which the pixel checks rely
        // on.
        call("RNMapModule", "configure", "2,{type:'hybrid',traffic:true,region:{latitude:12.97,longitude:77.59,"
                + "latitudeDelta:0.02,longitudeDelta:0.02},style:'[{\"stylers\":[{\"color\":\"#0000FF\"}]}]'}");
        // The polyline starts with one point, and addPolyPoints appends the second. That gives a
        // line from 12.965, 77.585 to 12.975, 77.595 whose midpoint, 12.97, 77.59, is where the
        // red pixel is read.
        call("RNMapModule", "createPoly", "2,'route',{color:'#FF0000',width:12,points:[" + coords(12.965, 77.585) + "]}");
        call("RNMapModule", "addPolyPoints", "2,'route',[" + coords(12.975, 77.595) + "]");
        call("RNMapModule", "createMarker", "2,'bike',{coords:" + coords(12.965, 77.595) + "}");
        call("RNMapModule", "createCircle", "2,'zone',{coords:" + coords(12.975, 77.585) + ",radius:100,fillColor:'#00FF00'}");
        // Created at 12.962, 77.593 and then moved to 12.972, 77.586 over 200 ms; the 400 ms wait
        // lets that move finish before any pixel is read.
        call("RNMapModule", "createMWC", "2,'car',{coords:" + coords(12.962, 77.593) + ",bearing:0,radius:200,mapMode:1,"
                + "svgIc:" + SVG + ",fillColor:'#FFFF00',strokeWidth:0}");
        call("RNMapModule", "moveMWC", "2,'car',{coords:" + coords(12.972, 77.586) + ",bearing:0,radius:200,mapMode:1,duration:200}");
        waitMs(400);

        RNMapView view = activity.findViewById(2);
        GoogleMap map = view.map;
        assertEquals(12.97, map.getCameraPosition().target.latitude, 1e-6);
        // The style's ground, the polyline across the middle, the circle, and the marker-with-circle where it moved.
        assertEquals(Color.BLUE, pixel(map, 12.979, 77.581, 0));
        assertEquals(Color.RED, pixel(map, 12.97, 77.59, 0));
        assertEquals(Color.GREEN, pixel(map, 12.975, 77.585, 0));
        // Ten pixels above the moved point shows its yellow fill, while the same offset at its old
        // point shows only the style's blue, so nothing is left behind.
        assertEquals(Color.YELLOW, pixel(map, 12.972, 77.586, -10));
        assertEquals(Color.BLUE, pixel(map, 12.962, 77.593, -10));

        // A tap just above the marker's anchor (bottom centre) reaches JS as onMarkerClick; its
        // info window, once shown, answers a tap with onInfoWindowClick.
        tap(view, 12.965, 77.595, -5);
        runner.flush();
        // The marker was created without a tag, so its click carries this text in place of one.
        assertEquals("tag not set", last("onMarkerClick").getJSONObject("data").getString("tag"));
        call("RNMapModule", "showMarkerInfoWindow", "2,'bike',{title:'Bike',snippet:'Parked',titleColor:'#000000',snippetColor:'#333333'}");
        waitMs(400);
        // 52 pixels above the anchor lands on the info window shown by the previous call rather
        // than on the marker.
        tap(view, 12.965, 77.595, -52);
        runner.flush();
        assertEquals("click", last("onInfoWindowClick").getJSONObject("data").getString("type"));

        // The camera moves where JS asks, with the region's bounds fitted; a drag is a gesture.
        call("RNMapModule", "move", "2,{latitude:12.98,longitude:77.6,latitudeDelta:0.02,longitudeDelta:0.02},300");
        waitMs(500);
        assertEquals(12.98, map.getCameraPosition().target.latitude, 1e-6);
        // With bounds from 12.9, 77.5 to 12.92, 77.54, the fitted camera centres on their
        // midpoint: (77.5 + 77.54) / 2 = 77.52.
        call("RNMapModule", "configure", "2,{bounds:[" + coords(12.9, 77.5) + "," + coords(12.92, 77.54) + "]}");
        waitMs(50);
        assertEquals(77.52, map.getCameraPosition().target.longitude, 1e-6);
        // An 80 px downward drag from (100, 100) pans the map north, so the reported centre ends
        // above the bounds' middle latitude of 12.91, flagged as a gesture.
        touch(view, 100, 100, 0, 80);
        waitMs(50);
        JSONObject region = last("onRegionChange").getJSONObject("data");
        assertTrue(region.getBoolean("isGesture"));
        assertTrue(region.getJSONObject("region").getDouble("latitude") > 12.91);
    }

    /** The custom event actions that reached JS, in order. */
    private List<String> actions() throws Exception {
        // Keeps only onCustomEvent events and collects each one's data field a in arrival order,
        // so the subList ranges below index into that sequence.
        List<String> found = new ArrayList<>();
        for (String e : events) {
            JSONObject event = new JSONObject(e);
            if (event.getString("event").equals("onCustomEvent")) found.add(event.getJSONObject("data").getString("a"));
        }
        return found;
    }

    @Test
    public void dailyRidePlaysBackWithTheSliderAndStatViews() throws Exception {
        // Frames come with the clock, as on a device, so that playback takes its time.
        ShadowChoreographer.setPaused(true);
        start();
        // A stored ride of 30 fixes, 10 s and about 55 m apart, heading north.
        ServerRideEventModel ride = new ServerRideEventModel(RIDE, 5, RealmHelper.getARSid("s", RIDE));
        // Each point moves 0.0005° north, about 55.6 m, and 10 s on; point 20 alone has 9 m/s,
        // making it the top speed point, while the rest have 5.5 m/s.
        for (int i = 0; i < 30; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(12.97 + 0.0005 * i);
            fix.setLongitude(77.59);
            fix.setTime(1700000000000L + 10000L * i);
            fix.setSpeed(i == 20 ? 9 : 5.5f);
            fix.setAccuracy(5);
            ride.saveLocation(fix);
        }
        RealmHelper.write(true, ride);

        runner.step(new JSONObject("{view:'RNMap',tag:2}"));
        // Five detached plain views, tags 4 to 8, become the children of the RangeSlider with tag
        // 3; tag 7 is the right thumb dragged below.
        for (int tag = 4; tag <= 8; tag++) runner.step(new JSONObject("{view:'RCTView',tag:" + tag + ",parent:null}"));
        runner.step(new JSONObject("{view:'RangeSlider',tag:3,children:[4,5,6,7,8]}"));
        // Tags 10 to 13 are the text views named in initDailyRide's tv.handles, which receive the
        // stat texts.
        for (int tag = 10; tag <= 13; tag++) runner.step(new JSONObject("{view:'RCTText',tag:" + tag + "}"));
        waitMs(100);
        call("RNMapModule", "initDailyRide", "2,3,{vehCap:'ao',rides:[{idx:" + RIDE + ",src:1}],totalDurationMS:10000,"
                + "sliderConfig:{min:0,left:0,uthresh:0},markers:{a:{key:'start'},b:{key:'end'}},mwc:{mcfg:{key:'mwc'},mrcfg:{key:'mwc'}},"
                + "tv:{handles:[10,11,12,13],style:{size:14,color:'#000000',font:'fonts/NunitoSans-bold.ttf'}}}");
        waitMs(100);
        // The day's stats and bounds reach JS; the stat views show the top speed point's speed, the distance to it
        // and the average speed over the 200 s to it.
        assertEquals(List.of("STATS", "BOUNDS"), actions());
        TextView speed = activity.findViewById(10), distance = activity.findViewById(11);
        // Worked: 9 m/s × 3.6 = 32.4 km/h. Twenty gaps of about 55.6 m are about 1.11 km, shown as
        // 1.1. 1112 m over 200 s is 5.56 m/s, or 20.0 km/h in view 12.
        assertEquals("32.4", speed.getText().toString());
        assertEquals("1.1", distance.getText().toString());
        assertEquals("20.0", ((TextView) activity.findViewById(12)).getText().toString());

        // Dragging the right thumb to the middle selects the first half.
        View right = activity.findViewById(7);
        long now = SystemClock.uptimeMillis();
        // The slider's width over the 29 gaps between 30 points gives pixels per point; the thumb
        // is moved 14 of them left.
        float perPoint = activity.findViewById(3).getWidth() / 29f;
        right.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300 - 14 * perPoint, 10, 0));
        waitMs(100);
        // After the first STATS and BOUNDS, the selection adds SELSEG and then fresh stats and
        // bounds for the selected part.
        assertEquals(List.of("SELSEG", "STATS", "BOUNDS"), actions().subList(2, 5));

        call("RNMapModule", "startPlayback", "2");
        // Frames follow the clock here, so this wait is what lets the camera flight and the
        // playback advance.
        waitMs(2200);
        // Past the camera's flight to the start, the stat views count from the selection's start.
        assertNotEquals("1.1", distance.getText().toString());
        call("RNMapModule", "pausePlayback", "2");
        call("RNMapModule", "startPlayback", "2");
        call("RNMapModule", "stopPlayback", "2");
        waitMs(1500);
        // Playback actions follow the five selection actions, so they start at index 5.
        assertEquals(List.of("PLAYBACK_STARTED", "PLAYBACK_PAUSED", "PLAYBACK_STARTED", "PLAYBACK_STOPPED"), actions().subList(5, actions().size()));

        // JS leaves the screen while the camera flies to the start of a new playback.
        call("RNMapModule", "startPlayback", "2");
        waitMs(500);
        // Empty args give an empty argument array; the 2 s wait lets the pending flight run on
        // after the views are gone, and no error may reach JS.
        call("RNMapModule", "destroyAllViews", "");
        waitMs(2000);
        assertEquals(List.of(), errors);
    }
}
