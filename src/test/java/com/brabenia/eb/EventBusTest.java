/*
 * Sends EventBus actions as the JS side would, through a JSRunner whose output lines are collected
 * in js, and checks answers, files, preferences, started activities, cookies, location updates and
 * what cleanAppData wipes. Answers reach JS as EB_MESSAGE events whose data holds the action in a
 * and the payload in d; toJS waits for them and removes them one at a time, and
 * BackgroundServiceJobsTest reuses it. Most tests launch the app and send ready first, since
 * answers are held back until then.
 */
package com.brabenia.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.brabenia.MainApplication;
import com.brabenia.db.AppRideStats;
import com.brabenia.db.RealmHelper;
import com.brabenia.JSRunner;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.schemas.TimelineEvents;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** EventBus.SendToNative actions and cleanAppData, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    /**
     * Collects every line handed to JS, in order.
     */
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric keeps static fields from test to test: the notification singletons start anew,
     * as in a new process.
     */
    @Before
    public void newProcess() throws Exception {
        JSRunner.newProcess(app);
    }

    private void call(String method, Object arg) throws Exception {
        // The argument is wrapped in a one-element args array, so a String or a JSONArray becomes
        // the method's single argument.
        runner.step(new JSONObject().put("module", "EventBus").put("method", method).put("args", new JSONArray().put(arg)));
    }

    private void toNative(String json) throws Exception {
        // Single-quoted test JSON is normalized and sent as a string, the form SendToNative takes
        // here.
        call("SendToNative", new JSONObject(json).toString());
    }

    private Object toJS(String action) throws Exception {
        return toJS(runner, js, action);
    }

    /** Waits up to 5 s for the next EB_MESSAGE with this action among what reached JS, and takes it. */
    static Object toJS(JSRunner runner, List<String> js, String action) throws Exception {
        // At most 100 rounds of 50 ms; each round rescans all of js, so an answer that arrived
        // earlier is still found.
        for (int waited = 0; waited < 5000; waited += 50) {
            for (String line : js) {
                JSONObject m = new JSONObject(line);
                // data is itself a JSON string, parsed once to test its a field and again to
                // return d.
                if (m.optString("event").equals("EB_MESSAGE") && new JSONObject(m.getString("data")).optString("a").equals(action)) {
                    // Removing inside the loop cannot disturb the iteration because the method
                    // returns right away; it also makes a second call for the same action take a
                    // later answer.
                    js.remove(line);
                    return new JSONObject(m.getString("data")).opt("d");
                }
            }
            runner.step(new JSONObject().put("wait", 50));
        }
        // The failure lists what did reach JS, to show which answers came instead.
        throw new AssertionError("no " + action + " in " + js);
    }

    private void waitMs(long ms) throws Exception {
        runner.step(new JSONObject().put("wait", ms));
    }

    @Test
    public void answersWaitForReadyThenReachJS() throws Exception {
        // The stats record is stored before launch under L_5; getRideHist for rid 5 finds it.
        RealmHelper.readWrite(realm -> {
            AppRideStats stats = new AppRideStats("L_5");
            stats.dst = 1200;
            stats.dur = 300;
            stats.ec = 12;
            realm.insertOrUpdate(stats);
        });
        runner.launch(null);
        call("SendToService", "{\"action\":\"getFdStatus\"}");
        toNative("{'action': 'getRideHist', 'data': {'rid': 5, 'vid': 3, 'typ': 1}}");
        waitMs(500);
        // Half a second with no EB_MESSAGE at all shows both answers are held back until ready.
        assertFalse(js.toString(), js.toString().contains("EB_MESSAGE"));

        toNative("{'action': 'ready'}");
        assertEquals(false, toJS("FD_STATUS"));
        // The answer joins the stored dst, dur and ec with idx 5 from rid, typ 1 and vid 3 from
        // the request, and tps 0.
        assertEquals("{\"typ\":1,\"idx\":5,\"tps\":0,\"dst\":1200,\"dur\":300,\"ec\":12,\"vid\":3}", toJS("USER_RIDE_HIST").toString());
        toNative("{'action': 'chkNet', 'data': 'localhost'}");
        // chkNet answers with the address the given host name resolves to.
        assertEquals("127.0.0.1", toJS("CHECK_INTERNET"));
        toNative("{'action': 'getFCMToken'}");
        Object token = toJS("FCM_TOKEN");
        // The token answered is the content of the fcm_token file in the files dir.
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "fcm_token").toPath())), token);
    }

    @Test
    public void jsUpdateIsSavedAndLoadedOnReload() throws Exception {
        runner.launch(null);
        toNative("{'action': 'ready'}");
        toNative("{'action': 'jsup', 'v': '7', 'd': 'var app = 1;'}");
        // JS_UP echoes the version v, and the code in d is written to the bundle file.
        assertEquals("7", toJS("JS_UP"));
        String bundle = MainApplication.getBundleFilePath(app);
        assertEquals("var app = 1;", new String(Files.readAllBytes(new File(bundle).toPath())));
        toNative("{'action': 'reload'}");
        // After reload the runner is asked to load the saved bundle by its path.
        assertTrue(js.toString(), js.contains("{\"loadScript\":\"" + bundle + "\"}"));
    }

    @Test
    public void settingsSplashCookiesAndAckUrl() throws Exception {
        Activity activity = runner.launch(null);
        toNative("{'action': 'clearSplash'}");
        // clearSplash leaves the window with a plain white background.
        assertEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        toNative("{'action': 'openPerm'}");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // openPerm opens this package's details screen in the system settings.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        toNative("{'action': 'notifAckUrl', 'data': 'http://localhost/ack'}");
        assertEquals("http://localhost/ack", app.getSharedPreferences("NOTIF_INFO", 0).getString("NOTIF_WTS_ACK_URL", null));
        CookieManager.getInstance().setCookie("http://localhost/", "sid=1");
        toNative("{'action': 'COOKIE_FLUSH'}");
        // The cookie set before COOKIE_FLUSH is still there after it.
        assertEquals("sid=1", CookieManager.getInstance().getCookie("http://localhost/"));
        // None of these actions sent a line naming SendToNative back to JS.
        assertFalse(js.toString(), js.toString().contains("SendToNative"));
    }

    @Test
    public void userLocationReachesJSUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        runner.launch(null);
        toNative("{'action': 'startLocUpdates', 'data': 1000}");
        // Starting answers USER_LOC with the plain value 0 before any fix arrives; a fix then
        // comes as an object with ts, lat, lng and pvd.
        assertEquals(0, toJS("USER_LOC"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(1700000000000L);
        locations.simulateLocation(fix);
        JSONObject loc = (JSONObject) toJS("USER_LOC");
        assertEquals("1700000000000 12.97 77.59 gps", loc.getLong("ts") + " " + loc.get("lat") + " " + loc.get("lng") + " " + loc.get("pvd"));

        toNative("{'action': 'stopLocUpdates'}");
        // Stopping answers USER_LOC with 1.
        assertEquals(1, toJS("USER_LOC"));
        fix.setLatitude(13);
        // The second fix differs in latitude and is 60 s later in elapsed time, so it is a new
        // fix; it must not reach JS.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 60_000_000_000L);
        locations.simulateLocation(fix);
        waitMs(300);
        assertFalse(js.toString(), js.toString().contains("USER_LOC"));
    }

    /** A phone without GPS: the settings check cannot be resolved, and JS is told location is unavailable. */
    @Test
    public void userLocationWithoutGpsIsReportedUnavailable() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).removeProvider(LocationManager.GPS_PROVIDER);
        runner.launch(null);
        toNative("{'action': 'startLocUpdates', 'data': 1000}");
        assertEquals(4, toJS("USER_LOC"));
    }

    @Test
    public void cleanAppDataWipesTheAppAndReconnects() throws Exception {
        runner.launch(null);
        toNative("{'action': 'ready'}");
        toNative("{'action': 'getFCMToken'}");
        toJS("FCM_TOKEN");
        // Data in each place cleanAppData is expected to wipe: two preference files, the default
        // realm, timeline realm 3 and a posted notification.
        app.getSharedPreferences("fallDetectionPref", 0).edit().putBoolean("fdStatus", true).commit();
        app.getSharedPreferences("NOTIF_INFO", 0).edit().putString("appEPHost", "ws://localhost/?a=1").commit();
        RealmHelper.readWrite(realm -> realm.insertOrUpdate(new AppRideStats("L_5")));
        Helper.getTimelineRealm(3, realm -> {
            TimelineEvents day = new TimelineEvents();
            day.fromTs = 1;
            realm.insert(day);
        });
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(5, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        // The 3 matches the timeline realm written above.
        call("cleanAppData", new JSONArray().put(3));
        // The callback line shows cleanAppData answered JS through its callback.
        assertTrue(js.toString(), js.toString().contains("{\"callback\":\"EventBus.cleanAppData#"));
        assertTrue(app.getSharedPreferences("fallDetectionPref", 0).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("NOTIF_INFO", 0).getAll().isEmpty());
        assertEquals(0, Realm.getDefaultInstance().where(AppRideStats.class).count());
        // Starts at -1 so the check fails if the query callback never runs.
        long[] days = {-1};
        Helper.readTimelineEvents(3, query -> days[0] = query.count());
        assertEquals(0, days[0]);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        call("SendToService", "{\"action\":\"getFdStatus\"}");
        // The service still answers after the wipe, with fall detection off.
        assertEquals(false, toJS("FD_STATUS"));
        // the token is deleted on a thread of its own
        File token = new File(app.getFilesDir(), "fcm_token");
        // Polls up to 200 times 10 ms, so 2 s at most.
        for (int i = 0; i < 200 && token.exists(); i++) Thread.sleep(10);
        assertFalse(token.exists());
    }
}
