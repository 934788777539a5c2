/*
 * Robolectric test of the app's start. It launches MainActivity with a navigation intent, then
 * plays JS steps through JSRunner and checks which EventBus messages reached JS. After that it
 * delivers a new intent, turns on fall detection through the bound service, and closes the
 * activity. It expects a notification with id 100 to have been posted.
 */
package com.brabenia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The app's start: MainApplication, MainActivity with its intents, and the service binding. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Collects every JSON line that the runner hands out, including JS messages and log lines;
     * reached scans it, and clear resets it between phases.
     */
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);

    private void play(String step) throws Exception {
        runner.step(new JSONObject(step));
    }

    /**
     * Each line is parsed, only EB_MESSAGE events count, and their data is itself a JSON string
     * holding a and d. d is compared through String.valueOf, so a missing d or a JSON null matches
     * "null", and {"vid":7} matches the object that the vid extra becomes.
     */
    private boolean reached(String action, String data) throws Exception {
        for (String line : js) {
            JSONObject message = new JSONObject(line);
            if (!"EB_MESSAGE".equals(message.optString("event"))) continue;
            JSONObject eb = new JSONObject(message.getString("data"));
            if (eb.optString("a").equals(action) && String.valueOf(eb.opt("d")).equals(data)) return true;
        }
        return false;
    }

    @Test
    public void launchIntentsReachJSAndTheServiceIsBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The action and a vid extra of 7 are expected to reach JS as NAVIGATE_TO_VEH_LOC with
        // {"vid":7}.
        Intent launch = new Intent(app, MainActivity.class).setAction(MainActivity.NAVIGATE_TO_VEH_LOC).putExtra("vid", 7);
        Activity activity = runner.launch(launch);
        // the launch intent is handed on a second after onCreate, and held until JS is ready
        play("{'wait': 1100}");
        // The ready action from JS is what releases the held launch intent.
        play("{'module': 'EventBus', 'method': 'SendToNative', 'args': ['{\"action\":\"ready\"}']}");
        assertTrue(js.toString(), reached("NAVIGATE_TO_VEH_LOC", "{\"vid\":7}"));
        // By this point the launch has created language.realm under the app's files directory.
        assertTrue(new File(app.getApplicationInfo().dataDir, "files/language.realm").isFile());

        // a new intent is handled at once
        js.clear();
        ((MainActivity) activity).onNewIntent(new Intent(MainActivity.MC_NOTIF_TAP));
        // onNewIntent is called directly, outside a runner step, so flush is needed to move what
        // it sent into js.
        runner.flush();
        assertTrue(js.toString(), reached("MC_NOTIF_TAP", "null"));

        // with fall detection on, closing the activity asks the bound service for the app-kill notice
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission, an enabled GPS provider and the three sensors below are the
        // conditions the test sets up before starting fall detection.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            // Sensor min delay is given in microseconds, so 25000 is 25 ms.
            shadowOf(sensor).setMinDelay(25000);
            shadowOf(sensors).addSensor(sensor);
        }
        // Sent to the service rather than to native, with vid 7.
        play("{'module': 'EventBus', 'method': 'SendToService', 'args': ['{\"action\":\"startFd\",\"data\":{\"vid\":7}}']}");
        play("{'wait': 300}");
        // Pause, stop and destroy, then a wait so that the service's work can run.
        runner.close();
        play("{'wait': 300}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // js is the failure message, so a failed assertion shows everything that reached JS.
        assertNotNull(js.toString(), shadowOf(nm).getNotification(100));
    }
}
