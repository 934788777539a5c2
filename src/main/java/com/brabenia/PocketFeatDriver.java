/*
 * Runs three location-based features inside a background service: fall detection, live location
 * sharing over a websocket, and native ride recording. Each feature's on/off flag and vehicle id
 * are kept in fields and saved to shared preferences, so the constructor can resume fall detection
 * and live share after a restart; a ride resumes from the ride recorder's own state. Location
 * fixes arrive at onNewLoc and go to the socket, the ride recorder and the fall detector. Every
 * start or stop call rebuilds the foreground notification so the service stays in the foreground
 * while any feature is on, and takes or drops that feature's partial wake lock. When location
 * service is lost, it shows notifications and polls every two seconds until updates can restart.
 */
package com.brabenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brabenia.Interface.IABwsCallback;
import com.brabenia.falldetection.FallDetectCallBack;
import com.brabenia.falldetection.FallDetection;
import com.brabenia.location.LocationUpdateCallback;
import com.brabenia.location.LocationUtil;
import com.brabenia.location.LocationUtilBasic;
import com.brabenia.nativerides.RideRecord;
import com.google.android.gms.common.api.ResolvableApiException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from three collaborators: location fixes and status from LocationUtilBasic,
 * fall events from FallDetection, and socket events from ABSocket. The constructor passes this
 * instance to each of them.
 */
public class PocketFeatDriver implements LocationUpdateCallback, FallDetectCallBack, IABwsCallback {
    private static final String TAG = PocketFeatDriver.class.getName();
    static final String POCKET_FOREGROUND_NOTIF_TAP = "appKillNotifTap";
    /**
     * Static, so other classes can read it directly; only startFd, stopFd and dispose write it.
     */
    public static boolean fdActive;
    /**
     * Static so getShareStatus can report it without an instance.
     */
    private static boolean liveShare;
    /**
     * Android vibration pattern: wait 0 ms, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
     */
    private final static long[] DEFAULT_VIBRATE_PATTERN = new long[]{0, 250, 250, 250};
    public static final String LIVE_SHARE_PREF = "liveSharePref";
    /**
     * -1 means no share; the constructor resumes sharing only when the saved id is above 0.
     */
    private int lsVid = -1;
    private ABSocket abs = null;
    private Location latestLocation = null;
    private RideRecord rr = null;
    private Timer locStatusTimer;
    private int fdVid = -1;
    /**
     * Fall detection interval of 20 s, used when the caller passes 0 and live share is off.
     */
    private long DEFAULT_LOC_REQ_FALL = 20 * 1000L;
    /**
     * Live share interval of 1 s, also the fallback for a 0 interval while sharing.
     */
    private long DEFAULT_LIVESHARE_LOC_REQ = 1 * 1000L;
    /**
     * Set by onFallDetect and cleared by onGetLastLocation, so one fall produces at most one
     * report.
     */
    private boolean fallDetected = false;
    private long lastFallTs = 0L;

    // notification related
    private int NO_LOC_PERM_NOTIFID = 300;
    /**
     * Notification ids must differ so each alert can be replaced or cancelled separately; the
     * foreground notification uses id 2.
     */
    private int APP_KILL_NOTIFID = 100;
    private int FEATURE_STOPPED_NOTIFID = 200;
    private int FEATURE_STOPPED_NOTIFID_FF = 400;
    private final static String NOTIF_CHANNEL_ID = "BRABENIA_NOTIF_DEFAULT_SOUND";
    private final static String NOTI_CHANNEL_NAME = "Other Acme alerts";
    private final Uri notificationtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Each array holds a title resource id followed by a content resource id, read as index 0 and
     * 1 by notify.
     */
    private int[] ntNoLocPermission = {R.string.ff_no_loc_title, R.string.ff_no_loc_content};
    private int[] ntFeatureStopped = {R.string.rr_loc_stopped_title, R.string.rr_loc_stopped_content};
    private int[] ntAppKill = {R.string.pocket_app_killed_title, R.string.pocket_app_killed_content};
    private int[] ntFeatureStoppedFF= {R.string.ff_loc_stopped_title, R.string.ff_loc_stopped_content};

    private enum NotifType {
        NT_APP_KILL,
        NT_FEATURE_STOPPED,
        NT_NO_LOC_PERM
    }

