/*
 * Turns batches of JSON timeline events into Android system notifications, and also runs
 * countdown-driven fall and safe-parking alerts. publishNotif checks each event against a
 * per-vehicle map of the newest "wts" already accepted and sorts the survivors by wts. It then
 * trims the notification tray, shows each event through displayNotif, posts the accepted wts
 * values to an ack URL, echoes the batch to the JS side and persists the map to Realm. The map is
 * seeded from Realm in the constructor and is shared by filtering, acking and persisting. Fall and
 * safe-parking alerts start timers in FallHelper and SafeParkingHelper, which call back into the
 * listener methods at the end to replace the alert. createSingletonInstance must run first; the
 * static wrappers return quietly until then, but showFallNotif and showSafeParkingNotif need the
 * instance to exist.
 */
package com.brabenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.brabenia.Interface.FallHelperCallback;
import com.brabenia.Interface.SafeParkingHelperCallback;
import com.brabenia.db.NotifReadData;
import com.brabenia.db.RealmHelper;
import com.brabenia.firebase.Crashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.gartavia.schemas.TimelineEvent;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with FallHelper and SafeParkingHelper in the constructor, so their timer and
 * call-result callbacks land in the listener methods near the end of the class.
 */
public class NotifManager implements FallHelperCallback, SafeParkingHelperCallback {
  private static String TAG = "com.brabenia.NotifManager";
  /**
   * The single instance. It is set once by createSingletonInstance; destroy clears only the wts
   * map and leaves the instance in place.
   */
  private static NotifManager nm = null;
  /**
   * Fetched lazily by createNotificationChannels, createFallNotifChannel or
   * createSafeParkingNotifChannel. _publishNotif stops before showing anything while it is still
   * null.
   */
  private static NotificationManager mNotificationManager = null;

  /**
   * Tray limit used by cancelNotif. A batch that would push the count past 20 removes the oldest
   * active notifications, and at 40 or more it clears them all.
   */
  private static final int kNotifThreshold = 20;
  /**
   * Used as the fall title whenever Utils.checkAOCap(0) is true, in place of the label-derived
   * brabeniaFallNotifTitle.
   */
  private static final String aoFallNotifTitle = "Fall Detected";
  /**
   * These four statics carry the state of the fall alert in progress. showFallNotif captures them,
   * onFinish and onTimerCancelled read them, and clearFallApiMembers resets them to -1 or null.
   */
  private static int fall_notifVid;
  private static long fall_notifTs;
  private static String fall_callUrl;
  private static String fall_aoLoc;

  /**
   * Fixed id, so every fall notification, including the later status updates from the timer
   * callbacks, replaces the one before it.
   */
  private final int fallNotifId = 999;
  /**
   * Serves both as the notification id and as the PendingIntent request code, so each safe-parking
   * notification replaces the previous one and reuses its intent slot.
   */
  private final int spNotifId = 13;
  /**
   * Set from the type-4 label in displayNotif and read by getFallNotifTitle when AO is off.
   */
  private String brabeniaFallNotifTitle = "";
  /**
   * 1000*60*5 = 300000 ms. A type-4 event whose ts, in seconds, lies further than this from the
   * current time is shown as an ordinary notification instead of starting a fall countdown.
   */
  private long DISPLAY_FALL_ACTIVITY_THRESH = 1000*60*5; // 5mins

  /**
   * Each use pre-increments by 2: dismiss codes run 3, 5, 7… and turn-off codes run 4, 6, 8…. The
   * two sets never collide, and every safe-parking action gets its own PendingIntent instead of
   * rewriting the extras of an earlier one through FLAG_UPDATE_CURRENT.
   */
  private int turnOffRequestCode = 2;
  private int dismissRequestCode = 1;

  /**
   * Per-vehicle record. wts is the newest accepted priority wts, normalPriorityWts is the newest
   * accepted non-priority wts, and type is the event type at wts, with -1 meaning unknown.
   */
  class NotifReadDataModel {
    long wts;
    long normalPriorityWts;
    int type;

    NotifReadDataModel(long wts, long normalPriorityWts, int type) {
      this.wts = wts;
      this.normalPriorityWts = normalPriorityWts;
      this.type = type;
    }
  }

  /**
   * Event type that _publishNotif singles out when it picks the sounding mode for the last
   * notification of a batch.
   */
  private int NOTIF_TYPE_VIBRATION_ALERT = 14;
  // Vid to max wts mapping
  private HashMap<Integer, NotifReadDataModel> latestReceivedWtsMap = new HashMap<>();
  /**
   * Renders the event time on a 12-hour clock with an AM/PM marker, followed by day-month-year;
   * displayNotif appends it under the message.
   */
  private final SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a, d-MM-yyyy");
  private final Context mContext;
  /**
   * null means the mode is chosen per batch in _publishNotif. A non-null value applies to every
   * notification and survives restarts through the "customNotifMode" preference.
   */
  private NOTIFICATION_MODE customNotifMode = null;
  /**
   * Set only after createNotificationChannels has created all general channels, so it stays false
   * below Android O or while no NotificationManager is available.
   */
  private boolean generalChannelsMade = false;

  /**
   * Cached language for label lookups, filled lazily in displayNotif; resetAppLang clears it so
   * the next notification reads it again.
   */
  private String appLang = null;
  /**
   * Ack endpoint, restored from preferences so acks work before initHost is called again. ackNotif
   * does nothing while it is null.
   */
  private String wtsAckUrl;

  /**
   * Seeds the wts map from every persisted NotifReadData row, with normalPriorityWts 0 and type
   * -1. After a restart the same-wts/different-type check stays off until an event sets a type,
   * and non-priority events are compared against 0.
   */
  private NotifManager(Context context) {
    mContext = context;
    SharedPreferences pref = mContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);

    RealmHelper.read(new RealmHelper.ReadCBMulti() {
      @Override
      public void exec(Realm realm) {
        RealmResults<NotifReadData> all = realm.where(NotifReadData.class).findAll();
        for (NotifReadData data : all){
          latestReceivedWtsMap.put(data.realmGet$vid(), new NotifReadDataModel(data.realmGet$wts(), 0L, -1));
        }
      }
    });

    wtsAckUrl = pref.getString("NOTIF_WTS_ACK_URL", null);

