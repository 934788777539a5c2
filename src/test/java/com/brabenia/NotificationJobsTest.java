/*
 * Exercises the native side of push handling, fall and safe-parking alerts, the quick-settings
 * tile, volume-key fall-detection toggling and label lookup, all under Robolectric. JSRunner
 * launches MainActivity and replays steps (bridge calls and waits), and it records every line the
 * native side sends toward JS in js, where toJS reads the EB_MESSAGE payloads. Helpers write the
 * JS app's Realm file with one vehicle, start a MockWebServer that serves the URLs handed to the
 * app, deliver data messages straight to MessagingService, and read posted notifications from the
 * shadow NotificationManager. Each test sets preferences, pushes events and then polls with
 * waitUntil until the expected notification, screen text, request or message shows up. Server
 * responses must be enqueued before the request they answer, because MockWebServer hands them out
 * in order.
 */
package com.brabenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.view.KeyEvent;

import com.brabenia.db.NotifReadData;
import com.brabenia.db.RealmHelper;
import com.brabenia.firebase.MessagingService;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Push messages into notifications, the alert screens, the notification actions, the quick-settings tile, PocketACS. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Every line the runner hands back, in order of arrival. Nothing clears it during a test, so
     * toJS also matches messages that came earlier in the same test.
     */
    final List<String> js = new ArrayList<>();
    /**
     * Runner whose output goes into js. Each call, eb and waitMs below is one step of it.
     */
    final JSRunner runner = new JSRunner(js::add);
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * One server per test. vehicle starts it and stopServer shuts it down after each test.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Created lazily by the first push and reused by later pushes in the same test, so state the
     * service instance keeps carries over from one message to the next.
     */
    private MessagingService messaging;

    /**
     * Robolectric keeps static fields from test to test: the app starts here as in a new process,
     * without the singletons (and their countdowns) of an earlier test's application.
     */
    @Before
    public void newProcess() throws Exception {
        JSRunner.newProcess(app);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The JS app's Realm, default.realm: one row of each class given, as {"Bikes": {...}}. */
    void jsRealm(String rows) throws Exception {
        // org.json accepts the single-quoted keys and strings that the callers pass.
        JSONObject given = new JSONObject(rows);
        JSONArray classes = new JSONArray();
        for (Iterator<String> names = given.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject row = given.getJSONObject(name);
            JSONArray fields = new JSONArray();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The field type comes from the value alone: a String becomes "string" and any
                // other value becomes "int". For the rows used here that covers idx, prod, typ and
                // selVeh.
                fields.put(new JSONObject().put("name", key).put("type", row.get(key) instanceof String ? "string" : "int"));
            }
            // Each class gets exactly one object: the given row itself.
            classes.put(new JSONObject().put("name", name).put("fields", fields).put("objects", new JSONArray().put(row)));
        }
        // Written as JSON text with schemaVersion 0, replacing any earlier default.realm. It has
        // to exist before runner.launch so that the app finds the vehicle when it starts.
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(),
                new JSONObject().put("schemaVersion", 0).put("classes", classes).toString().getBytes());
    }

    /** The user's vehicle 7 (prod 2 is an AO vehicle), and the server. */
    void vehicle(int prod) throws Exception {
        // For example, vehicle(2) writes Bikes row idx 7 with prod 2, and a User row whose selVeh
        // points at 7, the vid that every pushed event carries.
        jsRealm("{'Bikes': {'idx': 7, 'reg': 'KA01AB1234', 'mo': 'Pulsar', 'prod': " + prod + ", 'typ': 1}, 'User': {'idx': 1, 'selVeh': 7}}");
        // Started before any url() call, so the tests' preference values hold this server's
        // addresses.
        server.start();
    }

    /** Launches MainActivity; JS is ready. */
    Activity start(int prod) throws Exception {
        vehicle(prod);
        // Launched only after the Realm file and the server exist.
        Activity activity = runner.launch(null);
        // Sends the ready event that JS would send once loaded, so JS is taken as listening when
        // the pushes arrive.
        eb("ready", null);
        return activity;
    }

    void call(String module, String method, Object... args) {
        // Builds the step {module, method, args}, with args as a JSON array in the given order.
        runner.step(new JSONObject(java.util.Map.of("module", module, "method", method, "args", new JSONArray(Arrays.asList(args)))));
    }

    void eb(String action, Object data) throws Exception {
        // The event travels as a single string argument holding {action, data}. putOpt leaves data
        // out when it is null, as it is for eb("ready", null).
        call("EventBus", "SendToNative", new JSONObject().put("action", action).putOpt("data", data).toString());
    }

    void waitMs(long ms) throws Exception {
        // A wait step lets the app's loopers and timers run for ms milliseconds.
        runner.step(new JSONObject().put("wait", ms));
    }

    /** Lets the app run until the condition holds, at most 10 s. */
    void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls in 50 ms steps and gives up after 200 of them without failing, so the assertion
        // that follows reports any timeout. For example, a condition that becomes true after 120
        // ms returns after three waits.
        for (int waited = 0; waited < 10000 && !done.call(); waited += 50) waitMs(50);
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /** The "d" of every EventBus message with this action that reached JS. */
    List<Object> toJS(String action) throws Exception {
        // Scans the whole of js on each call, so the list holds every matching message so far,
        // oldest first.
        List<Object> found = new ArrayList<>();
        for (String line : js) {
            JSONObject message = new JSONObject(line);
            // Only EB_MESSAGE events count. Their data field is itself JSON text, with the action
            // under "a" and the payload under "d".
            if (!"EB_MESSAGE".equals(message.optString("event"))) continue;
            JSONObject data = new JSONObject(message.getString("data"));
            if (data.optString("a").equals(action)) found.add(data.opt("d"));
        }
        return found;
    }

    /** One FCM data message, delivered to the app's messaging service as the Firebase stand-in does. */
    void push(String event, String... extras) throws Exception {
        // The event goes in the "notif" extra, re-serialised so that the test's single quotes
        // become valid JSON. High priority is set on every push.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("notif", new JSONObject(event).toString()).putExtra("google.priority", "high");
        // extras are read as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        if (messaging == null) messaging = Robolectric.buildService(MessagingService.class).create().get();
        // Every push calls onStartCommand on the same instance with flags 0 and startId 1.
        messaging.onStartCommand(message, 0, 1);
    }

    Notification notification(long id) {
        // Notification ids are ints, so the long id is cast. The result is null when no
        // notification with that id is posted.
        return shadowOf(nm).getNotification((int) id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text extra into the string "null".
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    String text(long id) {
        // Returns a real null when no notification is posted, so conditions such as
        // "x".equals(text(13)) stay false until the notification appears.
        return notification(id) == null ? null : text(notification(id));
    }

    static Intent intentOf(PendingIntent pendingIntent) {
        // The saved intent is the one the PendingIntent was made from, which lets the test deliver
        // it without the system.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** A notification action as the system fires it: the broadcast to NotifActionReceiver. */
    void tap(Notification n, String action) throws Exception {
        for (Notification.Action a : n.actions) {
            // Matches actions by title. Every action with that title is delivered, and a title
            // that is missing fires nothing and does not fail.
            if (a.title.toString().equals(action)) new NotifActionReceiver().onReceive(app, intentOf(a.actionIntent));
        }
        // Gives the receiver's posted work 10 ms to run.
        waitMs(10);
    }

    static long nextMidnight() {
        // The start of tomorrow in the JVM's default zone, in epoch milliseconds, which is the
        // value disable_today is expected to send as skipTill.
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static long nowSec() {
        // In seconds, like the ts field of pushed events.
        return System.currentTimeMillis() / 1000;
    }

    RecordedRequest request() throws Exception {
        // Takes the next request in arrival order, waiting up to 5 s, and fails when none arrived.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    @Test
    public void pushesAreDedupedLocalisedAckedAndStored() throws Exception {
        Activity main = start(1);
        // Two empty JSON bodies are queued before any request, so the ack and any second request
        // are both answered.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        // The ack URL reaches the native side through the EventBus.
        eb("notifAckUrl", url("/ack"));
        call("NativeBL", "initFallPrefs", "AUTH_COOKIE", "sid=1");
        long ts = nowSec();
        // Template for the pushes: %d fills t and then wts, and all of them share one ts.
        String event = "{'vid': 7, 't': %d, 'wts': %d, 'ts': " + ts + "}";
        push(String.format(event, 3, 100));
        // An exact repeat of the previous push.
        push(String.format(event, 3, 100));
        // Same wts 100 with type 2.
        push(String.format(event, 2, 100));
        // An older wts, 90.
        push(String.format(event, 1, 90));
        push("{'vid': 7, 't': 251, 'wts': 95, 'ts': " + ts + ", 'app': false}");
        push("{'t': 101, 'type': 3, 'nm': 'Offers', 'notifAnaId': 'a1'}", "google.notification.title", "Deal",
                "google.notification.body", "20% off", "google.notification.click_action", MainActivity.CUSTOM_FBSE_NOTIF);
        // Waits until the unread batch has been sent to JS.
        waitUntil(() -> !toJS("NEW_UNREAD_NOTIFS").isEmpty());

        assertEquals(1, ((JSONArray) toJS("DRIVING_EVENTS_TODAY").get(0)).length());
        // the batch goes as the text of a JSON array
        JSONArray unread = new JSONArray((String) toJS("NEW_UNREAD_NOTIFS").get(0));
        // Of the six pushes above, three are expected in the batch. The batch text is printed if
        // the count is wrong.
        assertEquals(unread.toString(), 3, unread.length());
        // the same wts with another type replaces the first in the panel, in the app's language
        Notification ignition = notification(100);
        assertEquals("Ignition off", ignition.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(ignition), text(ignition).startsWith("Vehicle KA01AB1234 was switched off.\n"));
        assertEquals("BRABENIA_NOTIF_SILENT", ignition.getChannelId());

        RecordedRequest ack = request();
        assertEquals("/ack", ack.getPath());
        assertEquals("sid=1", ack.getHeader("cookie"));
        // The ack body names only the vehicle and the wts 100.
        assertEquals("{\"data\":[{\"vid\":7,\"wts\":100}]}", ack.getBody().readUtf8());
        long[] stored = {0};
        // The read state is stored asynchronously, so the test polls until the NotifReadData row
        // for vid 7 holds wts 100.
        waitUntil(() -> {
            // The value leaves the lambda through a one-element array, because captured locals
            // must be effectively final.
            RealmHelper.read(realm -> stored[0] = realm.where(NotifReadData.class).equalTo("vid", 7).findFirst().realmGet$wts());
            return stored[0] == 100;
        });
        assertEquals(100, stored[0]);

        // the custom notification opens MainActivity, which hands it to JS
        Notification custom = null;
        // Finds the custom notification by title. If several match, the last one wins.
        for (Notification n : shadowOf(nm).getAllNotifications()) if ("Deal".equals(n.extras.getString(Notification.EXTRA_TITLE))) custom = n;
        assertEquals("20% off", text(custom));
        ((MainActivity) main).onNewIntent(intentOf(custom.contentIntent));
        // Lets the message that MainActivity queued reach js.
        runner.flush();
        assertEquals("Offers", ((JSONObject) toJS("CUSTOM_NOTIF").get(0)).getString("nm"));

        // the tile mutes the next batch; 19 more leave the 20 newest in the panel
        CustomTileService tile = Robolectric.buildService(CustomTileService.class).create().get();
        // onStartListening comes before onClick, as the system orders them, so the click acts on a
        // listening tile.
        tile.onStartListening();
        tile.onClick();
        // wts 101 to 119 makes 19 pushes of type 1.
        for (int wts = 101; wts < 120; wts++) push(String.format(event, 1, wts));
        waitUntil(() -> notification(119) != null);
        assertEquals(20, shadowOf(nm).size());
        // wts 119 is the last push, and it still goes to the silent channel while the tile's mode
        // is set.
        assertEquals("BRABENIA_NOTIF_SILENT", notification(119).getChannelId());
        tile.onTileRemoved();
        // Removing the tile puts the mode back to BRABENIA_DEFAULT. The -1 default means a missing
        // key fails the check.
        assertEquals(NotifManager.NOTIFICATION_MODE.BRABENIA_DEFAULT.ordinal(),
                app.getSharedPreferences("NOTIF_INFO", 0).getInt("customNotifMode", -1));

        // A new token is forwarded to JS as FCM_TOKEN.
        messaging.onNewToken("token-2");
        runner.flush();
        assertEquals("token-2", toJS("FCM_TOKEN").get(0));
    }

    @Test
    public void fallCountdownStopsFromTheNotificationAndTheScreen() throws Exception {
        start(1);
        // CCU holds the URL that the stop request is posted to.
        call("NativeBL", "initFallPrefs", "CCU", url("/ccu"));
        // The screen's name, phone, blood group, insurance, vehicle and contacts all come from
        // these preferences.
        call("NativeBL", "initFallPrefs", "USD", "{'fn': 'asha', 'ln': 'rao', 'mob': '9000000001', 'blod': 'O+'}");
        call("NativeBL", "initFallPrefs", "H_INS", "{'hIprov': 'Care', 'hIno': 'HI-42'}");
        call("NativeBL", "initFallPrefs", "VEH", "[{'idx': 7, 'nm': 'Pulsar', 'reg': 'KA01AB1234'}]");
        call("NativeBL", "initFallPrefs", "EMC", "[{'vid': 7, 'nm': 'Ravi', 'mob': '9000000002'}, {'vid': 8, 'nm': 'Other', 'mob': '9000000003'}]");
        // no cookie yet: Stop Call on the notification stops the countdown, with no request
        push("{'vid': 7, 't': 4, 'wts': 300, 'ts': " + nowSec() + "}");
        waitUntil(() -> notification(999) != null);
        Notification fall = notification(999);
        assertEquals("BRABENIA_FALL_CHANNEL", fall.getChannelId());
        // The countdown starts somewhere in the 30s, so the regex allows 30 to 39 seconds.
        assertTrue(text(fall), text(fall).matches("Automatic call will be initiated to emergency contacts in approximately 3[0-9] sec."));
        tap(fall, "Stop Call");
        // The text changes within tap's 10 ms wait, with no server involved.
        assertEquals("Aborting call to your emergency contacts.", text(999));

        call("NativeBL", "initFallPrefs", "AUTH_COOKIE", "sid=1");
        // The headers are held back for 1 s, so the stop request is still in flight when the
        // screen's text is checked below.
        server.enqueue(new MockResponse().setBody("{'data': 'Call stopped'}").setHeadersDelay(1, TimeUnit.SECONDS));
        long ts = nowSec();
        // A second fall event restarts the countdown on the same id 999.
        push("{'vid': 7, 't': 4, 'wts': 301, 'ts': " + ts + "}");
        waitUntil(() -> text(999).contains("approximately"));
        // the user's phone is on vibrate
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Opens the screen from the notification's full-screen intent, as the system would.
        FallActivity screen = Robolectric.buildActivity(FallActivity.class, intentOf(notification(999).fullScreenIntent)).setup().get();
        assertEquals("Asha Rao", text(screen, R.id.username));
        // Joins six views into one string so that a mismatch shows every value at once.
        assertEquals("9000000001 O+ Care HI-42 Pulsar KA01AB1234", text(screen, R.id.user_mobile_num) + " " + text(screen, R.id.user_blood_grp)
                + " " + text(screen, R.id.health_ins_prov) + " " + text(screen, R.id.health_ins_no)
                + " " + text(screen, R.id.emer_veh_mk) + " " + text(screen, R.id.emer_reg_no));
        LinearLayout contacts = screen.findViewById(R.id.contactsHolder);
        assertEquals(2, contacts.getChildCount());
        // The first contact row's first child holds the contact name.
        assertEquals("Ravi", ((TextView) ((LinearLayout) contacts.getChildAt(0)).getChildAt(0)).getText().toString());
        // the alarm: ringer on, ring at full volume, the alert sound playing
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(screen.ringtone.isPlaying());
        // Waits until the screen's own countdown text has replaced the initial text.
        waitUntil(() -> text(screen, R.id.calltext).endsWith(" sec."));
        assertTrue(text(screen, R.id.calltext), text(screen, R.id.calltext).matches("Automatic call will be initiated to emergency contacts in 3[0-9] sec."));

        screen.findViewById(R.id.stop_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitMs(10);
        // Stop puts the user's ringer back
        assertFalse(screen.ringtone.isPlaying());
        // The ringer is back to the vibrate mode that was set before the screen opened.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // one cancel request, in flight
        assertEquals("Aborting call to your emergency contacts.", text(999));
        RecordedRequest cancel = request();
        assertEquals("/ccu", cancel.getPath());
        assertEquals("sid=1", cancel.getHeader("cookie"));
        // The stop request carries the fall's ts and vid 7.
        assertEquals("{\"ts\":" + ts + ",\"vid\":7}", new JSONObject(cancel.getBody().readUtf8()).toString());
        waitUntil(() -> "Call stopped".equals(text(999)));
        // Both the screen and the notification show the server's data string.
        assertEquals("Call stopped Call stopped", text(screen, R.id.calltext) + " " + text(999));
        // Exactly one request was made, because the first stop ran before any cookie was set.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aStopAnsweredWithAnErrorPageIsReportedAndTheNextStopIsSent() throws Exception {
        start(1);
        call("NativeBL", "initFallPrefs", "CCU", url("/ccu"));
        call("NativeBL", "initFallPrefs", "AUTH_COOKIE", "sid=1");
        // The first stop gets a 502 with an HTML body and the second gets JSON, each answered 1 s
        // late.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>").setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("{'data': 'Call stopped'}").setHeadersDelay(1, TimeUnit.SECONDS));
        push("{'vid': 7, 't': 4, 'wts': 300, 'ts': " + nowSec() + "}");
        waitUntil(() -> notification(999) != null);
        tap(notification(999), "Stop Call");
        // Takes the first stop request off the server's queue.
        request();
        // An HTML error page is reported as "Error stopping call.".
        waitUntil(() -> "Error stopping call.".equals(text(999)));
        assertEquals("Error stopping call.", text(999));
        // A new fall event restarts the countdown, and the next Stop sends a new request.
        push("{'vid': 7, 't': 4, 'wts': 301, 'ts': " + nowSec() + "}");
        waitUntil(() -> text(999).contains("approximately"));
        tap(notification(999), "Stop Call");
        request();
        waitUntil(() -> "Call stopped".equals(text(999)));
        assertEquals("Call stopped", text(999));
    }

    @Test
    public void aSecondFallAlertOpensTheScreenWithItsOwnTime() throws Exception {
        start(1);
        // The first fall is backdated by 5 s, so its ts differs from the second one's.
        push("{'vid': 7, 't': 4, 'wts': 300, 'ts': " + (nowSec() - 5) + "}");
        waitUntil(() -> notification(999) != null);
        long ts = nowSec();
        push("{'vid': 7, 't': 4, 'wts': 301, 'ts': " + ts + "}");
        // The full-screen intent's "dc" extra must carry the second event's ts, not the first.
        waitUntil(() -> intentOf(notification(999).fullScreenIntent).getLongExtra("dc", 0) == ts);
        assertEquals(ts, intentOf(notification(999).fullScreenIntent).getLongExtra("dc", 0));
    }

    @Test
    public void aoFallCallsAtZero() throws Exception {
        // prod 2 makes vehicle 7 an AO vehicle.
        start(2);
        call("NativeBL", "initFallPrefs", "AO_REPORT_FALL_URL", url("/ao"));
        call("NativeBL", "initFallPrefs", "AUTH_COOKIE", "sid=1");
        server.enqueue(new MockResponse().setBody("{'data': 'Calling'}"));
        // Backdating ts by 35 s leaves only a few seconds of the countdown, as the [1-4] regex
        // expects. The event also carries a position.
        push("{'vid': 7, 't': 4, 'wts': 300, 'ts': " + (nowSec() - 35) + ", 'lat': 12.5, 'lng': 77.5}");
        waitUntil(() -> notification(999) != null);
        Notification fall = notification(999);
        assertTrue(text(fall), text(fall).matches(".* in approximately [1-4] sec."));
        // With the screen open, the report request is expected when the countdown reaches zero.
        FallActivity screen = Robolectric.buildActivity(FallActivity.class, intentOf(fall.fullScreenIntent)).setup().get();
        RecordedRequest call = request();
        assertEquals("/ao", call.getPath());
        JSONObject body = new JSONObject(call.getBody().readUtf8());
        assertEquals(7, body.getInt("vid"));
        assertEquals(12.5, body.getDouble("lat"), 0);
        waitUntil(() -> text(screen, R.id.calltext).equals("Calling"));
        assertEquals("Calling", text(screen, R.id.calltext));
        // Only one report is made.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void safeParkingPushReachesJSAndItsActionsTurnItOff() throws Exception {
        start(1);
        call("NativeBL", "initFallPrefs", "CCU", url("/ccu"));
        call("NativeBL", "initFallPrefs", "AUTH_COOKIE", "sid=1");
        call("NativeBL", "initSPPrefs", "SP_UPDATE", url("/sp"));
        // a Turn Off left from the last run comes first; its result shows on the safe-parking channel
        server.enqueue(new MockResponse().setBody("{'data': 'Skipped'}"));
        // Delivers directly the kind of Turn Off broadcast that the safe-parking action fires.
        new NotifActionReceiver().onReceive(app, new Intent().putExtra("ToggleSafeParkingButton", "ToggleSafeParking")
                .putExtra("spTyp", 1).putExtra("spId", 5).putExtra("vehIdArr", new int[] {7}).putExtra("url", url("/sp")));
        // The request body holds spId as idx, the vehicle array, spTyp and typ 4.
        assertEquals("{\"idx\":5,\"vehIdArr\":[7],\"spTyp\":1,\"typ\":4}", new JSONObject(request().getBody().readUtf8()).toString());
        // The result shows under notification id 13.
        waitUntil(() -> "Skipped".equals(text(13)));
        assertEquals("Skipped", text(13));

        long ts = nowSec();
        // The first safe-parking push carries its details inside meta.
        push("{'vid': 7, 't': 204, 'wts': 400, 'ts': " + ts + ", 'meta': {'ignition': true, 'lat': 12.5, 'lng': 77.5, 'spTyp': 2, 'tid': 5}}");
        push("{'vid': 7, 't': 4, 'wts': 401, 'ts': " + ts + "}");
        // A safe-parking push with alertTyp 1 for spId 5 at wts 402.
        push("{'vid': 7, 't': 204, 'wts': 402, 'ts': " + ts + ", 'alertTyp': 1, 'spTyp': 2, 'spId': 5}");
        push("{'vid': 7, 't': 2, 'wts': 403, 'ts': " + ts + "}");
        // Waits for the last push, whose notification is id 403.
        waitUntil(() -> notification(403) != null);
        // The JS payload holds ignition, spTyp and tid from meta, sent as spId.
        assertEquals("{\"vid\":7,\"ignition\":true,\"t\":204,\"ts\":" + ts + ",\"spTyp\":2,\"spId\":5}",
                toJS("SAFE_PARKING_ALERT").get(0).toString());
        // the general channels are made, though the safe-parking ones came first
        assertNotNull(nm.getNotificationChannel(notification(403).getChannelId()));

        Notification active = notification(402);
        assertEquals("Safe Parking Active!", active.extras.getString(Notification.EXTRA_TITLE));
        // Dismiss removes notification 402. The same Notification object's actions can still be
        // fired afterwards.
        tap(active, "Dismiss");
        assertNull(notification(402));
        server.enqueue(new MockResponse().setBody("{'data': 'Safe parking off'}"));
        // Turn Off sends its request to /sp even though the alert was dismissed.
        tap(active, "Turn Off");
        assertEquals("/sp", request().getPath());
        waitUntil(() -> "Safe parking off".equals(text(13)));
        // the fall countdown is still there to stop
        server.enqueue(new MockResponse().setBody("{'data': 'Call stopped'}"));
        // The fall from wts 401 is still under id 999.
        tap(notification(999), "Stop Call");
        assertEquals("/ccu", request().getPath());
    }

    @Test
    public void safeParkingScreenCancelsShowsTheVehicleAndDisablesToday() throws Exception {
        // the app is in the background: the alert comes full screen
        vehicle(1);
        app.getSharedPreferences("FALL_ACTIVITY_INFO", 0).edit().putString("CCU", url("/ccu")).putString("AUTH_COOKIE", "sid=1").commit();
        app.getSharedPreferences("SP_INFO", 0).edit().putString("SP_UPDATE", url("/sp")).commit();
        long ts = nowSec();
        push("{'vid': 7, 't': 204, 'wts': 500, 'ts': " + ts + ", 'meta': {'ignition': false, 'lat': 12.5, 'lng': 77.5, 'spTyp': 2, 'tid': 5}}");
        waitUntil(() -> notification(13) != null);
        Notification alert = notification(13);
        // The safe-parking countdown is in the 20s.
        assertTrue(text(alert), text(alert).matches("Automatic call will be initiated to you in approximately 2[0-9] sec."));
        Intent fullScreen = intentOf(alert.fullScreenIntent);
        // Opens the screen from the alert's full-screen intent, as the system would.
        SafeParkingActivity screen = Robolectric.buildActivity(SafeParkingActivity.class, fullScreen).setup().get();
        // the alert rings: vibrate mode would mute the ring stream
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager.class).getRingerMode());
        assertEquals("KA01AB1234 Pulsar", text(screen, R.id.veh_reg) + " " + text(screen, R.id.vehMo));
        assertEquals("Motion sensed (Possibly being towed)", text(screen, R.id.alert_info));
        assertEquals("The bike's engine is off, but it's moving. \nPlease reach out to vehicle immediately", text(screen, R.id.veh_info));
        // The vehicle image is checked through the resource id its drawable was created from.
        assertEquals(R.drawable.two_wheeler, shadowOf(((ImageView) screen.findViewById(R.id.veh_img)).getDrawable()).getCreatedFromResId());
        waitUntil(() -> text(screen, R.id.call_init).startsWith("Call will be Initiated in"));
        assertTrue(text(screen, R.id.call_init), text(screen, R.id.call_init).matches("Call will be Initiated in: 0:2[0-9]"));

        server.enqueue(new MockResponse().setBody("{'data': 'Cancelled'}"));
        screen.findViewById(R.id.cancel_call).performClick();
        RecordedRequest cancel = request();
        // Unlike the fall stop, this body also carries t 204.
        assertEquals("/ccu sid=1 {\"ts\":" + ts + ",\"vid\":7,\"t\":204}",
                cancel.getPath() + " " + cancel.getHeader("cookie") + " " + new JSONObject(cancel.getBody().readUtf8()));
        // The screen finishes as soon as Cancel is pressed, before the server answers.
        assertTrue(screen.isFinishing());
        waitUntil(() -> "Cancelled".equals(text(13)));

        // The same full-screen intent opens a fresh screen.
        SafeParkingActivity second = Robolectric.buildActivity(SafeParkingActivity.class, fullScreen).setup().get();
        second.findViewById(R.id.show_location).performClick();
        Intent shown = shadowOf(second).getNextStartedActivity();
        // Show Location starts the navigate action with vid 7. The -1 default makes a missing
        // extra fail.
        assertEquals(MainActivity.NAVIGATE_TO_VEH_LOC + " 7", shown.getAction() + " " + shown.getIntExtra("vid", -1));

        server.enqueue(new MockResponse().setBody("{'data': 'Off for today'}"));
        // A third fresh screen, for Disable Today.
        SafeParkingActivity third = Robolectric.buildActivity(SafeParkingActivity.class, fullScreen).setup().get();
        third.findViewById(R.id.disable_today).performClick();
        RecordedRequest off = request();
        assertEquals("/sp", off.getPath());
        JSONObject body = new JSONObject(off.getBody().readUtf8());
        // skipTill is the next local midnight.
        assertEquals(nextMidnight(), body.getLong("skipTill"));
        // The body also holds the vehicle array, the spTyp 2 and spId 5 from the alert.
        assertEquals("[7] 2 5", body.getJSONArray("vehIdArr") + " " + body.getInt("spTyp") + " " + body.getInt("idx"));
        waitUntil(() -> "Off for today".equals(text(13)));
        assertEquals("Off for today", text(13));
    }

    @Test
    public void holdingBothVolumeKeysTogglesFallDetection() throws Exception {
        // Location permission and an enabled GPS provider are set before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(1);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Registers the three motion sensors, each with a 25000 microsecond minimum delay.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMinDelay(25000);
            shadowOf(sensors).addSensor(sensor);
        }
        // Sets vehicle 7 as the default for fall detection.
        call("NativeBL", "setDefaultFFVid", 7);
        PocketACS acs = Robolectric.buildService(PocketACS.class).create().get();
        // Connects the accessibility service, and the 300 ms wait lets it finish setting up.
        acs.onServiceConnected();
        waitMs(300);
        // another key, pressed and released, toggles nothing
        long t = SystemClock.uptimeMillis();
        acs.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        acs.onKeyEvent(new KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        // Waits 3.5 s after a non-volume key so that any hold-based toggle would have had time to
        // fire.
        waitMs(3500);
        // fdStatus is still false, which is also the default when the key is absent.
        assertFalse(app.getSharedPreferences("fallDetectionPref", 0).getBoolean("fdStatus", false));
        // both volume keys held, with the held key's auto-repeat
        t = SystemClock.uptimeMillis();
        // Volume down and then volume up 10 ms later, followed by a repeat of volume up (repeat
        // count 1) at 500 ms.
        acs.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        acs.onKeyEvent(new KeyEvent(t, t + 10, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        acs.onKeyEvent(new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1));
        waitMs(3000);
        // The toggle has to set fdStatus to true.
        waitUntil(() -> app.getSharedPreferences("fallDetectionPref", 0).getBoolean("fdStatus", false));
        // Asks the service for its status, and the answer comes back to JS as FD_STATUS.
        call("EventBus", "SendToService", "{\"action\": \"getFdStatus\"}");
        waitUntil(() -> !toJS("FD_STATUS").isEmpty());
        // Exactly one answer, true, is expected. Everything sent to JS is printed on failure.
        assertEquals(js.toString(), Arrays.asList(true), toJS("FD_STATUS"));
    }

    @Test
    public void labelsMatchTheWholeKey() throws Exception {
        // Reads the bundled label file, a JSON text with a classes array.
        JSONObject labels = new JSONObject(new String(app.getAssets().open("language.realm").readAllBytes(), "UTF-8"));
        // Adds a row MONTH_AB_10 with "Nav" to the class at index 1.
        labels.getJSONArray("classes").getJSONObject(1).getJSONArray("objects").put(new JSONObject().put("key", "MONTH_AB_10").put("res", "Nav"));
        // The edited copy is written to the app's files directory, beside default.realm.
        Files.write(new File(app.getFilesDir(), "language.realm").toPath(), labels.toString().getBytes("UTF-8"));
        HashMap<String, String> months = Utils.getCalendarResources("hi", true, false);
        // MONTH_AB_1 is a prefix of MONTH_AB_10. "Feb" for key 1 shows that its lookup is not
        // taken over by the added row.
        assertEquals("Feb Nav", months.get("MONTH_AB_1") + " " + months.get("MONTH_AB_10"));
    }
}
