/*
 * Robolectric tests that call NativeBL's methods as JS would, through JSRunner, and check their
 * effect on shadowed Android services. These cover location status and settings, system settings
 * screens, notifications, shared preferences, geocoding, cookies, browser and share intents,
 * window flags and the messaging token. js collects the lines the bridge sends to JS; call()
 * clears it, sends one module call and returns the first callback's arguments. start() runs before
 * each test, keeping the launch lines in launched and draining intents the launch started, so
 * started() later reads only intents the test caused.
 */
package com.brabenia.nativebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import com.brabenia.JSRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** NativeBL's jobs for the other parts of the app, as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeBLJobsTest {
    /**
     * Every bridge line meant for JS lands here through the runner's callback; call() and
     * fcmToken() clear it, so it holds only lines since the last clear.
     */
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Copy of the lines sent during launch, taken before any call clears js; storeAndMisc reads
     * the module's constants from it.
     */
    private List<String> launched;

    @Before
    public void start() throws Exception {
        activity = runner.launch(null);
        launched = new ArrayList<>(js);
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** Calls NativeBL's method; returns its callback's arguments (null if none came). */
    private JSONArray call(String method, Object... args) throws Exception {
        // Clearing first means a callback found below belongs to this call.
        js.clear();
        runner.step(new JSONObject().put("module", "NativeBL").put("method", method).put("args", new JSONArray(args)));
        // Only the first callback line counts. When none came, no error line may have come either,
        // so a method that answers later still passes with null.
        for (String line : js) if (line.startsWith("{\"callback\"")) return new JSONObject(line).getJSONArray("args");
        assertFalse(js.toString(), js.toString().contains("\"error\""));
        return null;
    }

    /**
     * Pops the next intent started through the application, or null when none is left; each use
     * consumes one.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void locationStatusAndSettingsResolution() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With GPS on but fine location not granted, the status is 2; granting the permission
        // turns it to 0.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("[2]", call("getLMStatus").toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("[0]", call("getLMStatus").toString());

        // GPS off: the location settings open for a result, and the user turning GPS on starts it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // No callback comes at once, because the status arrives only after the settings screen
        // returns a result.
        assertNull(call("enableLocation"));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is turned on before the result comes back, so the status sent then is 0. The wait
        // lets that callback reach js, which call() left uncleared.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        runner.step(new JSONObject().put("wait", 10));
        assertTrue(js.toString(), js.toString().contains("\"args\":[0]"));
    }

    @Test
    public void settingsScreensAndPermissions() throws Exception {
        call("ignoreBatteryOptimisation");
        // The dialog belongs to the modules thread, where its button's listener runs.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent battery;
        // Polls up to 200 times, stepping 50 ms each (about 10 s), until the listener's thread has
        // started the battery screen.
        for (int i = 0; (battery = started()) == null && i < 200; i++) runner.step(new JSONObject().put("wait", 50));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(Uri.parse("package:com.brabenia"), battery.getData());

        // Without overlay permission the call answers requested and opens the settings for a
        // result; the started() after it discards one application-level intent so later started()
        // calls line up with their own calls.
        assertEquals("[\"requested\"]", call("checkAndRequestOverlayPermission").toString());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        started();
        // With overlays allowed, the same call answers granted.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("[\"granted\"]", call("checkAndRequestOverlayPermission").toString());

        assertEquals("[false]", call("checkAccessibilityService").toString());
        // Listing the app's PocketACS component among the enabled services is what turns the check
        // to true.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.brabenia/com.brabenia.PocketACS");
        assertEquals("[true]", call("checkAccessibilityService").toString());

        call("openAccessibilitySetting");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
        call("navigateToBluetoothSettings");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
        call("navigateToInternetSettings");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().getAction());
        call("navigateToAppSettings");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.brabenia"), details.getData());
        call("openAppNotificationSettings");
        Intent notifications = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.brabenia", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        call("openNotificationChannelSettings", "rides");
        Intent channel = started();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("rides", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // Notifications start enabled in the shadow; disabling them in the manager flips the
        // answer.
        assertEquals("[true]", call("isNotificationEnabled").toString());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("[false]", call("isNotificationEnabled").toString());
    }

    /**
     * Builds a notification on channel events whose extras carry vid and id; the small icon is
     * required for the build.
     */
    private static Notification notification(Context context, int vid, long id) {
        Bundle extras = new Bundle();
        extras.putInt("vid", vid);
        extras.putLong("id", id);
        return new Notification.Builder(context, "events").setSmallIcon(android.R.drawable.ic_dialog_info).setExtras(extras).build();
    }

    /**
     * Sorted so the asserts don't depend on the order the manager lists notifications in.
     */
    private List<Integer> active(NotificationManager nm) {
        List<Integer> ids = new ArrayList<>();
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) ids.add(n.getId());
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void notificationsAreCancelled() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Four notifications: ids 5 and 6 for vids 7 and 8, id 9 under the dealer chat tag, and id
        // 10 with vid 0.
        nm.notify(5, notification(app, 7, 5));
        nm.notify(6, notification(app, 8, 6));
        nm.notify("USER_DEALERCONNECT_CHAT_NOTIFICATION", 9, notification(app, 0, 0));
        nm.notify(10, notification(app, 0, 0));

        // Worked: vid 7 removes only id 5; the tag removes 9; id 6 goes by its id; vid 0 then
        // removes 10, leaving none.
        call("cancelNotif", 7);
        assertEquals("[6, 9, 10]", active(nm).toString());
        call("cancelDealerChatNotifs");
        assertEquals("[6, 10]", active(nm).toString());
        call("cancelNotifWithId", 6);
        assertEquals("[10]", active(nm).toString());
        call("cancelNotif", 0);
        assertEquals("[]", active(nm).toString());
    }

    @Test
    public void prefsForOtherParts() throws Exception {
        // Each call writes one value into its own preferences file; the asserts read them back
        // with mode 0, which is MODE_PRIVATE.
        call("initFallPrefs", "countdown", "30");
        call("initSPPrefs", "countdown", "20");
        call("setDefaultFFVid", 7);
        call("switchTheme", "dark");
        assertEquals("30", app.getSharedPreferences("FALL_ACTIVITY_INFO", 0).getString("countdown", null));
        assertEquals("20", app.getSharedPreferences("SP_INFO", 0).getString("countdown", null));
        assertEquals(7, app.getSharedPreferences("fallDetectionPref", 0).getInt("def_FFVid", 0));
        assertEquals("dark", app.getSharedPreferences("THEME_PREF", 0).getString("selectedTheme", null));
    }

    @Test
    public void geocoderCookiesAndBrowser() throws Exception {
        // A found address comes back split into line1 and line2 with its coordinates; an unmatched
        // string, or the point 0, 0, gives a callback with one empty object.
        JSONObject found = call("getAddressDetailsFromString", "MG Road").getJSONObject(0);
        assertEquals("MG Road", found.getString("line1"));
        assertEquals("Bengaluru 560001", found.getString("line2"));
        assertEquals(12.9756, found.getDouble("lat"), 0);
        assertEquals("[{}]", call("getAddressDetailsFromString", "Nowhere").toString());
        JSONObject address = call("getAddressForLatLng", new JSONObject("{'lat': 12.975, 'lng': 77.606}")).getJSONObject(0);
        assertEquals("Bengaluru", address.getString("city"));
        assertEquals("560001", address.getString("postalCode"));
        assertEquals("[{}]", call("getAddressForLatLng", new JSONObject("{'lat': 0, 'lng': 0}")).toString());

        // This cookie's value itself holds an equals sign, and the result keeps everything after
        // the first one, abc=1, as the session value.
        CookieManager.getInstance().setCookie("https://example.com", "session=abc=1");
        CookieManager.getInstance().setCookie("https://example.com", "theme=dark");
        JSONObject cookies = call("getCookie", "https://example.com").getJSONObject(0);
        assertEquals("abc=1", cookies.getString("session"));
        assertEquals("dark", cookies.getString("theme"));
        call("clearAllCookies");
        assertEquals("[{}]", call("getCookie", "https://example.com").toString());

        // With no browser package installed, the answer is false and -1. Once it is installed with
        // versionName 120.0.6099.43, the answer is true and 120, the part before the first dot.
        // The started intent then targets that package with the URL as data.
        assertEquals("[false,-1]", call("openInChrome", "https://example.com/plans").toString());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        shadowOf(app.getPackageManager()).installPackage(chrome);
        assertEquals("[true,120]", call("openInChrome", "https://example.com/plans").toString());
        Intent browser = started();
        assertEquals("com.android.chrome", browser.getComponent().getPackageName());
        assertEquals(Uri.parse("https://example.com/plans"), browser.getData());
    }

    /** The FCM token that JS asks for. */
    private String fcmToken() throws Exception {
        // Asks over EventBus, as JS does, then polls up to 100 rounds of 50 ms for an event whose
        // data holds FCM_TOKEN and returns its d; clearing between rounds means each line is
        // parsed once.
        js.clear();
        runner.step(new JSONObject("{'module': 'EventBus', 'method': 'SendToNative', 'args': ['{\"action\":\"getFCMToken\"}']}"));
        for (int i = 0; i < 100; i++) {
            for (String line : js) {
                JSONObject message = new JSONObject(line);
                if (message.has("event") && message.getString("data").contains("FCM_TOKEN")) return new JSONObject(message.getString("data")).getString("d");
            }
            js.clear();
            runner.step(new JSONObject().put("wait", 50));
        }
        throw new AssertionError("no FCM token");
    }

    @Test
    public void storeAndMisc() throws Exception {
        // The module's constants, as JS read them when the bridge started.
        JSONObject deviceInfo = null;
        // The last NativeBL constants line seen during launch supplies deviceInfo; if none came,
        // it stays null and the next line fails.
        for (String line : launched) {
            JSONObject message = new JSONObject(line);
            if ("NativeBL".equals(message.optString("constants"))) deviceInfo = message.getJSONObject("values").getJSONObject("deviceInfo");
        }
        assertEquals("Android", deviceInfo.getString("systemName"));
        assertEquals(Build.MODEL, deviceInfo.getString("model"));
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), deviceInfo.getString("appName"));

        // These calls are checked only for raising no error line without a callback; in-app review
        // answers with no arguments.
        call("checkForAppUpdate", false);
        call("finishDownloadedUpdate");
        assertEquals("[]", call("openInAppReview").toString());

        // The digest comes back as Base64 text ending in a line break; an unknown algorithm name
        // answers with no arguments.
        assertEquals("[\"W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=\\n\"]",
                call("hmac", "what do ya want for nothing?", "Jefe", "HmacSHA256").toString());
        assertEquals("[]", call("hmac", "data", "key", "HmacNone").toString());
        call("initializeSMSRetriever");
        // No line naming the method, such as an error about it, may reach JS.
        assertFalse(js.toString(), js.toString().contains("initializeSMSRetriever"));

        String token = fcmToken();
        // Asking twice without a reset returns the same token.
        assertEquals(token, fcmToken());
        call("resetFCMInstanceId");
        String next = token;
        // The token is deleted on a thread of its own; JS asks again until a new one comes.
        for (int i = 0; i < 40 && next.equals(token); i++) next = fcmToken();
        assertFalse(token.equals(next));

        call("addScreenOnFlag");
        // The flag is set and cleared on the activity's window, checked by masking its flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("clearScreenOnFlag");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        call("showExportedRides");
        // Opens a viewer by the image type; no particular URI is asserted.
        Intent gallery = started();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        File image = new File(app.getCacheDir(), "ride.png");
        // A one-byte file in the cache directory is enough. It is shared as a content URI from the
        // app's provider under its cache path, inside a chooser that carries the message as text.
        java.nio.file.Files.write(image.toPath(), new byte[] {1});
        call("shareImage", image.getPath(), new JSONObject("{'message': 'My ride', 'title': 'Share ride'}"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.brabenia.provider/cache/ride.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("My ride", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