    /**
     * Reused buffer for encoding a location. It is reset after each send, so each packet carries
     * only one fix.
     */
    private final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    private final DataOutputStream dos = new DataOutputStream(bOut);
    private BackgroundService mContext;
    private NotificationManager mNotificationManager;
    private FallDetection fallDetect;
    private LocationUtilBasic lcu;
    /**
     * One wake lock per feature, so stopping one feature does not release the hold that another
     * feature still needs.
     */
    private PowerManager.WakeLock rideRecordWakeLock;
    private PowerManager.WakeLock fallWakeLock;
    private PowerManager.WakeLock locationWakelock;

    /**
     * The order matters: the socket is created before RideRecord, which receives it; preferences
     * are read before the resume checks; and the wake locks exist before startFd or startLocShare
     * try to acquire them.
     */
    public PocketFeatDriver(BackgroundService ctx) {
        Log.d(TAG, "Pocket feature driver ctor");
        mContext = ctx;
        lcu = new LocationUtilBasic(mContext, this);
        fallDetect = new FallDetection(mContext, this);
        abs = new ABSocket(this);
        rr = new RideRecord(ctx, abs);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        fdActive = getFdValueFromSP();
        fdVid = getFdVidFromPref();
        lsVid = getLSVidFromPref();
        liveShare = getLSStatusFromPref();

        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        rideRecordWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeApp:rideRecordWakeLock");
        fallWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeApp:fallWakeLock");
        locationWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeApp:locationWakeLock");

        // if fall detection was on before kill
        if (fdActive && fdVid > 0) {
            // startLocUpdates swaps this 20 s for the ride's interval when a ride is already
            // running.
            startLocUpdates(DEFAULT_LOC_REQ_FALL);
            startFd(fdVid, "ctor");
        }

        // if live share was on before kill
        if (liveShare && lsVid > 0) {
            // The socket URL needs the host saved under NOTIF_INFO; if it is missing, sharing
            // stays off even though updates are still requested below.
            startLocShare(lsVid);
            // When both features resume, startLocUpdates runs twice, first with 20 s and then with
            // 1 s.
            startLocUpdates(DEFAULT_LIVESHARE_LOC_REQ);
        }

        if (rr.rideStarted) {
            lcu.startLocationUpdates(rr.locReqInterval);
        }
    }

    private void acquireRideWakeLock() {
        // Wake locks are reference counted by default, so releasing first keeps at most one hold
        // even when start is called repeatedly.
        releaseRideWakeLock();
        rideRecordWakeLock.acquire();
    }

    private void releaseRideWakeLock() {
        if (rideRecordWakeLock.isHeld()) {
            rideRecordWakeLock.release();
        }
    }

    private void acquireFallWakelock() {
        releaseFallWakelock();
        fallWakeLock.acquire();
    }

    private void releaseFallWakelock() {
        if (fallWakeLock.isHeld()) {
            fallWakeLock.release();
        }
    }

    private void acquireLocationWakelock() {
        releaseLocationWakelock();
        locationWakelock.acquire();
    }

    private void releaseLocationWakelock() {
        if (locationWakelock.isHeld()) {
            locationWakelock.release();
        }
    }

    void checkWakeLock() {
        Log.d(TAG, "checkWakeLock: fallWakeLock " + fallWakeLock.isHeld() + " locationWakelock " + locationWakelock.isHeld() + " rideRecordWakeLock " + rideRecordWakeLock.isHeld());
    }

