/*
 * React Native module registered as "EventBus" that carries JSON strings between JS and native
 * code. JS calls SendToNative, and processNativeString dispatches on the "action" key. Replies and
 * service messages go back as "EB_MESSAGE" events through emitToJS, which queues them until JS has
 * sent "ready". At construction it starts BackgroundService and binds to it on the worker thread,
 * forwarding service messages to JS. It also relays LocationUtil updates as USER_LOC events and
 * lazily connects to MapCaptureService, pooling messages sent before that link is up.
 */
package com.brabenia.eb;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.brabenia.AppDataManager;
import com.brabenia.BackgroundService;
import com.brabenia.MainApplication;
import com.brabenia.MapCaptureService;
import com.brabenia.NotifManager;
import com.brabenia.ThreadManager;
import com.brabenia.db.RealmHelper;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.location.LocationUpdateCallback;
import com.brabenia.location.LocationUtil;
import com.brabenia.location.LocationUtilBasic;
import com.brabenia.nativerides.RideRecord;
import com.brabenia.rpc.AppServiceClient;
import com.brabenia.rpc.Callbacks;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Module extends ReactContextBaseJavaModule implements LocationUpdateCallback, Callbacks.ServiceClient {
    public static final String NAME = "EventBus";
    private static String TAG = Module.class.getName();

    private ReactApplicationContext reactContext;
    /**
     * Points at the latest constructed module and is cleared in invalidate; emitToJS uses it to
     * choose between the static queue, the instance queue and emitting directly.
     */
    private static Module currentInstance;
    private LocationUtil lc = null;
    /**
     * False until JS sends "ready", and reset by reBootAPP, so messages go into intentDataArr
     * while the JS side cannot listen yet.
     */
    private boolean registered = false;
    private JSONObject loc = new JSONObject();
    /**
     * Wraps the same loc object, so onNewLoc only rewrites loc's fields and serialises this
     * wrapper as {"d": loc, "a": "USER_LOC"}.
     */
    private JSONObject locObj = new JSONObject() {{
        try {
            put("d", loc);
            put("a", "USER_LOC");
        } catch (JSONException e) {
            Log.e(TAG, "locObj error", e);
        }
    }};
    private ArrayList<String> intentDataArr = new ArrayList<>();

    /**
     * Holds messages emitted while no module instance exists; the "ready" action flushes and
     * clears it.
     */
    static ArrayList<String> staticIntentDataArr = new ArrayList<>();

    /**
     * Written by the worker thread and read from JS-called methods, so each reader copies it to a
     * local before the null check.
     */
    private volatile AppServiceClient bsClient;
    /**
     * Looked up on the first emitData call and reused afterwards.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter emitter = null;
    /**
     * Sent in place of speed, bearing, altitude or accuracy when the Location has none.
     */
    private final static float ZERO_FLOAT = 0;

    private AppServiceClient mcClient;
    private boolean isMCconnected = false;
    /**
     * Messages given to SendToMCService before the MapCaptureService connection reports onConnect.
     */
    private List<String> MCdataPool = new ArrayList<>();

    Module(ReactApplicationContext rc) {
        // A failure to start BackgroundService is only recorded, so the module is still built and
        // the binding below is still attempted.
        super(rc);
        reactContext = rc;
        try{
            rc.startService(new Intent(rc, BackgroundService.class));
        }catch (Exception e){
            Crashlytics.recordNativeException(e);
        }
        lc = new LocationUtil(rc, this);
        currentInstance = this;

        //bind to the background service on the worker thread
        ThreadManager.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // Passing Module.this routes the service's onConnect, onDisconnect and onMessage
                // callbacks to this module.
                bsClient = new AppServiceClient(getName(), reactContext, new ComponentName(reactContext, BackgroundService.class), Module.this);
            }
        });
    }

    @ReactMethod
    public void SendToService(String d) {
        Bundle b = new Bundle();
        b.putString("data", d);
        // Before the worker has made the client, the service is not connected yet, so the
        // message is dropped as send would drop it.
        AppServiceClient client = bsClient;
        if (client != null) client.send(b);
    }

    @ReactMethod
    public void cleanAppData(final ReadableArray rides, final Callback callback) {
        // The order matters: the service link is dropped and the service stopped before its data
        // is cleaned. Notifications are then cleared, the link is reopened and the FCM token reset
        // before JS is called back; with no client yet, both connect steps are skipped.
        AppServiceClient client = bsClient;
        if (client != null) client.disconnect();
        reactContext.stopService(new Intent().setComponent(new ComponentName(reactContext, BackgroundService.class)));
        AppDataManager.cleanData(rides, reactContext);
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if (client != null) client.connect();
        resetFCMInstanceId();
        callback.invoke();
    }

    public static void resetFCMInstanceId() {
        // The deletion runs on its own thread and nobody waits for it, so cleanAppData invokes its
        // callback before the token is gone.
        Thread fcmTokenResetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().deleteToken();
            }
        });
        fcmTokenResetThread.start();
    }

    @ReactMethod
    public void SendToNative(final String data) {
        // Null input is ignored, and any parse or handler exception is logged here rather than
        // reaching JS.
        if (data == null) return;
        try {
            processNativeString(data);
        } catch (Exception e) {
            Log.e(TAG, "SendToNative", e);
        }
    }

    public void reBootAPP() {
        // Runs on the UI thread because recreating the activity must happen there.
        reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReactActivity mainActivity = (ReactActivity) getCurrentActivity();
                // After doJSUpdate has written a new bundle, clearing the host makes the recreated
                // activity build a fresh React instance instead of reusing the running one.
                if (jsUpdated) {
                    ReactNativeHost host = ((MainApplication) mainActivity.getApplication()).getReactNativeHost();
                    host.clear();
                }
                jsUpdated = false;
                // The reloaded JS has to send "ready" again, so until then emitToJS queues
                // messages.
                registered = false;
                mainActivity.recreate();
            }
        });
    }

    private void processNativeString(String data) throws Exception {
        // Input is a JSON object with "action", "data" and "displayMsg"; missing keys become empty
        // strings, and an unknown action does nothing.
        JSONObject ndata = new JSONObject(data);
        String action = ndata.optString("action", "");
        String dt = ndata.optString("data", "");
        String displayMsg = ndata.optString("displayMsg", "");
        if (action.equals("COOKIE_FLUSH"))
            CookieManager.getInstance().flush();
        else if (action.equals("reload")) {
            // Only this exact data value shows a non-cancellable dialog whose one button restarts;
            // any other reload restarts at once.
            if (dt.equals("Non-Fatal Exception")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(reactContext.getCurrentActivity());
                alert.setMessage(displayMsg);
                alert.setCancelable(false);
                alert.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reBootAPP();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            } else
                reBootAPP();
        } else if (action.equals("clearSplash")) {
            reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Replaces the splash background with white; any failure, such as no
                        // current activity, is silently ignored.
                        reactContext.getCurrentActivity().getWindow().getDecorView().setBackground(new ColorDrawable(Color.WHITE));
                    } catch (Exception e) {
                    }
                }
            });
        } else if (action.equals("ready")) {
            // Set before flushing so that anything emitted from now on goes straight to JS; the
            // instance queue is sent first, then the static one, and both are cleared.
            registered = true;
            for (String dataObj : intentDataArr)
                emitData(dataObj);
            for (String dataObj : staticIntentDataArr)
                emitData(dataObj);
            staticIntentDataArr.clear();
            intentDataArr.clear();
        } else if (action.equals("chkNet")) {
            JSONObject msg = new JSONObject();
            msg.put("a", "CHECK_INTERNET");
            InetAddress ia = null;
            try {
                // Resolves the host named in "data", using the fallback host only when the key is
                // absent. The lookup runs on the calling thread, and if it fails the reply carries
                // no "d".
                ia = InetAddress.getByName(ndata.optString("data", "checkhost.example"));
            } catch (Exception e) {
            }
            if (ia != null) msg.put("d", ia.getHostAddress());
            emitData(msg.toString());
        } else if (action.equals("getFCMToken")) {
            // The token arrives asynchronously as an FCM_TOKEN message; if fetching it fails,
            // nothing is sent to JS.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    try {
                        JSONObject j = new JSONObject();
                        j.put("a", "FCM_TOKEN");
                        j.put("d", task.getResult());
                        emitData(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (action.equals("jsup")) {
            doJSUpdate(ndata);
        } else if (action.equals("notifAckUrl")) {
            NotifManager.initHost(ndata.optString("data"));
        } else if (action.equals("startLocUpdates")) {
            // Interval in milliseconds from "data", 60000 when it is missing or not a number.
            lc.startLocationUpdates(ndata.optLong("data", 60000));
        } else if (action.equals("stopLocUpdates")) {
            lc.stopLocationUpdates();
        } else if (action.equals("getRideHist")) {
            JSONObject rideData = ndata.optJSONObject("data");
            // A missing "data" object, or a "typ" outside RideType's ordinal range, throws here
            // and is logged by SendToNative.
            sendAppRideStats(rideData.optLong("rid"), rideData.optInt("vid"), RideRecord.RideType.values()[rideData.optInt("typ")]);
        } else if (action.equals("openPerm")) {
            try {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // NEW_TASK is needed because the settings screen is started from the application
                // context, not from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.fromParts("package", reactContext.getPackageName(), null));
                reactContext.startActivity(i);
            } catch (Exception ex) {
                Log.e(TAG, "openPerm -> ", ex);
            }
        }
    }

    private void sendAppRideStats(long rid, int vid, RideRecord.RideType rt) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject rideStats = RealmHelper.getAppRideStats(rid, rt, false);
            rideStats.put("vid", vid);
            msg.put("a", "USER_RIDE_HIST");
            msg.put("d", rideStats);
            // Goes through emitToJS rather than emitData, so the stats are queued if JS is not
            // ready yet.
            emitToJS(msg.toString());
        } catch (Exception ex) {
            Log.e(TAG, "sendAppRideStats Exception", ex);
        }
    }

    /**
     * Three cases: with no instance the message waits in the static queue, before "ready" it waits
     * in the instance queue, and otherwise it is emitted at once.
     */
    public static void emitToJS(String data) {
        if (currentInstance == null)
            staticIntentDataArr.add(data);
        else if (!currentInstance.registered)
            currentInstance.intentDataArr.add(data);
        else
            currentInstance.emitData(data);
    }

    @Override
    public void invalidate() {
        ThreadManager.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                bsClient.disconnect();
            }
        });
        // Cleared so that later emitToJS calls, including those from services, queue statically
        // until a new module is built.
        currentInstance = null;
    }

    /**
     * Emits regardless of registered, so direct callers send even before JS has said "ready".
     */
    private void emitData(final String data){
        if (emitter == null) emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        emitter.emit("EB_MESSAGE", data);
    }

    /**
     * Set by doJSUpdate and cleared by reBootAPP; only while true does a reboot clear the React
     * host.
     */
    private boolean jsUpdated = false;

    private void doJSUpdate(JSONObject j) throws Exception {
        String v = j.optString("v", null);
        String d = j.optString("d", null);
        // Both the version label "v" and the bundle text "d" are required; without either, nothing
        // is written.
        if (d == null || v == null) return;
        SharedPreferences vsp = reactContext.getSharedPreferences("VERSION_INFO", Context.MODE_PRIVATE);
        // prevVer is set to -1 before the bundle file is overwritten and only gets the app's
        // versionCode once the write finishes, so a failed write leaves -1 stored; commit writes
        // synchronously.
        vsp.edit().putInt("prevVer", -1).commit();
        FileOutputStream out = new FileOutputStream(new File(MainApplication.getBundleFilePath(reactContext)));
        OutputStreamWriter ow = new OutputStreamWriter(out);
        try {
            ow.write(d);
        } finally {
            // Closing the writer also closes the underlying FileOutputStream.
            ow.close();
        }
        int versionCode = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0).versionCode;
        vsp.edit().putInt("prevVer", versionCode).commit();
        JSONObject msg = new JSONObject();
        msg.put("a", "JS_UP");
        msg.put("d", v);
        emitData(msg.toString());
        // Marked only after the file is written, so the next reBootAPP clears the host and loads
        // the new bundle.
        jsUpdated = true;
    }

    /**
     * Handles only "fallNotif" (case-insensitive). Its fields dc, vid, showStopAction, silent,
     * title and loc are all required, so a missing one throws JSONException back to onMessage.
     */
    void processMsgFromBGS(JSONObject o) throws JSONException {
        if (o == null) return;
        String action = o.optString("action");
        if (action.equalsIgnoreCase("fallNotif")) {
            long ts = o.getLong("dc");
            int vid = o.getInt("vid");
            boolean showStopAction = o.getBoolean("showStopAction");
            boolean silent = o.getBoolean("silent");
            String title = o.getString("title");
            JSONObject loc = o.getJSONObject("loc");

            Intent i = AppDataManager.getFallActivityIntent(reactContext, true, ts, vid);
            // The location travels to the notification intent as a JSON string extra.
            i.putExtra("loc", loc.toString());
            NotifManager.showFallNotif(i, showStopAction, silent, title, ts);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Left empty; React Native's event emitter calls addListener and removeListeners on the
     * module, so the methods must exist even though events are sent regardless.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    @Override
    public void onNewLoc(Location location) {
        try {
            loc.put("ts", location.getTime());
            loc.put("lat", location.getLatitude());
            loc.put("lng", location.getLongitude());
            // Missing optional readings become 0, and vepe is always 0.
            loc.put("spd", location.hasSpeed() ? location.getSpeed() : ZERO_FLOAT);
            loc.put("brg", location.hasBearing() ? location.getBearing() : ZERO_FLOAT);
            loc.put("alt", location.hasAltitude() ? location.getAltitude() : ZERO_FLOAT);
            loc.put("hepe", location.hasAccuracy() ? location.getAccuracy() : ZERO_FLOAT);
            loc.put("vepe", ZERO_FLOAT);
            loc.put("pvd", location.getProvider());
            emitData(locObj.toString());
        } catch (JSONException e) {
            Log.e(TAG, "onLocationChanged err", e);
        }
    }

    @Override
    public void onGetLastLocation(Location location) {
    }

    @Override
    public void locationStatus(LocationUtilBasic.LM_STATUS status) {
        JSONObject o = new JSONObject();
        try {
            o.put("a", "USER_LOC");
            o.put("d", status.getValue());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException locationStatus: ", e);
        }
        emitData(o.toString());
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "connected to bgs");
    }

    @Override
    public void onDisconnect() {
        Log.d(TAG, "disconnected from bgs");
    }

    @Override
    public void onMessage(Bundle b) {
        // Bundles whose "data" is not valid JSON are printed and dropped.
        final String s = b.getString("data");
        try {
            JSONObject o = new JSONObject(s);
            // Only messages with stopEmitToJS set to true are handled natively; all other messages
            // are forwarded to JS unchanged.
            if (o.has("stopEmitToJS") && o.getBoolean("stopEmitToJS")) processMsgFromBGS(o);
            else if (s != null) emitToJS(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void SendToMCService(String d) {
        // Trace: call A queues A and creates the client; call B before connecting only queues B;
        // onConnect then sends A and B in order. After that, each call sends directly.
        if (!isMCconnected) MCdataPool.add(d);
        if (mcClient == null)
            mcClient = new AppServiceClient(getName(), reactContext, new ComponentName(reactContext, MapCaptureService.class), new Callbacks.ServiceClient() {
                @Override
                public void onConnect() {
                    Log.d(TAG, "connected to mcs" + d + "  " + MCdataPool.size());
                    isMCconnected = true;
                    if (MCdataPool.size() > 0) {
                        for (int i = 0; i < MCdataPool.size(); i++)
                            sendToMCService(MCdataPool.get(i));
                        // The pool is replaced rather than cleared; it has already been sent in
                        // full.
                        MCdataPool = new ArrayList<>();
                    }
                }

                @Override
                public void onDisconnect() {
                    Log.d(TAG, "disconnected from mcs");
                }

                @Override
                public void onMessage(Bundle b) {
                    String data = b.getString("data");
                    if (data != null) {
                        emitToJS(data);
                    }
                }
            });
        else if (isMCconnected) sendToMCService(d);
    }

    @ReactMethod
    public void StopMCService() {
        // After the reset below, the next SendToMCService call creates a new client and starts
        // pooling again.
        if (mcClient == null) return;
        mcClient.disconnect();
        reactContext.stopService(new Intent().setComponent(new ComponentName(reactContext, MapCaptureService.class)));
        mcClient = null;
        isMCconnected = false;
    }

    /**
     * Assumes mcClient is set; it is only called once onConnect has marked the connection up.
     */
    private void sendToMCService(String d) {
        Bundle b = new Bundle();
        b.putString("data", d);
        mcClient.send(b);
    }
}
