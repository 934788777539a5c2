/*
 * Runs a long-lived service that turns JSON messages arriving through the AppService channel into
 * calls on a PocketFeatDriver, and sends replies back as JSON strings to "EventBus". Every message
 * is handed to mainHandler, whose looper belongs to a background thread. The driver is therefore
 * created, used and told to show its app-kill notification on that one thread, in the order the
 * posts arrive. Because the driver is built by a post from onCreate, any message posted afterwards
 * finds it already set. When the task is removed, an alarm restarts the service about a second
 * later.
 */
package com.brabenia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.brabenia.falldetection.SensorBase;
import com.brabenia.rpc.AppService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class BackgroundService extends AppService {
    private static final String TAG = BackgroundService.class.getCanonicalName();
    /**
     * Set on the handler thread by the post in onCreate and null until that post runs.
     * onTaskRemoved runs on the caller's thread, which is why it checks for null.
     */
    private PocketFeatDriver pDriver;

    /**
     * The anonymous HandlerThread subclass starts itself in its initializer, so getLooper returns
     * a live looper when the field is set. Every post from this class runs one at a time on that
     * low-priority thread.
     */
    public final Handler mainHandler = new Handler(new HandlerThread("BackgroundServiceThread", Process.THREAD_PRIORITY_BACKGROUND) {{start();}}.getLooper());

    @Override
    public String getName() {
        return "BGService";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pDriver = new PocketFeatDriver(BackgroundService.this);
            }
        });
    }

    @Override
    public void onDestroy() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pDriver.showNotifForAppKill();
            }
        });
        // quitSafely still runs messages already due, so the notification post above executes
        // before the looper stops; posts made after this point are not run.
        mainHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public void onConnect(String from) {
        Log.d(TAG, "onConnect, who: " + from);
    }

    /**
     * Wraps the string under the key "data", the same key onMessage reads, and sends it to the
     * "EventBus" endpoint.
     */
    public void broadcastData(String data) {
        Bundle b = new Bundle();
        b.putString("data", data);
        this.send("EventBus", b);
    }

    /**
     * Runs on the handler thread and expects a JSON object with an "action" string and, for most
     * actions, a "data" object; an unknown action does nothing. A missing "data" object or field
     * makes the getters throw, and every exception is logged here instead of escaping. For
     * example, {"action":"startFd"} without "data" only logs an error.
     */
    private void processMsg(String data) {
        if (data == null) return;
        try {
            JSONObject json = new JSONObject(data);
            String action = json.optString("action");
            JSONObject eventData = json.optJSONObject("data");

            if (action.equals("saveAppEPHost")) {
                SharedPreferences settings = BackgroundService.this.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
                // A missing "host" stores null. commit writes synchronously, before the next
                // queued message is handled.
                settings.edit().putString("appEPHost", json.optString("host", null)).commit();
            } else if (action.equals("getFdStatus")) {
                broadcastData(new JSONObject().put("a", "FD_STATUS").put("d", pDriver.getFDStatus()).toString());
            } else if (action.equals("startFd")) {
                pDriver.startFd(eventData.getInt("vid"), "bs");
            } else if (action.equals("stopFd")) {
                pDriver.stopFd();
            } else if (action.equals("startLocUpdates")) {
                pDriver.startLocUpdates(eventData.getLong("locReqInterval"));
            } else if (action.equals("stopLocUpdates")) {
                pDriver.stopLocUpdates();
            } else if (action.equals("startLocShare")) {
                pDriver.startLocShare(eventData.getInt("vid"));
            } else if (action.equals("stopLocShare")) {
                pDriver.stopLocShare();
            } else if (action.equals("refreshNativeRide")) {
                pDriver.refreshNativeRides();
            } else if (action.equals("checkSensors")) {
                // A throwaway SensorBase is made only to test whether the sensors start; its
                // result is broadcast and it is destroyed right after.
                SensorBase base = new SensorBase(this);
                boolean sensorRes = base.initSensors();
                broadcastData(new JSONObject().put("a", "CHECK_SENSOR_RES").put("d", sensorRes).toString());
                base.destroy();
            } else if (action.equals("logoutCleanData")) {
                pDriver.stopAll();
            } else if (action.equals("showAppKillNotif")) {
                pDriver.showNotifForAppKill();
            } else if (action.equals("cancelAppKillNotif")) {
                pDriver.cancelAppKillNotif();
            } else if (action.equals("checkWakeLock")) {
                pDriver.checkWakeLock();
            }else if (action.equals("saveFallSensitivity")) {
                pDriver.saveFDSentivity((float)eventData.getDouble("fds"));
            }else if (action.equals("ACSFallCmd")) {
                // Toggles fall detection: it stops detection when running, and otherwise starts it
                // for the "defVid" vehicle with the "acsFallReq" source.
                if(pDriver.getFDStatus()){
                    pDriver.stopFd();
                }else{
                    pDriver.startFd(eventData.getInt("defVid"), "acsFallReq");
                }
            }
        } catch ( Exception e) {
            Log.e(TAG, "onMessageEvent err", e);
        }
    }

    @Override
    public void onDisconnect(String from) {
      
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "BackgroundService onStartCommand "+intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    
        try{
            // Request code 1001 with FLAG_IMMUTABLE identifies the PendingIntent that restarts
            // this service. The alarm fires about one second of elapsed realtime later and can
            // wake the device.
            PendingIntent service = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), BackgroundService.class), PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, service);
            
            if(pDriver != null){
                pDriver.showNotifForAppKill();
            }
    
        }catch(Exception ex){
            Log.e(TAG, "Alarm Exception"+ex);
        }
    }
    
    @Override
    public void onMessage(String from, Bundle bundle) {
        // The string is read on the caller's thread and parsing is deferred to mainHandler, so
        // messages are processed one at a time in arrival order.
        final String data = bundle.getString("data");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processMsg(data);
            }
        });
    }

    private void printSettings() {
        File dir = new File(getApplicationInfo().dataDir + "/shared_prefs/");
        File[] files = dir.listFiles();
        for (File file : files) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "file iter err: ",e);
            }
        }
    }

    /**
     * Joins all lines with a newline after each, so non-empty input always ends with a newline;
     * closing the reader also closes the given stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