    FallHelper.addListener(this);
    SafeParkingHelper.addListener(this);
  }

  /**
   * Does nothing if the instance exists. The stored mode is an enum ordinal, so reordering
   * NOTIFICATION_MODE would remap saved values; -1 means no mode was ever stored.
   */
  static void createSingletonInstance(Context context) {
    if (NotifManager.nm != null) return;
    NotifManager.nm = new NotifManager(context);
    int customNotifMode = context.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE)
      .getInt("customNotifMode", -1);
    if (customNotifMode == -1) return;
    // Goes through updateNotifMode, which writes the same ordinal back to preferences and sets the
    // field on the new instance.
    updateNotifMode(NOTIFICATION_MODE.values()[customNotifMode]);
  }

  public static void initHost(String ackUrl) {
    if (NotifManager.nm == null) return;
    nm._initHost(ackUrl);
  }

  /**
   * Lets a caller record a timeline event as already received, so filterAndSortNotif drops pushes
   * that are not newer.
   */
  public static void updateLatestNotifWts(TimelineEvent m) {
    if (NotifManager.nm == null) return;
    nm._updateLatestNotifWts(m);
  }

  /**
   * Only raises a vehicle's record. With a stored wts of 100, an event at 90 is ignored and one at
   * 120 replaces it. Both wts fields become 120 and the type resets to -1. The change reaches
   * Realm only at the next setLatestReceivedWts.
   */
  private void _updateLatestNotifWts(TimelineEvent m) {
    int vid = m.getVid();
    long wts = m.getWts();

    NotifReadDataModel vidData = latestReceivedWtsMap.get(vid);

    if (vidData != null && wts <= vidData.wts) return;

    latestReceivedWtsMap.put(vid, new NotifReadDataModel(wts, wts, -1));
  }

  public static void destroy() {
    if (NotifManager.nm == null) return;
    nm._destroy();
  }

  /**
   * Only forgets the in-memory wts map. The Realm rows, the listener registrations, the stored
   * mode and the ack URL all remain.
   */
  private void _destroy() {
    latestReceivedWtsMap = new HashMap<>();
  }

  /**
   * commit() writes the URL to preferences before returning. The channels are then built so that
   * notifications can be posted right away.
   */
  private void _initHost(String ackUrl) {
    wtsAckUrl = ackUrl;
    // Save url to sharedPref
    SharedPreferences pref = mContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
    pref.edit().putString("NOTIF_WTS_ACK_URL", wtsAckUrl).commit();
    createNotificationChannels();
  }

  /**
   * Synchronizing on the instance makes batches run one at a time. They share the wts map and the
   * request-code counters.
   */
  public static void publishNotif(JSONArray notifs) {
    if (NotifManager.nm == null) return;

    synchronized (nm) {
      NotifManager.nm._publishNotif(notifs);
    }
  }

  /**
   * Persisted by ordinal in the "customNotifMode" preference, so the order of constants is part of
   * the stored format.
   */
  public enum NOTIFICATION_MODE {
      SILENT,
      SYSTEM_DEFAULT,
      BRABENIA_DEFAULT
  }

  /**
   * Android vibration pattern: wait 0 ms, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
   */
  public static final long[] DEFAULT_VIBRATE_PATTERN = new long[]{0, 250, 250, 250};

  /**
     * This method is used to update default notifMode
     */
  public static void updateNotifMode(NOTIFICATION_MODE mode) {
    // Before createSingletonInstance the call is a no-op, and the mode is not stored either.
    if (nm == null) {
      return;
    }

    nm._updateNotifMode(mode);

  }

  public static void resetAppLang() {
    if (nm == null) {
      return;
    }
    nm._resetAppLang();
  }


  /**
   * The next displayNotif reloads the language through Utils.getAppLang.
   */
  private void _resetAppLang() {
    appLang = null;
  }

  /**
   * commit() stores the ordinal synchronously. The new mode applies from the next batch;
   * notifications already shown are untouched.
   */
  private void _updateNotifMode(NOTIFICATION_MODE mode) {
    // Store mode in sharedPref
    SharedPreferences pref = mContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
    pref.edit().putInt("customNotifMode", mode.ordinal()).commit();
    customNotifMode = mode;
  }

  /**
   * Processing order matters. Filtering updates the wts map and fills vehArr, and the tray is
   * trimmed before new notifications are posted. The ack reads the updated map, and persistence
   * comes last. The early returns leave the map changed in memory until a later batch persists it,
   * while a caught exception still reaches the persist step.
   */
  private void _publishNotif(JSONArray data) {
    try {
      // Gets the vid of each event that raised its vehicle's priority wts. A vehicle can appear
      // more than once.
      List<Integer> vehArr = new ArrayList<>();

      List<JSONObject> notifs = filterAndSortNotif(data, vehArr);

      // Send DRIVING_EVENTS_TODAY events to JS
      JSONArray drivingEventArr = filterTodayDrivingEvents(data);

      // Driving events are taken from the raw array, before the idx/app/wts filters, so JS
      // receives them even when no notification is shown.
      if (drivingEventArr.length() > 0) {
        JSONObject todaysDrivingEventData = new JSONObject();
        todaysDrivingEventData.put("a", "DRIVING_EVENTS_TODAY");
        todaysDrivingEventData.put("d", drivingEventArr);
        com.brabenia.eb.Module.emitToJS(todaysDrivingEventData.toString());
      }

      if (notifs.size() <= 0) return;

      // Also fetches mNotificationManager, which the next check and cancelNotif depend on.
      createNotificationChannels();

      if (NotifManager.mNotificationManager == null) return;

      // Cancel old notifications based on threshold kept and new notifs to be displayed
      cancelNotif(notifs.size());

      // Turns true once any notif in the batch has a type other than 14, and then stays true.
      boolean isVibrationAlertProcessed = false;

      for (int index = 0; index < notifs.size(); index++) {
        // Every notif except the last stays SILENT, unless a custom mode is set.
        NOTIFICATION_MODE mode = NOTIFICATION_MODE.SILENT;
        int type = -1;

        // With a custom mode, every notif in the batch gets the same mode, so under a sounding
        // mode each one may make a sound.
        if (customNotifMode != null) {
          mode = customNotifMode;
          displayNotif(notifs.get(index), mode);
        } else {
          type = notifs.get(index).optInt("t", -1);
          if (type != NOTIF_TYPE_VIBRATION_ALERT && !isVibrationAlertProcessed) isVibrationAlertProcessed = true;

          // Only the last, newest notif of the batch gets a sounding mode, so a batch rings once.
          // It gets SYSTEM_DEFAULT only when every notif in the batch is type 14. Types [14, 14]
          // give SYSTEM_DEFAULT and [2, 14] give BRABENIA_DEFAULT.
          if (index == notifs.size() - 1) {
            if (type == NOTIF_TYPE_VIBRATION_ALERT && !isVibrationAlertProcessed) mode = NOTIFICATION_MODE.SYSTEM_DEFAULT;
            else mode = NOTIFICATION_MODE.BRABENIA_DEFAULT;
          }

          displayNotif(notifs.get(index), mode);
        }
      }

      // Acks only after all notifs are displayed. It runs asynchronously and its result never
      // changes the map.
      ackNotif(vehArr);

      // The JS payload is the whole filtered and sorted list, including notifs that displayNotif
      // skipped, such as those with "show" false or no type.
      JSONObject newUnreadNotifData = new JSONObject();
      newUnreadNotifData.put("a", "NEW_UNREAD_NOTIFS");
      newUnreadNotifData.put("d", notifs);

      com.brabenia.eb.Module.emitToJS(newUnreadNotifData.toString());

    } catch (Exception e) {
      // One exception stops the rest of the batch, along with its ack and JS message.
      Log.e(TAG, "sendAppNotifications Exception", e);
      Crashlytics.recordNativeException(e);
    }
    // Once the batch of notifs are displayed, persist the latest wts.
    setLatestReceivedWts(-1);
  }

  /**
   * Looks for the auth cookie in the WebView cookie store for the ack URL first, then in the
   * FALL_ACTIVITY_INFO preference. With neither, nothing is sent. The body is
   * {"data":[{"vid":…,"wts":…},…]} and carries each vehicle's current newest wts.
   */
  private void ackNotif(List<Integer> vehArr) {
    if (wtsAckUrl == null) return;

    CookieManager cookieManager = CookieManager.getInstance();
    String authCookie = cookieManager.getCookie(wtsAckUrl);

    if (authCookie == null) {
      SharedPreferences fallActivityPref = mContext.getSharedPreferences("FALL_ACTIVITY_INFO", Context.MODE_PRIVATE);
      authCookie = fallActivityPref.getString("AUTH_COOKIE", null);
    }

    if (authCookie == null) return;

    String url = wtsAckUrl;
    String json = null;

    try {

      JSONArray ackWtsArr = new JSONArray();
      // A vid listed twice gives two identical entries. Vehicles without a record are skipped.
      for (Integer vid : vehArr) {
        NotifReadDataModel vidData = latestReceivedWtsMap.get(vid);
        if (vidData == null) continue;
        ackWtsArr.put(new JSONObject()
          .putOpt("vid", vid)
          .putOpt("wts", vidData.wts));
      }

      json = new JSONObject()
        .putOpt("data", ackWtsArr)
        .toString();

    } catch (JSONException e) {
      Log.e(TAG, "ackNotif error", e);
      return;
    }

    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, json);
    Request request = new Request.Builder()
      .url(url)
      .addHeader("cookie", authCookie)
      .post(body)
      .build();

    OkHttpClient client = new OkHttpClient();
    // enqueue runs the call on an OkHttp thread. Failures are only logged and are not retried.
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e(TAG, "onFailure ", e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          if (response.body() == null) return;
          // The parsed result is discarded; parsing serves only to log a malformed reply.
          new JSONObject(response.body().string());
        } catch (JSONException e) {
          Log.e(TAG, "JSONException response: ", e);
        }
      }
    });
  }

  /**
   * A positive vehId is written first and then every key in the map; -1 writes just the map. A
   * single write transaction covers them all.
   */
  private void setLatestReceivedWts(int vehId) {
    RealmHelper.readWrite(new RealmHelper.WriteCB() {
      @Override
      public void exec(Realm realm) {
        if (vehId > 0) {
          setLatestReceivedWtsForVehicle(vehId, realm);
        }
        for (Integer key : latestReceivedWtsMap.keySet()) {
          setLatestReceivedWtsForVehicle(key, realm);
        }
      }
    });
  }

  /**
   * Merges one map record into its Realm row. Example: a row with wts 500 and types [2] and a
   * record with wts 500 and type 3 gives types [2, 3]. A record with wts 600 and type 2 then gives
   * wts 600 and types [2]. A lower wts, or a type already listed, leaves the row as it is, and it
   * is still written back.
   */
  private void setLatestReceivedWtsForVehicle(int vehId, Realm realm) {

    NotifReadData data = realm.where(NotifReadData.class).equalTo("vid", vehId).findFirst();
    NotifReadDataModel vidData = latestReceivedWtsMap.get(vehId);
    if (vidData == null) return;

    if (data == null) {

      data = new NotifReadData(vehId, vidData.wts, vidData.type);

    } else if (vidData.wts == data.realmGet$wts() && !data.realmGet$types().contains(vidData.type)) {

      data.realmGet$types().add(vidData.type);

    } else if (vidData.wts > data.realmGet$wts()) {

      data.realmSet$wts(vidData.wts);
      data.realmSet$types(new RealmList<>());
      data.realmGet$types().add(vidData.type);

    }

    realm.insertOrUpdate(data);
  }

  /**
   * Returns the events worth showing, in ascending wts order, and updates the wts map as a side
   * effect. Types 101 and 911 bypass the map and get their "wts" written into the input objects. A
   * JSONException, for example from a missing "vid" or "wts", skips only that event.
   */
  private List<JSONObject> filterAndSortNotif(JSONArray data, List<Integer> vehArr) {
    List<JSONObject> notifs = new ArrayList<>();

    for (int a = 0; a < data.length(); a++) {
      try {
        JSONObject notif = data.getJSONObject(a);
        int type = notif.optInt("t", -1);

        // Skip if idx is present, we don't want to show this in notification panel
        if (notif.has("idx")) continue;

        // Skip if 'app' is explicitly set as false
        if (notif.has("app") && !notif.getBoolean("app")) continue;

        // The arrival time in milliseconds becomes the sort key. These events are never checked
        // against the map.
        if (type > 0 && type == 101) {
          notifs.add(notif);
          notif.put("wts", System.currentTimeMillis());
        } else if (type > 0 && type == 911) {
          // A 911 event needs a positive "dc", which becomes its wts; without one it is dropped.
          long dc = notif.optLong("dc", -1);
          if (dc > 0) {
            notif.put("wts", dc);
            notifs.add(notif);
          }
        } else {
          int vid = notif.getInt("vid");
          // A vehicle without a record starts from zeros and type -1, so its first event passes
          // any wts check above 0.
          NotifReadDataModel vm = latestReceivedWtsMap.get(vid);
          if (vm == null) {
            vm = new NotifReadDataModel(0, 0, -1);
          }
          int wts = notif.getInt("wts");
          // An event without a "priority" field counts as priority.
          boolean isPriority = notif.optBoolean("priority", true);
          // Since && binds tighter than ||, there are three separate ways to pass. Take a record
          // with wts 100, type 2 and normalPriorityWts 0. A priority event at 150 passes. A
          // priority event at 100 with type 3 passes as a tie with a new type. A non-priority
          // event at 50 passes because 50 > 0.
          if (
            isPriority && (wts > vm.wts)
              || (vm.type > 0 && isPriority && wts == vm.wts && vm.type != type)
              || !isPriority && wts > vm.normalPriorityWts
          ) {
            notifs.add(notif);
            // Only a raise of the priority wts updates the type and queues an ack. In the examples
            // above, the tie at 100 and the non-priority 50 only move normalPriorityWts, to 100
            // and then stays 100, since 50 is not greater.
            if (wts > vm.wts) {
              vm.wts = wts;
              vm.type = notif.getInt("t");
              vehArr.add(vid);
            } else if (wts > vm.normalPriorityWts) {
              vm.normalPriorityWts = wts;
            }
            latestReceivedWtsMap.put(vid, vm);
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "filterAndSortNotif JSONException", e);
      }

    }

    // Sort based on wts
    Collections.sort(notifs, new Comparator<JSONObject>() {
      @Override
      public int compare(final JSONObject o1, final JSONObject o2) {
        try {
          return Long.compare(o1.getLong("wts"), o2.getLong("wts"));
        } catch (JSONException e) {
          Log.e(TAG, "filterAndSortNotif Collections.sort error", e);
        }
        return -1;
      }
    });

    return notifs;
  }

  /**
   * The start of the day comes back in milliseconds and is divided by 1000 to compare with "ts" in
   * seconds. Events without "ts" read as -1 and are dropped. Of the rest, only types 251 to 254
   * from today are kept.
   */
  private JSONArray filterTodayDrivingEvents(JSONArray data) {
    JSONArray drivingEventArr = new JSONArray();

    Calendar cal = Calendar.getInstance();
    long currentTime = System.currentTimeMillis();
    int dayStartTime = (int) (Utils.getDayStartTs(currentTime, cal) / 1000);

    for (int a = 0; a < data.length(); a++) {
      try {
        JSONObject ev = data.getJSONObject(a);
        int type = ev.optInt("t", -1);
        int ts = ev.optInt("ts", -1);

        if (ts < dayStartTime) continue;

        if (type == 251 || type == 252 || type == 253 || type == 254) {
          drivingEventArr.put(ev);
        }
      } catch (JSONException e) {
        Log.e(TAG, "filterTodaysDrivingEvents JSONException", e);
      }
    }

    return drivingEventArr;
  }

  /**
   * Example with the threshold of 20. With 15 active and 8 new, the total is 23, so the 3 oldest
   * active notifications are cancelled. With 30 active and 12 new, 42 − 20 = 22 ≥ 20, so the whole
   * tray is cleared. A batch of 20 or more always clears the tray.
   */
  private void cancelNotif(int newNotifCount) {
      StatusBarNotification[] notifArr = null;
      int notifArrLength = 0;

      // isMplus returns true, so the active list is always read.
      if (isMplus()) {
            notifArr = NotifManager.mNotificationManager.getActiveNotifications();
            notifArrLength = notifArr != null ? notifArr.length : 0;
        }

      int totalNotifs = notifArrLength + newNotifCount;

      if (totalNotifs - kNotifThreshold >= kNotifThreshold || newNotifCount >= kNotifThreshold) {
          NotifManager.mNotificationManager.cancelAll();
          return;
      }

      int extraNotif = totalNotifs - kNotifThreshold;
      if (extraNotif <= 0) return;
      if (notifArr == null) return;

      // Cancel old extra notifications. Display new ones
        List<StatusBarNotification> activeNotifs = Arrays.asList(notifArr);
      // Sorting by post time puts the oldest notifications first, so they are the ones cancelled.
      Collections.sort(activeNotifs, new Comparator<StatusBarNotification>() {
            @Override
            public int compare(final StatusBarNotification o1, final StatusBarNotification o2) {
                return Long.compare(o1.getPostTime(), o2.getPostTime());
            }
        });

      for (int a = 0; a < extraNotif; a++) {
            // explicit null check to suppress warning
            if (NotifManager.mNotificationManager == null) continue;
            // newNotifCount is under 20 here, so extraNotif is smaller than the active count and
            // get(a) stays in range. The notification is cancelled by id alone.
            NotifManager.mNotificationManager.cancel(activeNotifs.get(a).getId());
        }
    }

  /**
   * Builds and posts one notification. "ts" is read as seconds. "wts" becomes the notification id,
   * the extras id and the base of the click request code. Type-specific code fills the label
   * parameters, and some types take their own path: type 4 starts a fall countdown and type 204
   * runs safe parking. A JSONException drops only this notif; other exceptions reach the batch
   * handler in _publishNotif.
   */
  private void displayNotif(JSONObject notif, NOTIFICATION_MODE mode) {
    try {
      int type = notif.optInt("t", -1);
      if (type == -1) return;

      long ts = 0;
      if (notif.has("ts")) {
        ts = notif.getInt("ts");
      } else if (notif.has("dc")) {
        ts = notif.getLong("dc");
      }

      long wts = System.currentTimeMillis();
      if (notif.has("wts")) {
        wts = notif.getLong("wts");
      }

      int vid = 0;
      if (notif.has("vid")) {
        vid = notif.getInt("vid");
      }

      int spTyp = 1;
      int spId = 1;
      boolean ignition = false;
      double lat = 0.0;
      double lng = 0.0;
      ArrayList<String> params = new ArrayList<>();

      // For 911 the first label parameter is the victim's "nm". A 911 event without "victim" falls
      // back to the registration of "vid", which is 0 when absent.
      if (type == 911 && notif.has("victim")) {
        // NOTE: We use "victim" instead of "vid"
        JSONObject victim = notif.optJSONObject("victim");
        if (victim.has("nm")) {
          params.add(victim.getString("nm"));
        }
      } else {
        params.add(Utils.getVehicleReg(vid));
      }

      // Speed alerts add the limit and the threshold after the registration, in that order.
      if (type == 201) {
        JSONObject meta = notif.getJSONObject("meta");
        if (meta != null) {
          params.add(String.valueOf(meta.getInt("spdLmt")));
          params.add(String.valueOf(meta.getInt("thrshld")));
        }
      }

      String typeSuf = null;
      // The plain registration is swapped for "reg(model) ENTERED/LEFT", followed by the geofence
      // title for "tid". Without a model, the description key becomes "202_OTHER", while the title
      // still uses "202".
      if (type == 202) {
        JSONObject meta = notif.getJSONObject("meta");
        if (meta != null) {
          String textEnteredOrLeft = null;
          params.remove(params.size() - 1);
          if (appLang == null) appLang = Utils.getAppLang();
          if (meta.has("igf") && meta.getBoolean("igf")) {
            textEnteredOrLeft = Utils.getLabel(new Utils.LabelQuery("ENTERED", appLang, false));
          } else {
            textEnteredOrLeft = Utils.getLabel(new Utils.LabelQuery("LEFT", appLang, false));
          }
          if (Utils.getVehicleMo(vid) != null) {
            params.add(Utils.getVehicleReg(vid) + "(" + Utils.getVehicleMo(vid) + ") " + textEnteredOrLeft);
          } else {
            typeSuf = type + "_OTHER";
            params.add(Utils.getVehicleReg(vid) + " " + textEnteredOrLeft);
          }
          params.add(Utils.getVehicleGeoTitle(meta.getInt("tid")));

         }
      }

      String modifiedType = "";
      // Drops the registration and derives the label key from "voltLvl". A level below 3 gives the
      // string "20010". Otherwise the level is added as a number, so level 4 gives 2001 + 4 =
      // "2005". The title and the description both use this key.
      if (type == 2001) {
        JSONObject meta = notif.getJSONObject("meta");
        params.remove(0);
        if (meta.getInt("voltLvl") < 3){
          modifiedType = type + "0";
        } else {
          modifiedType = String.valueOf(meta.getInt("voltLvl") + type);
        }
      }

      // With "meta", the safe-parking fields are read by direct casts, so each field must already
      // hold that Java type. Without "meta", the only label parameter is the vehicle model.
      if(type == 204) {
        if(notif.has("meta")) {
          JSONObject meta = notif.getJSONObject("meta");
          ignition = (boolean) meta.get("ignition");
          lat = (double) meta.get("lat");
          lng = (double) meta.get("lng");
          spTyp = (int) meta.get("spTyp");
          spId = (int) meta.get("tid");
        } else {
          params = new ArrayList();
          params.add(Utils.getVehicleMo(vid));
        }
      }

      // Swaps the registration for "reg (model)", or the plain registration when there is no
      // model.
      if (type == 14) {
        params.remove(0);
        String vehicleNumWithModel = Utils.getVehicleReg(vid);
        if (Utils.getVehicleMo(vid) != null) {
          vehicleNumWithModel = vehicleNumWithModel + " (" + Utils.getVehicleMo(vid) + ")";
        }
        params.add(vehicleNumWithModel);
      }

      // false check necessary
      if (notif.has("show") && !notif.getBoolean("show")) return;

      if (appLang == null) appLang = Utils.getAppLang();
      // The description key prefers typeSuf, then modifiedType, then the raw type. The title key
      // never uses typeSuf.
      String queryType = typeSuf != null ? typeSuf : (
        !modifiedType.isEmpty() ? modifiedType : (type + "")
      );

      String msg = Utils.getLabel(new Utils.LabelQuery("NOTIF_DESC_" + queryType, params, appLang));
      String title = Utils.getLabel(new Utils.LabelQuery("NOTIF_TYPE_" + (!modifiedType.isEmpty() ? modifiedType : (type + "")), appLang, false));

      // Check for fall notification
      if (type == 4 && Math.abs(System.currentTimeMillis() - ts * 1000L) < DISPLAY_FALL_ACTIVITY_THRESH) {
        // ts is in seconds and is compared in milliseconds. With ts 1000 and a clock at 1,200,000
        // ms, the gap is 200,000 ms, which is under 300,000, so the fall countdown runs instead of
        // an ordinary notification and this method returns.
        brabeniaFallNotifTitle = title;
        boolean isAo = Utils.checkAOCap(0);
        Intent fallIntent = AppDataManager.getFallActivityIntent(mContext, isAo, ts, notif.getInt("vid"));
        // An AO call reports where the event happened, and AO countdowns count in milliseconds.
        if (isAo) fallIntent.putExtra("loc", new JSONObject().putOpt("lat", notif.opt("lat")).putOpt("lng", notif.opt("lng")).put("dc", ts).toString());
        // showFallNotif checks AO again and multiplies by 1000 only when AO is off. The unit
        // passed here must match that second check.
        showFallNotif(fallIntent, true, false, title, isAo ? ts * 1000L : ts);
        return;
      }

      // The event time is formatted from ts in seconds and added as a second line of the message.
      String modifiedMsg = msg + "\n" + formatter.format(new Date(ts * 1000L));

      Intent launchMainActivityIntent = new Intent(mContext, MainActivity.class);
      launchMainActivityIntent.setAction(MainActivity.NEW_NOTIF_SHOW);
      launchMainActivityIntent.putExtra("data", notif.toString());

      Bundle bundle = new Bundle();
      bundle.putInt("vid", vid);
      bundle.putLong("id", wts);

      // The payload must hold a RemoteMessage.Notification object, not JSON, under
      // "notification_payload". Its title, body and click action replace the label text and the
      // NEW_NOTIF_SHOW action.
      if (type == 101) {
        RemoteMessage.Notification notification = (RemoteMessage.Notification) notif.get("notification_payload");
        modifiedMsg = notification.getBody();
        title = notification.getTitle();
        launchMainActivityIntent.setAction(notification.getClickAction());
        launchMainActivityIntent.putExtra("notif", notif.toString());
      }

      // Add request code so that there is no conflict in the clicks
      int notifReqCode = (int) (wts + 1 + vid);
      // With wts 500 and vid 7, the request code is 508. Without FLAG_UPDATE_CURRENT, a
      // PendingIntent that already exists for the same request code and intent keeps its earlier
      // extras.
      PendingIntent mainPendingIntent = PendingIntent.getActivity(mContext, notifReqCode,
        launchMainActivityIntent, PendingIntent.FLAG_IMMUTABLE);

      Uri alarmSound = null;

      // BRABENIA_NOTIF_NEW_2 with defaults 6 is what SILENT and any unmatched mode end up with.
      String channelId = "BRABENIA_NOTIF_NEW_2";
      int defaultNum = 6;

      // SILENT falls into default and keeps defaultNum 6. setDefaults takes the DEFAULT_* bit
      // flags: 6 is vibrate and lights, and 7 adds sound. Only BRABENIA_DEFAULT sets the custom tone,
      // which the builder uses below Android O; from O on, the channel's own sound applies.
      switch (mode) {
        case SILENT:
          channelId = "BRABENIA_NOTIF_SILENT";
        default:
          break;
        case SYSTEM_DEFAULT:
          channelId = "BRABENIA_NOTIF_DEFAULT_SOUND";
          defaultNum = 7;
          break;
        case BRABENIA_DEFAULT:
          // Only BRABENIA_DEFAULT picks a channel by event type; unmatched types use the general
          // channel.
          switch(type) {
            case 1:
              channelId = "BRABENIA_MOTION_CHANNEL";
              break;
            case 2:
            case 3:
              channelId = "BRABENIA_IGNITION_CHANNEL";
              break;
            case 5:
              channelId = "BRABENIA_FALL_CHANNEL";
              break;
            case 201:
              channelId = "BRABENIA_SPEEDALERT_CHANNEL";
              break;
            case 202:
              channelId = "BRABENIA_GEOFENCE_CHANNEL";
              break;
            case 204:
              channelId = "SAFE_PARK";
              break;
            case 2001:
              channelId = "BRABENIA_BATTERY_CHANNEL";
              break;
            default:
              channelId = "BRABENIA_NOTIF_NEW_2"; // app_notif, default
              break;
          }
            // Applies only below Android O; from O on, the sound comes from the chosen channel.
            alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasnotificationtone");
        break;
      }

      // setWhen needs milliseconds, so ts is scaled. The high priority affects only pre-O devices,
      // where there are no channels. The accent color follows getPrimaryColor.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
        .setWhen(ts * 1000L)
        .setShowWhen(true)
        .setSmallIcon(R.drawable.appnotif)
        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
        .setContentTitle(title)
        .setAutoCancel(true)
        .setContentIntent(mainPendingIntent)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(modifiedMsg))
        .setPriority(Notification.PRIORITY_HIGH)
        .setSound(alarmSound)
        .setDefaults(defaultNum)
        .setLights(Color.BLUE, 1000, 1000)
        .setExtras(bundle)
        .setColor(ContextCompat.getColor(mContext, getPrimaryColor()))
        .setContentText(modifiedMsg);

      // Safe-parking events without "alertTyp" never reach the builder. An spTyp of 1 first clears
      // every notification of the app. In the foreground the event goes to JS as
      // SAFE_PARKING_ALERT; in the background a 30-second safe-parking countdown notification is
      // shown.
      if (type == 204) {
        if (!notif.has("alertTyp")) {
          if(spTyp == 1) {
            NotifManager.mNotificationManager.cancelAll();
          }
          if(!Utils.isInBackground) {
            // Send to the active JS
            JSONObject safeParkingJson = new JSONObject();
            safeParkingJson.put("a", "SAFE_PARKING_ALERT");
            JSONObject safeParkingData = new JSONObject();
            safeParkingData.put("vid", notif.getInt("vid"));
            safeParkingData.put("ignition", ignition);
            safeParkingData.put("t", type);
            safeParkingData.put("ts", ts);
            safeParkingData.put("spTyp", spTyp);
            safeParkingData.put("spId", spId);
            safeParkingJson.put("d", safeParkingData);
            com.brabenia.eb.Module.emitToJS(safeParkingJson.toString());
          } else {
            Intent safeParkingIntent = AppDataManager.getSafeParkingIntent(mContext, notif.getInt("vid"),  ts, ignition, lat, lng, spTyp, spId);
            showSafeParkingNotif( safeParkingIntent , false,  title, ts);
          }
          return;
        }
        // alertTyp 1 adds Dismiss and Turn Off actions and pins the notification. Any other
        // alertTyp clears every notification of the app and shows nothing.
        if(notif.getInt("alertTyp") == 1) {
          Intent dismissNotifIntent = new Intent(mContext, NotifActionReceiver.class);
          dismissNotifIntent.putExtra("DismissNotifButton", "DismissNotif");
          Bundle notifId = new Bundle();
          // Passes the notification's wts to the receiver so it can find the notification to
          // dismiss.
          notifId.putLong("notifId", wts);
          dismissNotifIntent.putExtras(notifId);
          PendingIntent pendingDismissNotifIntent = PendingIntent.getBroadcast(mContext, dismissRequestCode+=2, dismissNotifIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          builder.addAction(0, "Dismiss", pendingDismissNotifIntent);

          Intent turnOffSafeParkingIntent = new Intent(mContext, NotifActionReceiver.class);
          turnOffSafeParkingIntent.putExtra("ToggleSafeParkingButton", "ToggleSafeParking");
          turnOffSafeParkingIntent.putExtra("spTyp", notif.getInt("spTyp"));
          turnOffSafeParkingIntent.putExtra("spId", notif.getInt("spId"));

          // The receiver expects an array of vehicle ids; here it always holds one.
          int [] vehIdArr = new int[1];
          vehIdArr[0] = vid; // Change if we have multiple ids
          turnOffSafeParkingIntent.putExtra("vehIdArr", vehIdArr);
          turnOffSafeParkingIntent.putExtras(notifId);
          // Built only to read its URL extras: spTyp 2 uses "updateUrl" and any other value uses
          // "deleteUrl".
          Intent spIntent = AppDataManager.getSafeParkingIntent(mContext, notif.getInt("vid"),  ts, false, 0.0, 0.0, notif.getInt("spTyp"), notif.getInt("spId"));

         if(notif.getInt("spTyp") == 2) {
            turnOffSafeParkingIntent.putExtra("url", spIntent.getStringExtra("updateUrl"));
         } else {
            turnOffSafeParkingIntent.putExtra("url", spIntent.getStringExtra("deleteUrl"));
         }
         PendingIntent pendingTurnOffSpNotifIntent = PendingIntent.getBroadcast(mContext, turnOffRequestCode+=2, turnOffSafeParkingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         builder.addAction(0, "Turn Off", pendingTurnOffSpNotifIntent);
         builder.setOngoing(true);
         builder.setAutoCancel(false);
         builder.setContentTitle("Safe Parking Active!");
        } else {
          NotificationManagerCompat.from(mContext).cancelAll();
          return;
        }
      }

      // The id is wts cast to int, so two notifs with equal wts replace each other in the tray.
      Notification notifObj = builder.build();

      // Equivalent of NotificationManagerCompat.notify
      NotifManager.mNotificationManager.notify((int) wts, notifObj);

    } catch(JSONException e) {
      Log.e(TAG, "displayNotif error", e);
    }
  }

  /**
   * AO timestamps arrive in milliseconds and others in seconds, which are scaled to milliseconds.
   * The countdown is 40 s minus the event's age: an event 10 s old gives 30000 ms and the text
   * "approximately 30 sec". Events older than 40 s give a negative timeout. The fall state is
   * captured before the timer starts so the callbacks can read it.
   */
  public static void showFallNotif(
    final Intent fallActivityIntent,
    final boolean showUI,
    final boolean useSilentChannel,
    final String title,
    final long notifTs
  ) {
    boolean isAoEnabled = Utils.checkAOCap(0);
    Long adjustedNotifTs = isAoEnabled ? notifTs : notifTs * 1000L; // NOTE: non-AO ts is in secs
    long timeout = 40000L - Math.abs((System.currentTimeMillis()) - adjustedNotifTs);

    // Defaults to -1 when the intent has no "notifVid" extra.
    fall_notifVid = fallActivityIntent.getIntExtra("notifVid", -1);
    if (isAoEnabled) {
      fall_aoLoc = fallActivityIntent.getStringExtra("loc");
      fall_callUrl = fallActivityIntent.getStringExtra("AO_REPORT_FALL_URL");
    } else {
      // Only the non-AO path records the timestamp, which onTimerCancelled later passes to
      // FallHelper.cancelCall.
      fall_callUrl = fallActivityIntent.getStringExtra("CCU"); // cancelUrl
      fall_notifTs = notifTs;
    }

    FallHelper.startTimer(timeout);
    nm._showFallNotif(
      fallActivityIntent,
      showUI,
      useSilentChannel,
      isAoEnabled ? aoFallNotifTitle : title,
      "Automatic call will be initiated to emergency contacts in approximately " + timeout / 1000 + " sec."
    );
  }

  /**
   * notifTs is always in seconds. The window is 30 s, so an event 12 s old gives an 18000 ms timer
   * and the text "approximately 18 sec". The notification always uses the SAFE_PARK channel and a
   * fixed title.
   */
  public static void showSafeParkingNotif(
          final Intent safeParkingIntent,
          final boolean useSilentChannel,
          final String title,
          final long notifTs
  )
  {
    Long adjustedNotifTs = notifTs * 1000L;
    long timeout = 30000L - Math.abs((System.currentTimeMillis()) - adjustedNotifTs);
    SafeParkingHelper.startTimer(timeout);
    nm._showSafeParkingNotif(
            safeParkingIntent,
            false,
            "Safe Parking Alert",
            "Automatic call will be initiated to you in approximately " + timeout / 1000 + " sec."
    );
  }

  /**
   * Rebuilds the fall channels on every call, then posts under fallNotifId so it replaces any
   * earlier fall notification. With showUI, it adds a Stop Call broadcast action and a full-screen
   * intent and stays ongoing; without it, tapping opens the intent. The timer callbacks use the
   * silent channel for their follow-up messages.
   */
  private void _showFallNotif(
    final Intent intent,
    final boolean showUI,
    final boolean useSilentChannel,
    final String title,
    final String msg
  ) {

    createFallNotifChannel();
    Utils.checkAOCap(0);
    int smallIcon = R.mipmap.ic_launcher;
    int largeIcon = R.drawable.appnotif;

    Bitmap largeIconBitmap = BitmapFactory.decodeResource(
      mContext.getResources(),
      R.mipmap.ic_launcher
    );


    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      mContext,
      useSilentChannel ? "BRABENIA_NOTIF_SILENT" : "BRABENIA_FALL_CHANNEL"
    ).setShowWhen(true)
      .setSmallIcon(largeIcon)
      .setLargeIcon(largeIconBitmap)
      .setContentTitle(title)
      .setPriority(Notification.PRIORITY_HIGH)
      .setCategory(Notification.CATEGORY_ALARM)
      .setLights(Color.BLUE, 1000, 1000)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
      .setContentText(msg);

    // Channels own the sound from Android O on, so the builder sets it only on older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Uri alarmSound = Uri.parse("android.resource://" +
        mContext.getPackageName() + "/raw/ajjasalert");
      builder.setSound(alarmSound);
    }

    if (showUI) {
        Intent stopCallIntent = new Intent(mContext, NotifActionReceiver.class);
        stopCallIntent.putExtra("FallActionButton", "StopCall");
        PendingIntent pendingStopCallIntent = PendingIntent.getBroadcast(mContext, 0, stopCallIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(smallIcon, "Stop Call", pendingStopCallIntent);
        // Both PendingIntents here use request code 0. FLAG_UPDATE_CURRENT lets the newest fall
        // intent's extras replace those of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setFullScreenIntent(pendingIntent, true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
    } else {
      // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with code 0 and a matching intent
      // keeps its older extras.
      PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      builder.setAutoCancel(true);
      builder.setContentIntent(pendingIntent);
    }

    builder.setColor(mContext.getColor(getPrimaryColor()));

    Notification notifObj = builder.build();

    NotifManager.mNotificationManager.notify(fallNotifId, notifObj);
  }

  /**
   * Fetches the manager if needed even below O, where it returns before making channels.
   * Re-creating a channel id that already exists only updates its name and description, so the
   * silent channel's visible name follows whichever builder ran last, while its sound stays as
   * first set.
   */
  private void createFallNotifChannel() {
     if (NotifManager.mNotificationManager == null) {
            NotifManager.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    String SILENT_CHANNEL_ID = "BRABENIA_NOTIF_SILENT";
    NotificationChannel silentChannel = new NotificationChannel(
        SILENT_CHANNEL_ID,
        "Brabenia fall alerts",
        NotificationManager.IMPORTANCE_HIGH
    );
    silentChannel.setSound(null, null);
    // Configure notification channel for AO
    AudioAttributes audioAttrs = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build();

    Uri alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasalert");
    NotificationChannel fallNotifChannel = new NotificationChannel(
      "BRABENIA_FALL_CHANNEL",
      "Brabenia fall alerts",
      NotificationManager.IMPORTANCE_HIGH
    );
    fallNotifChannel.setDescription("This channel receives all the fall alert related to Brabenia Pocket");
    fallNotifChannel.enableLights(true);
    fallNotifChannel.enableVibration(true);
    fallNotifChannel.setSound(alarmSound, audioAttrs);
    fallNotifChannel.setLightColor(Color.BLUE);
    fallNotifChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

    // Removes the retired channel id; deleting an id that does not exist has no effect.
    NotifManager.mNotificationManager.deleteNotificationChannel("BRABENIA_NOTIF_NEW");
    NotifManager.mNotificationManager.createNotificationChannels(Arrays.asList(fallNotifChannel, silentChannel));
  }

  /**
   * Mirrors createFallNotifChannel for the SAFE_PARK channel and the shared silent channel, using
   * the safe-parking tone with ringtone audio attributes.
   */
  private void createSafeParkingNotifChannel() {
    if (NotifManager.mNotificationManager == null) {
      NotifManager.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    String SILENT_CHANNEL_ID = "BRABENIA_NOTIF_SILENT";
    NotificationChannel silentChannel = new NotificationChannel(
      SILENT_CHANNEL_ID,
      "Safe Parking",
      NotificationManager.IMPORTANCE_HIGH
    );
    silentChannel.setSound(null, null);
    // Configure notification channel for safe parking
    AudioAttributes audioAttrs = new AudioAttributes.Builder()
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .build();

    Uri alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasspalert");
    NotificationChannel safeParkNotifChannel = new NotificationChannel(
      "SAFE_PARK",
      "Safe Parking",
      NotificationManager.IMPORTANCE_HIGH
    );
    safeParkNotifChannel.setDescription("This channel receives all the fall alert related to Safe Parking");
    safeParkNotifChannel.enableLights(true);
    safeParkNotifChannel.enableVibration(true);
    safeParkNotifChannel.setSound(alarmSound, audioAttrs);
    safeParkNotifChannel.setLightColor(Color.BLUE);
    safeParkNotifChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

    NotifManager.mNotificationManager.deleteNotificationChannel("BRABENIA_NOTIF_NEW");
    NotifManager.mNotificationManager.createNotificationChannels(Arrays.asList(safeParkNotifChannel, silentChannel));
  }

  /**
   * Always attaches a full-screen intent with request code spNotifId and FLAG_UPDATE_CURRENT, so
   * the latest intent extras win. Posting under spNotifId replaces the previous safe-parking
   * notification.
   */
  private void _showSafeParkingNotif(
          final Intent intent,
          final boolean useSilentChannel,
          final String title,
          final String msg
  ) {
    createSafeParkingNotifChannel();
    int largeIcon = R.drawable.appnotif;

    Bitmap largeIconBitmap = BitmapFactory.decodeResource(
      mContext.getResources(),
      R.mipmap.ic_launcher
    );


    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      mContext,
      useSilentChannel ? "BRABENIA_NOTIF_SILENT" : "SAFE_PARK"
    ).setShowWhen(true)
      .setSmallIcon(largeIcon)
      .setLargeIcon(largeIconBitmap)
      .setContentTitle(title)
      .setPriority(Notification.PRIORITY_HIGH)
      .setCategory(Notification.CATEGORY_ALARM)
      .setLights(Color.BLUE, 1000, 1000)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
      .setContentText(msg);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        Uri alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasspalert");
        builder.setSound(alarmSound);
    }
    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, spNotifId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setFullScreenIntent(pendingIntent, true);
    builder.setOngoing(false);

    builder.setColor(mContext.getColor(getPrimaryColor()));

    Notification notifObj = builder.build();

    NotifManager.mNotificationManager.notify(spNotifId, notifObj);
  }

    private void createNotificationChannels() {

        // Returns once the channels are made, so this method builds them at most once per
        // process. The fall and safe-parking paths may have fetched the manager already.
        if (generalChannelsMade) return;

        // The manager is fetched before the version check, so on pre-O devices _publishNotif still
        // gets a manager even though no channels are made.
        NotifManager.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (NotifManager.mNotificationManager == null) return;

        // Returns before the flag is set, so on older devices this method runs again for each
        // batch, with only the fetch above to do.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // Configure notification channel
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        // Create group channel to organise notifications in app notification
        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup("BRABENIA_DEFAULT_GROUP",  "Vehicle Alerts");
        // Seven channels join this group: other, vibration, motion, fall, ignition, geofence and
        // speed. Silent, dealer, custom, battery and safe parking stay outside it.
        NotifManager.mNotificationManager.createNotificationChannelGroup(notificationChannelGroup);


        // Create other alerts channel
        NotificationChannel otherAlertsChannel = new NotificationChannel(
                "BRABENIA_NOTIF_NEW_2",
                "Other Brabenia alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        otherAlertsChannel.setDescription("Notifications for Other Vehicle Alerts");
                otherAlertsChannel.setGroup(notificationChannelGroup.getId());
        Uri alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasnotificationtone");
        otherAlertsChannel.setSound(alarmSound, audioAttrs);
        otherAlertsChannel.enableLights(true);
        otherAlertsChannel.enableVibration(true);
        otherAlertsChannel.setLightColor(Color.BLUE);
        otherAlertsChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // Delete the old NOTIF channel
        NotifManager.mNotificationManager.deleteNotificationChannel("BRABENIA_NOTIF_NEW");

        // New channel for silent notifications
        NotificationChannel silentChannel = new NotificationChannel(
                "BRABENIA_NOTIF_SILENT",
                "Silent alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        silentChannel.setSound(null, null);

        // FCM OS Vibration alerts
        NotificationChannel vibrationAlertChannel = new NotificationChannel(
                "BRABENIA_NOTIF_DEFAULT_SOUND",
                "Vibration alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        vibrationAlertChannel.setDescription("Notifications for Vibration Detected Alerts");
                vibrationAlertChannel.setGroup(notificationChannelGroup.getId());
            // The system default notification sound. This is the channel that SYSTEM_DEFAULT mode
            // posts to.
            vibrationAlertChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttrs);
        vibrationAlertChannel.enableLights(true);
        vibrationAlertChannel.enableVibration(true);
        vibrationAlertChannel.setLightColor(Color.BLUE);
        vibrationAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // FCM BrabeniaPocket vibration alert motion
        NotificationChannel motionAlertChannel = new NotificationChannel(
                "BRABENIA_MOTION_CHANNEL",
                "Motion alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        motionAlertChannel.setDescription("Notifications for Motion Detected Alerts");
                motionAlertChannel.setGroup(notificationChannelGroup.getId());
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasnotificationtone");
        motionAlertChannel.setSound(alarmSound, audioAttrs);
        motionAlertChannel.enableLights(true);
        motionAlertChannel.enableVibration(true);
        motionAlertChannel.setLightColor(Color.BLUE);
        motionAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // FCM BrabeniaPocket vibration alert Stationary
        NotificationChannel fallAlertChannel = new NotificationChannel(
                "BRABENIA_FALL_CHANNEL",
                "Fall alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        fallAlertChannel.setDescription("Notifications for Stationary Fall Alerts");
                fallAlertChannel.setGroup(notificationChannelGroup.getId());
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasalert");
        fallAlertChannel.setSound(alarmSound, audioAttrs);
        fallAlertChannel.enableLights(true);
        fallAlertChannel.enableVibration(true);
        fallAlertChannel.setLightColor(Color.BLUE);
        fallAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // FCM BrabeniaPocket Ignition
        NotificationChannel ignitionAlertChannel = new NotificationChannel("BRABENIA_IGNITION_CHANNEL", "Ignition alerts", NotificationManager.IMPORTANCE_HIGH);
        ignitionAlertChannel.setDescription("Notifications for Ignition ON/OFF Alerts");
                ignitionAlertChannel.setGroup(notificationChannelGroup.getId());
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasnotificationtone");
        ignitionAlertChannel.setSound(alarmSound, audioAttrs);
        ignitionAlertChannel.enableLights(true);
        ignitionAlertChannel.enableVibration(true);
        ignitionAlertChannel.setLightColor(Color.BLUE);
        ignitionAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // FCM BrabeniaPocket vibration alert Geofence
        NotificationChannel geofenceAlertChannel = new NotificationChannel(
                "BRABENIA_GEOFENCE_CHANNEL",
                "Geofence alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        geofenceAlertChannel.setDescription("Notifications for Geofence Enter/Exit Alerts");
                geofenceAlertChannel.setGroup(notificationChannelGroup.getId());
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasnotificationtone");
        geofenceAlertChannel.setSound(alarmSound, audioAttrs);
        geofenceAlertChannel.enableLights(true);
        geofenceAlertChannel.enableVibration(true);
        geofenceAlertChannel.setLightColor(Color.BLUE);
        geofenceAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // FCM BrabeniaPocket Speed alerts
        NotificationChannel speedAlertChannel = new NotificationChannel(
                "BRABENIA_SPEEDALERT_CHANNEL",
                "Speed alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        speedAlertChannel.setDescription("Notifications for Speed Alerts");
                speedAlertChannel.setGroup(notificationChannelGroup.getId());
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasnotificationtone");
        speedAlertChannel.setSound(alarmSound, audioAttrs);
        speedAlertChannel.enableLights(true);
        speedAlertChannel.enableVibration(true);
        speedAlertChannel.setLightColor(Color.BLUE);
        speedAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // New channel for dealer notifications
        NotificationChannel dealerChannel = new NotificationChannel(
                "BRABENIA_DLR_MSG",
                "Dealer message",
                NotificationManager.IMPORTANCE_HIGH
        );
        dealerChannel.setDescription("Message Notifications from your Mapped Dealer");
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasdlrnotiftone");
        dealerChannel.setSound(alarmSound, audioAttrs);
        dealerChannel.enableLights(true);
        dealerChannel.enableVibration(true);
        dealerChannel.setLightColor(Color.BLUE);
        dealerChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // Custom channel for custom notifications
        NotificationChannel customNotifChannel = new NotificationChannel(
                "CUSTOM_NOTIF",
                "Custom notification",
                NotificationManager.IMPORTANCE_HIGH
        );
        // No setSound call, so this channel and the battery channel keep Android's default channel
        // sound.
        customNotifChannel.setDescription("Notifications from us with new deals and exciting offers");
        customNotifChannel.enableLights(true);
        customNotifChannel.enableVibration(true);
        customNotifChannel.setLightColor(Color.BLUE);
        customNotifChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        //  Battery Status Alert
        NotificationChannel batteryStatusAlertChannel = new NotificationChannel(
                "BRABENIA_BATTERY_CHANNEL",
                "Wireless battery alert",
                NotificationManager.IMPORTANCE_HIGH
        );
        batteryStatusAlertChannel.setDescription("Notifications from us when your battery level is fully charged or low");
        batteryStatusAlertChannel.enableLights(true);
        batteryStatusAlertChannel.enableVibration(true);
        batteryStatusAlertChannel.setLightColor(Color.BLUE);
        batteryStatusAlertChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        NotificationChannel safeParkNotifChannel = new NotificationChannel(
                "SAFE_PARK",
                "Safe Parking",
                NotificationManager.IMPORTANCE_HIGH
        );
        safeParkNotifChannel.setDescription("Notifications for Safe Parking");
        alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ajjasspalert");
        // Uses ringtone usage like the dedicated safe-parking builder, unlike the
        // notification-event attributes shared by the other channels.
        safeParkNotifChannel.setSound(alarmSound, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
        safeParkNotifChannel.enableLights(true);
        safeParkNotifChannel.enableVibration(true);
        safeParkNotifChannel.setLightColor(Color.BLUE);
        safeParkNotifChannel.setVibrationPattern(DEFAULT_VIBRATE_PATTERN);

        // All twelve channels are created in one call; ids that already exist are updated, not
        // duplicated.
        List<NotificationChannel> notifChannels = Arrays.asList(
                otherAlertsChannel,
                silentChannel,
                vibrationAlertChannel,
                motionAlertChannel,
                fallAlertChannel,
                ignitionAlertChannel,
                geofenceAlertChannel,
                speedAlertChannel,
                dealerChannel,
                customNotifChannel,
                batteryStatusAlertChannel,
                safeParkNotifChannel
        );

        NotifManager.mNotificationManager.createNotificationChannels(notifChannels);
        // Set only after the channels are created, so a failed early return lets the next call try
        // again.
        generalChannelsMade = true;
    }

  /**
   * The AO title is fixed; the other comes from the type-4 label saved in displayNotif, and is
   * empty once clearFallApiMembers has run.
   */
  private String getFallNotifTitle() {
    return Utils.checkAOCap(0) ? aoFallNotifTitle : brabeniaFallNotifTitle;
  }

  private Intent getMainActivityIntent() {
    return new Intent(mContext, MainActivity.class);
  }


  @Override
  public void onSPNTick(long l) {

  }

  /**
   * When the countdown ends, or a stop-call request returns, the safe-parking notification is
   * replaced under spNotifId with a fixed title and a status message; ticks and cancellation
   * change nothing.
   */
  @Override
  public void onSPNFinish() {
    _showSafeParkingNotif(getMainActivityIntent(), false, "Safe Parking Alert!", "Initiated call to you");

  }

  @Override
  public void onSPNTimerCancelled() {
  }

  @Override
  public void onSPNStopCallFailure(String message) {
    _showSafeParkingNotif(getMainActivityIntent(), false, "Safe Parking Alert!", message);
  }

  @Override
  public void onSPNStopCallSuccess(String message) {
    _showSafeParkingNotif(getMainActivityIntent(), false, "Safe Parking Alert!", message);
  }

  @Override
  public void onTick(long timeLeft) {
  }

  /**
   * Only the AO path places the call here, using the URL, vid and location captured by
   * showFallNotif. The user then gets a silent, non-full-screen update.
   */
  @Override
  public void onFinish() {
    if (Utils.checkAOCap(0)) {
      // initiate AO call
      FallHelper.initiateCall_AO(fall_callUrl, fall_notifVid, fall_aoLoc);
    }
    // notify user
    _showFallNotif(getMainActivityIntent(), false, true, getFallNotifTitle(), "Initiated call to your emergency contacts");
  }

  /**
   * The non-AO path asks FallHelper to cancel with the captured timestamp, vid and URL, so
   * clearFallApiMembers must run only after that call. The message says "Aborted" for AO and
   * "Aborting" otherwise.
   */
  @Override
  public void onTimerCancelled() {
    // Stop emergency protocol
    boolean isAoEnabled = Utils.checkAOCap(0);
    if (!isAoEnabled) {
      FallHelper.cancelCall(fall_notifTs, fall_notifVid, fall_callUrl);
    }
    String msg = isAoEnabled ? "Aborted " : "Aborting ";
    _showFallNotif(getMainActivityIntent(), false, true, getFallNotifTitle(), msg + "call to your emergency contacts.");
    clearFallApiMembers();
  }

  /**
   * Shows the failure text on the silent channel, then clears the captured fall state.
   */
  @Override
  public void onStopCallFailure(String msg) {
    _showFallNotif(getMainActivityIntent(), false, true, getFallNotifTitle(), msg);
    clearFallApiMembers();
  }

  /**
   * Shows the success text on the silent channel, then clears the captured fall state.
   */
  @Override
  public void onStopCallSuccess(String msg) {
    _showFallNotif(getMainActivityIntent(), false, true, getFallNotifTitle(), msg);
    clearFallApiMembers();
  }

  /**
   * Resets to the sentinels: -1 for numbers, null for strings and an empty title.
   */
  private void clearFallApiMembers() {
    fall_notifTs = -1;
    fall_notifVid = -1;
    fall_callUrl = null;
    fall_aoLoc = null;
    brabeniaFallNotifTitle = "";
  }

  /**
   * An explicit "dark" or "light" app theme wins. Any other value follows the system: a uiMode
   * whose night bits equal UI_MODE_NIGHT_YES gives the dark color, and anything else gives the
   * light one.
   */
  private int getPrimaryColor() {
      String appTheme = Utils.getAppTheme();
      if (appTheme.equals("dark")) {
          return R.color.darkPrimary;
      } else if (appTheme.equals("light")) {
          return R.color.lightPrimary;
      } else {
          int uiMode = mContext.getResources().getConfiguration().uiMode;
          return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? R.color.darkPrimary : R.color.lightPrimary;
      }
  }

  private static boolean isMplus() {
      return true;
  }
}