    /**
     * Returns false when nothing has been saved yet, so a fresh install never resumes fall
     * detection.
     */
    private boolean getFdValueFromSP() {
        SharedPreferences pref = mContext.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE);
        return pref.getBoolean("fdStatus", false);
    }

    private int getFdVidFromPref() {
        SharedPreferences pref = mContext.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE);
        return pref.getInt("fdVid", -1);
    }

    public static boolean getShareStatus() {
        return liveShare;
    }

    public void saveFDSentivity(float sensitivity) {
        fallDetect.setSentivityInPref(sensitivity);
    }

    public boolean getFDStatus() {
        return fdActive;
    }

    // Start location updates; a running ride's interval takes precedence
    void startLocUpdates(long updateInterval) {
        if (updateInterval == 0L) {
            if (liveShare) updateInterval = DEFAULT_LIVESHARE_LOC_REQ;
            else updateInterval = DEFAULT_LOC_REQ_FALL;
        }
        if (rr.rideStarted) {
            updateInterval = rr.locReqInterval;
        }
        lcu.startLocationUpdates(updateInterval);
    }

    // Stop location updates
    void stopLocUpdates() {
        lcu.stopLocationUpdates();
    }

    /**
     * Re-reads ride state from the recorder. When the ride has ended, updates stop only if neither
     * other feature needs them. When a ride has started, the foreground notification is set up
     * later, when locationStatus reports LM_STARTED.
     */
    void refreshNativeRides() {
        rr.refresh();
        if (rr.rideStarted) {
            startLocUpdates(rr.locReqInterval);
            acquireRideWakeLock();
        } else {
            if (!liveShare && !fdActive) stopLocUpdates();
            handleServiceForegroundMode();
            releaseRideWakeLock();
        }
    }
    // save location share status in shared pref
    private void saveLSInPref(boolean shareOn, int vid) {
        // Both keys go in one edit, so the flag and the id are written together; apply writes
        // asynchronously.
        mContext.getSharedPreferences(LIVE_SHARE_PREF, Context.MODE_PRIVATE).edit().putBoolean("liveShare", shareOn).putInt("lsVid", vid).apply();
    }


    private boolean getLSStatusFromPref() {
        SharedPreferences pref = mContext.getSharedPreferences(LIVE_SHARE_PREF, Context.MODE_PRIVATE);
        return pref.getBoolean("liveShare", false);
    }

    private int getLSVidFromPref() {
        SharedPreferences pref = mContext.getSharedPreferences(LIVE_SHARE_PREF, Context.MODE_PRIVATE);
        return pref.getInt("lsVid", -1);
    }

    private void saveFdPref(boolean fallDetectOn, int vid) {
        mContext.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE).edit().putBoolean("fdStatus", fallDetectOn).putInt("fdVid", vid).apply();
    }

    /**
     * Negative ids are ignored. Setting fdActive before handleServiceForegroundMode makes fall
     * detection appear in the foreground text.
     */
    void startFd(int vid, String reason) {
        if (vid < 0) return;
        fallDetect.startDetecting();
        fdActive = true;
        fdVid = vid;
        saveFdPref(true, fdVid);
        handleServiceForegroundMode();
        acquireFallWakelock();

        // notify and keep checking when location permission is missing
        if (mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            processNotif(NotifType.NT_NO_LOC_PERM);
            startLocCheck();
        }

    }

    // returns the websocket url to connect for live location share
    private String getWSUrl(int withVid) {
        // The host is read from another module's preferences. Returning null here makes
        // startLocShare give up before changing any state.
        SharedPreferences pref = mContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
        String epHost = pref.getString("appEPHost", null);
        if (epHost == null) return null;
        String versionName = "n/a";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nne) {
            Log.e(TAG, " getWSUrl: ", nne);
        }
        // Parameters are appended with '&' directly. For example, vid 7 gives host +
        // "&vid=7&ls=true&appv=" + the version name, or "n/a" if the package lookup failed.
        return epHost + "&vid=" + withVid + "&ls=true" + "&appv=" + versionName;
    }

    void stopFd() {
        fallDetect.stopDetecting();
        fdActive = false;
        fdVid = -1;
        // Saving false with -1 keeps the constructor from resuming fall detection after a restart.
        saveFdPref(false, -1);

        //Stop location updates if neither live share nor ride recording is on
        if (!liveShare && !rr.rideStarted) {
            stopLocUpdates();
        }

        handleServiceForegroundMode();
        releaseFallWakelock();
    }

    /**
     * Joins the active features in the order fall detection, ride, live share. A separator is
     * added only once itemCount exceeds 1. For example, fall detection plus live share gives
     * "Fall, Sharing" as the title and two text lines. Returns null when no feature is on.
     */
    private String[] getForegroundNotificationText() {
        String title = "", text = "";
        int itemCount = 0;
        if (fdActive) {
            title += mContext.getString(R.string.Fall_detection);
            text += mContext.getString(R.string.Fall_detection_bground_desc);
            itemCount++;
        }

        if (rr.rideStarted) {
            itemCount++;
            if (itemCount > 1) {
                title += ", ";
                text += "\n";
            }
            title += mContext.getString(R.string.Recording_ride);
            text += mContext.getString(R.string.Recording_ride_desc);
        }

        if (liveShare) {
            itemCount++;
            if (itemCount > 1) {
                title += ", ";
                text += "\n";
            }
            title += mContext.getString(R.string.Sharing_loc);
            text += mContext.getString(R.string.Sharing_loc_desc);
        }

        return title.length() > 0 && text.length() > 0 ? new String[]{title, text} : null;
    }

    // Run the service in foreground mode while any feature is active, otherwise leave it
    private void handleServiceForegroundMode() {
        // Calling this after every state change either refreshes the notification with id 2 or
        // leaves foreground mode when nothing is active.
        String[] notifText = getForegroundNotificationText();
        if (notifText == null || notifText.length <= 0) {
            // true also removes the foreground notification.
            mContext.stopForeground(true);
            return;
        }
        // foreground service type is passed on Android 13 and above
        Notification notification = getNotification(notifText[0], notifText[1]);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            mContext.startForeground(2, notification);
        } else {
            mContext.startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
    }

    /**
     * An open socket is reused. Location updates are not started here, so the caller must call
     * startLocUpdates, as the constructor does.
     */
    void startLocShare(int withVid) {
        if (!abs.getWSState()) {
            String wsUrl = getWSUrl(withVid);
            if (wsUrl == null) return;
            abs.connect(wsUrl);
        }
        liveShare = true;
        lsVid = withVid;
        saveLSInPref(true, withVid);
        handleServiceForegroundMode();
        acquireLocationWakelock();
    }

    void stopLocShare() {
        liveShare = false;
        lsVid = -1;
        saveLSInPref(false, -1);
        // While a ride runs, the socket stays open because RideRecord was built with the same
        // ABSocket.
        if (!rr.rideStarted) abs.disconnect();

        // Stop location updates if neither fall detection nor ride recording is on
        if (!fdActive && !rr.rideStarted) {
            stopLocUpdates();
        }

        handleServiceForegroundMode();
        releaseLocationWakelock();
    }

    // Location callbacks from location manager driver
    // If live share is on, send location to server
    // Add latest loc as last known location of app
    @Override
    public void onNewLoc(Location loc) {
        // Live share takes precedence, but only when the socket is open, no ride runs and the vid
        // is valid; during a ride, fixes go to the recorder only.
        if (liveShare && abs.getWSState() && !rr.rideStarted && lsVid > 0) {
            try {
                // location time is sent as unix timestamp in seconds, on a copy: fall detection and
                // latestLocation below keep milliseconds
                Location sentLoc = new Location(loc);
                // Rounded, not truncated: 12345678 ms becomes 12345.678 and then 12346.
                sentLoc.setTime(Math.round(loc.getTime() / 1000.0));
                // Bytes pass through dos into bOut, and flush makes sure they are there before
                // toByteArray reads them.
                dos.write(abs.encodeLoc(sentLoc));
                dos.flush();
            } catch (IOException ioe) {
                Log.e(TAG, "dataoutputstream ioexception ", ioe);
            }
            // Packet type 1 marks a location, tagged with the sharing vehicle id.
            abs.sendBuff(ByteString.of(
                    abs.createPacket(1 /*location type*/, lsVid, bOut.toByteArray())
            ));
            // Clears the buffer so the next fix does not resend this one.
            bOut.reset();
        } else if (rr.rideStarted) {
            rr.onNewLoc(loc);
        }

        if (fdActive) {
            // pass to fall detection to process
            fallDetect.onNewLoc(loc);
        }

        // Kept as a fallback for onGetLastLocation when the fused client returns no location.
        latestLocation = loc;
    }

    // Status changes reported by the location manager driver
    @Override
    public void locationStatus(LocationUtilBasic.LM_STATUS status) {
        // Only FEATURE_STOPPED_NOTIFID is cleared here; the fall-detection variant with id 400
        // stays up.
        if (status == LocationUtilBasic.LM_STATUS.LM_STARTED) {
            if (rr.rideStarted || liveShare) {
                clearNotification(FEATURE_STOPPED_NOTIFID);
            }
            if (rr.rideStarted) {
                handleServiceForegroundMode();
            }
        } else if (status == LocationUtilBasic.LM_STATUS.LM_SERVICE_DISABLED || status == LocationUtilBasic.LM_STATUS.LM_PERM_DENIED) {
            // notify that running features were stopped
            if (rr.rideStarted || fdActive || liveShare)
                processNotif(NotifType.NT_FEATURE_STOPPED);
            // Polling starts on every loss, even when no feature is active.
            startLocCheck();
        }
    }

    // Poll the location service until it is available again, then restart updates
    private void startLocCheck() {
        // Cancelling the old timer first keeps only one polling loop running.
        if (locStatusTimer != null) locStatusTimer.cancel();
        locStatusTimer = new java.util.Timer();
        final java.util.TimerTask sTask = new java.util.TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. Success is posted to the main handler, so the timer is
                // cancelled and updates restart on the main thread. Failure does nothing, so the
                // two-second poll continues.
                LocationUtil.serviceCheck(mContext, new LocationUtil.LSCheckI() {
                    @Override
                    public void onSuccess() {
                        mContext.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                locStatusTimer.cancel();
                                // Fall detection, live share or ride recording could be running
                                startLocUpdates(0L);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ResolvableApiException e) {
                    }
                });
            }
        };
        // First check at once, then every 2000 ms.
        locStatusTimer.scheduleAtFixedRate(sTask, 0, 2 * 1000L);
    }

    @Override
    public void onGetLastLocation(Location lastLoc) {
        // Last-location callbacks that come without a pending fall are ignored.
        if (!fallDetected) return;
        Location loc = lastLoc != null ? lastLoc : latestLocation;
        reportFall(loc, fdVid);
        fallDetected = false;
    }

    // clear references to non serializable objects to be freed by GC
    public void dispose() {
        lcu = null;
        fallDetect = null;
        fdActive = false;
        abs = null;
        rr = null;
        fallDetected = false;
    }

    /**
     * stopFd and stopLocShare save false to preferences, so after stopAll a restart resumes
     * neither feature.
     */
    public void stopAll() {
        if (locStatusTimer != null) locStatusTimer.cancel();
        if (lcu != null) stopLocUpdates();
        if (fdActive && fallDetect != null) stopFd();
        if (abs.getWSState()) abs.disconnect();
        if (liveShare) stopLocShare();
        releaseRideWakeLock();
        rr.destroy();
    }

    // when fall detect triggers
    // get last known location from background fused location client
    // then onGetLastLocation is called with the location
    @Override
    public void onFallDetect() {
        lcu.getLastLocation();
        // Marks that the next onGetLastLocation result must be reported as a fall.
        fallDetected = true;
    }

    public void reportFall(Location location, int vid) {
        // Reports without a location or with a vid of 0 or below are dropped.
        if (location == null || vid <= 0) return;
        // send only fall report
        JSONObject notificationInfo = new JSONObject();
        JSONObject loc = new JSONObject();
        long fallTs = location.getTime();
        try {
            loc.put("lat", location.getLatitude());
            loc.put("lng", location.getLongitude());
            // Whole seconds, truncated: 12345678 ms gives 12345. The top-level "dc" below stays in
            // milliseconds.
            loc.put("dc", fallTs / 1000);
            loc.put("hepe", location.getAccuracy());
            loc.put("spd", location.getSpeed());
            // If any put throws, the exception is logged and the broadcast below still goes out
            // with whatever fields were already set.
            notificationInfo.put("action", "fallNotif").put("stopEmitToJS", true).put("showStopAction", true).put("silent", false).put("title", "").put("dc", fallTs).putOpt("loc", loc).put("vid", vid);
        } catch (Exception je) {
            Log.e(TAG, "on FAll detect JSON exception", je);
        }
        // send broadcast data that is used to show notification
        mContext.broadcastData(notificationInfo.toString());
        // Records the wall-clock time of the broadcast, not the time of the fix.
        lastFallTs = System.currentTimeMillis();
    }

    // Indicate web socket is ready to use
    @Override
    public void onWsReady(boolean ready) {
        // Null checks are needed because dispose clears rr while socket callbacks may still
        // arrive.
        if (rr != null) rr.onWsReady(ready);
    }


    @Override
    public void onMsg(JSONObject msg) {
        // Send messages to ride record module
        if (rr != null) rr.onWsMsg(msg);
    }

    public void showNotifForAppKill() {
        // During a ride, no app-kill alert is shown even if other features are on.
        if (!rr.rideStarted && (fdActive || liveShare)) {
            processNotif(NotifType.NT_APP_KILL);
        }
    }

    public void cancelAppKillNotif() {
        clearNotification(APP_KILL_NOTIFID);
    }

    private void processNotif(NotifType nType) {
        int notifId = 0;
        int[] textRIds = null;
        if (nType == NotifType.NT_APP_KILL) {
            notifId = APP_KILL_NOTIFID;
            textRIds = ntAppKill;
        } else if (nType == NotifType.NT_FEATURE_STOPPED) {
            notifId = FEATURE_STOPPED_NOTIFID;
            textRIds = ntFeatureStopped;
            // Loss of location ends fall detection. With fall detection alone, only id 400 is
            // shown. With a ride or share also running, id 400 is posted at once and id 200 at the
            // end. Because stopFd runs first, the later notification's intent carries fdActive
            // false.
            if (fdActive) {
                // if FF is running while location service stopped. Show stopped notification
                if (!rr.rideStarted && !liveShare) {
                    notifId = FEATURE_STOPPED_NOTIFID_FF;
                    textRIds = ntFeatureStoppedFF;
                } else {
                    notify(FEATURE_STOPPED_NOTIFID_FF, ntFeatureStoppedFF);
                }
                stopFd();
                // Refresh UI
                try {
                    // Broadcast so the UI re-reads the fall detection state after the stop.
                    JSONObject fdStat = new JSONObject().put("a", "REFRESH_FD_STATUS");
                    mContext.broadcastData(fdStat.toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } else if (nType == NotifType.NT_NO_LOC_PERM) {
            notifId = NO_LOC_PERM_NOTIFID;
            textRIds = ntNoLocPermission;
        }

        // Falls through silently when the type matched none of the branches.
        if (notifId != 0 && textRIds != null) notify(notifId, textRIds);
    }

    private void notify(int notifId, int[] ntTxtRids) {
        Notification notification = getNotification(mContext.getString(ntTxtRids[0]), mContext.getString(ntTxtRids[1]));
        // Posting again with the same id replaces the earlier notification.
        mNotificationManager.notify(notifId, notification);
    }

    private void clearNotification(int notifID) {
        if (mNotificationManager == null) return;
        mNotificationManager.cancel(notifID);
    }

    private Notification getNotification(String title, String content) {
        // The extras capture feature state when the notification is built, so the activity can
        // tell which features were running when the user tapped it.
        Intent notificationIntent = new Intent(mContext, MainActivity.class).setAction(POCKET_FOREGROUND_NOTIF_TAP).putExtra("fdActive", fdActive).putExtra("rideStarted", rr.rideStarted).putExtra("liveShare", liveShare);

        if (rr.rideStarted) {
            notificationIntent.putExtra("rideVid", rr.runningVid).putExtra("rideId", rr.runningRid);
        }
        if (liveShare) {
            notificationIntent.putExtra("liveShareVid", lsVid);
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
        // PendingIntent whose extras are overwritten, so tapping an older one delivers the latest
        // state. Newer Android versions require a mutability flag.
        int pendingFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, pendingFlag);
        createNotificationChannel();
        // ARGB 0xff0000ff is opaque blue, blinking 1000 ms on and 1000 ms off. On Android 8 and
        // later, channel settings control sound, lights and importance.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, NOTIF_CHANNEL_ID).setShowWhen(true).setSmallIcon(R.drawable.appnotif).setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher)).setContentTitle(title).setAutoCancel(true).setContentIntent(pendingIntent).setSound(notificationtone).setStyle(new NotificationCompat.BigTextStyle().bigText(content)).setPriority(NotificationCompat.PRIORITY_HIGH).setLights(0xff0000ff, 1000, 1000).setContentText(content);

        return mBuilder.build();
    }

    // Notification channel for feature notifications
    private void createNotificationChannel() {
        // Channels exist only on Android 8 and later. Creating a channel with an existing id does
        // not change its sound or importance, so calling this before every notification is
        // harmless.
        if (mNotificationManager == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Sonification content with notification-event usage makes the channel's sound play on the
        // notification audio stream.
        AudioAttributes attrs =
                new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIF_CHANNEL_ID,
                NOTI_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        notificationChannel.setDescription("This channel receives Acme App alerts");
        notificationChannel.setSound(notificationtone, attrs);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }


}
