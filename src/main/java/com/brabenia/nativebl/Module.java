/*
 * Bridges a React Native JavaScript layer, under the module name NativeBL, to native ride storage,
 * timeline queries, map snapshots, notifications, system settings screens, backups, geocoding and
 * device information. Ride records live in Realm and are opened through RealmHelper read or write
 * callbacks, and most methods answer through a React Callback rather than a return value. Heavy
 * work such as building polylines and taking snapshots is posted to one shared background
 * HandlerThread through mainHandler. RideSnap later delivers a bitmap, and only then is the daily
 * ride written and the callback fired. Many timeline calls are forwarded to the static tlHelper
 * held by com.brabenia.ws.Module, and two instance counters carry progress between the two passes
 * of the dynamic-Realm migration.
 */
package com.brabenia.nativebl;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brabenia.AvroCodec;
import com.brabenia.Backup;
import com.brabenia.DriveUpload;
import com.brabenia.PocketACS;
import com.brabenia.R;
import com.brabenia.RideSnap;
import com.brabenia.Utils;
import com.brabenia.db.AppRideStats;
import com.brabenia.db.Dal;
import com.brabenia.db.LocalRideEventModel;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerDailyRide;
import com.brabenia.db.ServerRideEventModel;
import com.brabenia.dynamicrealm.DRealmIterable;
import com.brabenia.dynamicrealm.DynamicRealmHelper;
import com.brabenia.dynamicrealm.TimelineData;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.location.LocationUtil;
import com.brabenia.location.LocationUtilBasic.LM_STATUS;
import com.brabenia.nativerides.RideRecord;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.TimelineEvents;
import com.brabenia.timeline.TLHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.StringUtils;
import com.gartavia.schemas.Loc_Event;

import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module extends ReactContextBaseJavaModule {

    private static final String TAG = Module.class.getCanonicalName();
    /**
     * Built once from the React context and shared by getCookie and clearAllCookies, so both see
     * the same cookie store the networking layer uses.
     */
    private final ForwardingCookieHandler cookieHandler;
    /**
     * Single DriveUpload instance created with the module. Account lookup, login, upload, restore,
     * reset and revoke all go through it, so any state it keeps, such as an upload in progress, is
     * shared by those calls.
     */
    private final DriveUpload driveUpload;
    /**
     * Total number of timestamps found across all vehicles in the first pass of
     * migrateDynamicRealmToNormal, used as the denominator for progress percentages. Nothing in
     * this class resets it, so a later run adds to the total left by an earlier one.
     */
    int migrationDenom = 0;
    /**
     * Running count of timestamps inserted by insertTimelineIntoRealm, for example 250 against a
     * migrationDenom of 1000 reports 25 percent. Like migrationDenom, it is only ever added to.
     */
    double migrationCompleted = 0;
    private final ReactApplicationContext reactContext;
    /**
     * Package targeted by openInChrome and the three launch helpers. Each helper addresses this
     * package explicitly rather than letting the system choose a handler.
     */
    private final static String CHROME_PKG = "com.android.chrome";

    /**
     * Static, so every instance of this module shares one looper thread. The anonymous subclass
     * calls start() in its instance initializer, so the thread is running and getLooper() can
     * return a looper before mainHandler is built on it. It runs at THREAD_PRIORITY_AUDIO.
     */
    private final static HandlerThread mainHandlerThread = new HandlerThread("NativeBL", Process.THREAD_PRIORITY_AUDIO) {{
        start();
    }};

    /**
     * Posts to the background NativeBL thread, not the UI thread. Work posted here runs one task
     * at a time in posting order, and the same handler is passed into every RideSnap.MapPolyJob in
     * this class.
     */
    private final Handler mainHandler = new Handler(mainHandlerThread.getLooper());
    /**
     * Matched as a substring of a notification tag in cancelDealerChatNotifs, so any tag that
     * contains this text counts.
     */
    final String DEALER_CHAT_NOTIF_TAG = "USER_DEALERCONNECT_CHAT_NOTIFICATION";

    /**
     * Keeps the context for system services, preferences and activities, and builds the cookie
     * handler and DriveUpload before any bridge call can reach them.
     */
    public Module(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        cookieHandler = new ForwardingCookieHandler(reactContext);
        driveUpload = new DriveUpload(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string, so renaming it breaks every
        // caller.
        return "NativeBL";
    }

    /**
     * JS numbers arrive as doubles, so rid is read with getDouble and cast to long. typ is used as
     * an ordinal index into RideType.values(), and an out-of-range value throws before any write
     * happens. Offline rides become LocalRideEventModel rows and Online rides become
     * ServerRideEventModel rows, each keyed by rid with a stats id from getARSid using prefix "l"
     * or "s". Any other type answers false and writes nothing.
     */
    @ReactMethod
    public void startRide(ReadableMap data, final Callback cb) {
        final int vid = data.getInt("vid");
        final long rid = (long) data.getDouble("rid");
        final RideRecord.RideType cRideType = RideRecord.RideType.values()[data.getInt("typ")];

        // The callback is invoked from inside the write callback, so JS hears true only after
        // insertOrUpdate has been issued. Because insertOrUpdate replaces a row with the same key,
        // starting the same rid twice overwrites the first row.
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                if (cRideType == RideRecord.RideType.Offline) {
                    realm.insertOrUpdate(new LocalRideEventModel(rid, vid, RealmHelper.getARSid("l", rid)));
                } else if (cRideType == RideRecord.RideType.Online) {
                    realm.insertOrUpdate(new ServerRideEventModel(rid, vid, RealmHelper.getARSid("s", rid)));
                } else {
                    cb.invoke(false);
                    return;
                }
                cb.invoke(true);
            }
        });
    }

    /**
     * Ends a ride by finding its event row in the table chosen by typ, setting isr to false and
     * storing the tag, then replying with the ride stats as a JSON string. If no row exists, or
     * the row has no linked stats, the callback gets no arguments. If building the JSON throws,
     * the error is only logged and the callback is not invoked.
     */
    @ReactMethod
    public void stopRide(ReadableMap data, final Callback cb) {

        final long rid = (long) data.getDouble("rid");
        final RideRecord.RideType type = RideRecord.RideType.values()[data.getInt("typ")];
        final String tag = data.getString("tag");
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                AppRideStats rs = null;
                int vid = 0;
                if (type == RideRecord.RideType.Offline) {
                    LocalRideEventModel reb = realm.where(LocalRideEventModel.class).equalTo("rideid", rid).findFirst();
                    if (reb != null) {
                        rs = reb.realmGet$rs();
                        vid = reb.realmGet$vid();
                        reb.realmSet$isr(false);
                        reb.realmSet$tag(tag);
                    }
                } else if (type == RideRecord.RideType.Online) {
                    ServerRideEventModel reb = realm.where(ServerRideEventModel.class).equalTo("rideid", rid).findFirst();
                    if (reb != null) {
                        rs = reb.realmGet$rs();
                        vid = reb.realmGet$vid();
                        reb.realmSet$isr(false);
                        reb.realmSet$tag(tag);
                    }
                }
                // Reached both when no event row matched rid and when the matched row had no stats
                // object. JS cannot tell these two cases apart.
                if (rs == null) {
                    cb.invoke();
                    return;
                }
                try {
                    // The base fields are vid, tag, the type ordinal and serverStopped; fillRS
                    // then adds the stats fields to the same object. vid stays 0 here only if no
                    // row was found, and that case has already returned.
                    JSONObject result = new JSONObject().put("vid", vid).put("tag", tag).put("typ", type.ordinal()).put("serverStopped", rs.realmGet$serverStopped());
                    RealmHelper.fillRS(rs, result, true);
                    cb.invoke(result.toString());
                } catch (Exception je) {
                    Log.e(TAG, "JSON exception in getRideState ", je);
                }
            }
        });

    }

    /**
     * Moves server rides recorded under an app-side id (appidx) to the id the server assigned
     * (idx). Entries whose appidx has no ServerRideEventModel are skipped, and the callback
     * reports how many were moved, for example 2 of 3.
     */
    @ReactMethod
    public void upgradeRide(final ReadableArray rides, final Callback cb) {
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                int upgraded = 0;
                for (int i = 0; i < rides.size(); i++) {
                    long appRid = (long) rides.getMap(i).getDouble("appidx");
                    long serverRid = (long) rides.getMap(i).getDouble("idx");

                    ServerRideEventModel oldRide = realm.where(ServerRideEventModel.class).equalTo("rideid", appRid).findFirst();
                    if (oldRide != null) {
                        // copyFromRealm detaches the ride so its primary key can be changed. A
                        // managed object's primary key cannot be reassigned, so the ride is
                        // re-inserted under serverRid instead.
                        ServerRideEventModel newRide = realm.copyFromRealm(oldRide);
                        newRide.realmSet$rideid(serverRid);
                        // The stats object is copied separately and given the id getARSid("s",
                        // serverRid), so it follows the ride to its new key. getServerStoppedInfo
                        // later parses this id back into a ride id.
                        newRide.realmSet$rs(realm.copyFromRealm(oldRide.realmGet$rs()));
                        newRide.realmGet$rs().realmSet$rideid(RealmHelper.getARSid("s", serverRid));
                        // Rides that already hold events (ec above 0) are flagged as syncing once
                        // they carry the server id.
                        if (newRide.realmGet$ec() > 0) {
                            newRide.realmSet$syncing(true);
                        }
                        // The old stats and the old ride are deleted before the copy is inserted.
                        // Deleting the ride alone would leave its linked stats object behind,
                        // because Realm does not cascade deletes.
                        oldRide.realmGet$rs().deleteFromRealm();
                        oldRide.deleteFromRealm();
                        realm.insertOrUpdate(newRide);
                        upgraded++;
                    }
                }
                cb.invoke(upgraded);
            }
        });
    }

    /**
     * Reports the first stats row whose serverStopped flag is set, but only if its server ride
     * exists and is no longer running (isr false). Every other case answers with no arguments. The
     * reply has the same shape as stopRide's, minus the tag.
     */
    @ReactMethod
    void getServerStoppedInfo(final Callback cb) {
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                RealmResults<AppRideStats> rsl = realm.where(AppRideStats.class).equalTo("serverStopped", true).findAll();
                if (rsl.size() <= 0) {
                    cb.invoke();
                    return;
                }
                AppRideStats rs = rsl.get(0);
                // Takes the text after the first underscore as the ride id, so an id such as
                // x_5012 gives 5012. An id with no underscore, or a non-numeric part, throws
                // inside the read.
                long rideId = Long.valueOf(rs.realmGet$rideid().split("_")[1]);
                RealmResults<ServerRideEventModel> sreb = realm.where(ServerRideEventModel.class).equalTo("rideid", rideId).findAll();
                if (sreb.size() <= 0) {
                    cb.invoke();
                    return;
                }
                ServerRideEventModel ssreb = sreb.get(0);
                if (ssreb.realmGet$isr()) {
                    cb.invoke();
                    return;
                }
                try {
                    JSONObject result = new JSONObject().put("vid", ssreb.realmGet$vid()).put("typ", RideRecord.RideType.Online.ordinal()).put("serverStopped", rs.realmGet$serverStopped());
                    RealmHelper.fillRS(rs, result, true);
                    cb.invoke(result.toString());
                } catch (Exception je) {
                    Log.e(TAG, "JSON exception in getRideState ", je);
                }
            }
        });
    }

    /**
     * Clears serverStopped on the ride's stats so that getServerStoppedInfo stops reporting it. A
     * rid with no ServerRideEventModel changes nothing, and no callback is taken.
     */
    @ReactMethod
    void markSS(final ReadableMap rideData) {
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                ServerRideEventModel reb = realm.where(ServerRideEventModel.class).equalTo("rideid", (long) rideData.getDouble("rid")).findFirst();
                if (reb == null) return;
                reb.realmGet$rs().realmSet$serverStopped(false);
            }
        });
    }

    /**
     * Objects.requireNonNull throws a NullPointerException when no activity is in the foreground,
     * so this must be called while the app is visible.
     */
    @ReactMethod
    public void checkForAppUpdate(boolean now) {
        Utils.checkForUpdates(now, Objects.requireNonNull(getCurrentActivity()));
    }

    @ReactMethod
    public void finishDownloadedUpdate() {
        // Forwards to Utils with no arguments; that call holds whatever update state it needs.
        Utils.finishDownloadedUpdate();
    }

    /**
     * Fills fuel figures on a daily ride from optional keys. With mlg, fuelConsumption becomes
     * (dst / 1000) / mlg, so dst 45000 and mlg 45 give 1.0. With frate, cost becomes
     * fuelConsumption * frate, so 1.0 at rate 100 gives 100. If only frate is sent, the ride's
     * existing fuelConsumption is used. A null map changes nothing, and mlg 0 yields an infinite
     * consumption from double division.
     */
    private void computeRunningCost(ReadableMap fuelData, ServerDailyRide sdr) {
        if (fuelData == null) return;
        if (fuelData.hasKey("mlg") && !fuelData.isNull("mlg")) {
            double mlg = fuelData.getDouble("mlg");
            sdr.realmSet$fuelConsumption((sdr.realmGet$dst() / 1000.0) / mlg);
        }
        if (fuelData.hasKey("frate") && !fuelData.isNull("frate")) {
            double rate = fuelData.getDouble("frate");
            sdr.realmSet$cost(sdr.realmGet$fuelConsumption() * rate);
        }
    }

    /**
     * Returns the first recorded timestamp of a ride, read from its ts list, as a double so it
     * survives the bridge. It answers 0 when the list is empty and no arguments when no row
     * matches.
     */
    @ReactMethod
    void getSDT(final ReadableMap data, final Callback cb) {
        final long rid = (long) data.getDouble("rid");
        final RideRecord.RideType type = RideRecord.RideType.values()[data.getInt("typ")];
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                // Only Online maps to the server table. Offline and any other type read
                // LocalRideEventModel.
                boolean serverEvent = type == RideRecord.RideType.Online ? true : false;
                RealmObject reb = realm.where(serverEvent ? ServerRideEventModel.class : LocalRideEventModel.class).equalTo("rideid", rid).findFirst();
                if (reb == null) {
                    cb.invoke();
                } else {
                    long sdt = 0;
                    if (serverEvent)
                        sdt = ((ServerRideEventModel) reb).realmGet$ts().size() > 0 ? ((ServerRideEventModel) reb).realmGet$ts().get(0) : sdt;
                    else
                        sdt = ((LocalRideEventModel) reb).realmGet$ts().size() > 0 ? ((LocalRideEventModel) reb).realmGet$ts().get(0) : sdt;
                    cb.invoke((double) sdt);
                }
            }
        });
    }

    /**
     * For each date range, recomputes fuel consumption and cost for the vehicle's daily rides
     * whose sdt lies in [fromDate, toDate). The end is exclusive, so a ride at exactly toDate
     * falls into the next range. An empty array returns before opening a write. fromDate and
     * toDate are read with getInt, so they must fit in an int.
     */
    @ReactMethod
    public void editFuelDataInRides(final int vehicleId, final ReadableArray data) {
        if (data.size() == 0) return;
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                for (int i = 0; i < data.size(); i++) {
                    ReadableMap singleData = data.getMap(i);
                    long fromDate = singleData.getInt("fromDate");
                    long toDate = singleData.getInt("toDate");
                    ReadableMap fuelData = singleData.getMap("fuelData");
                    // Each range is queried and updated independently. If two ranges overlap,
                    // rides in the overlap are recomputed twice, and the later entry's fuelData
                    // wins.
                    RealmResults<ServerDailyRide> ridesList = realm.where(ServerDailyRide.class).equalTo("vid", vehicleId).greaterThanOrEqualTo("sdt", fromDate).lessThan("sdt", toDate).findAll();
                    for (int j = 0; j < ridesList.size(); j++) {
                        ServerDailyRide ride = ridesList.get(j);
                        computeRunningCost(fuelData, ride);
                    }
                }
            }
        });
    }

    /**
     * type 1 deletes offline rides; any other value deletes online ones. For offline, "rides" is a
     * plain array of ride ids. For online, it is an array of maps, each holding vid, an optional
     * sdt and its own nested "rides" id array. The callback is invoked once, after all deletions
     * are issued.
     */
    @ReactMethod
    public void deleteRides(final ReadableMap data, final Callback cb) {
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                ReadableArray localRides = data.getArray("rides");
                RideRecord.RideType st = data.getInt("type") == 1 ? RideRecord.RideType.Offline : RideRecord.RideType.Online;

                switch (st) {
                    case Offline:
                        for (int i = 0; i < localRides.size(); i++) {
                            RealmResults<LocalRideEventModel> res = realm.where(LocalRideEventModel.class).equalTo("rideid", (long) localRides.getDouble(i)).findAll();
                            for (int j = 0; j < res.size(); j++) {
                                LocalRideEventModel reb = res.get(j);
                                // Each ride's stats object is deleted before the results are
                                // cleared, because deleteAllFromRealm removes only the event rows
                                // and would leave their linked stats behind. Rows without stats
                                // are skipped.
                                if (reb == null || reb.realmGet$rs() == null) continue;
                                reb.realmGet$rs().deleteFromRealm();
                            }
                            res.deleteAllFromRealm();
                        }
                        cb.invoke();
                        break;
                    case Online:
                        for (int i = 0; i < localRides.size(); i++) {
                            // This local data shadows the method parameter of the same name.
                            // Inside the loop it is the per-vehicle map, not the top-level
                            // request.
                            ReadableMap data = localRides.getMap(i);
                            if (data.hasKey("sdt")) {
                                // Builds the same vid_sdt key that the generate methods store, for
                                // example vid 7 and sdt 86400 give "7_86400". The daily summary is
                                // removed only when sdt is present.
                                String idx = data.getInt("vid") + "_" + ((long) data.getDouble("sdt"));
                                realm.where(ServerDailyRide.class).equalTo("idx", idx).findAll().deleteAllFromRealm();
                            }
                            ReadableArray serverRides = data.getArray("rides");
                            if (!data.hasKey("sdt"))
                                Log.d(TAG, "deleteUnSyncedRide serverRides " + serverRides);
                            for (int j = 0; j < serverRides.size(); j++) {
                                RealmResults<ServerRideEventModel> res = realm.where(ServerRideEventModel.class).equalTo("rideid", (long) serverRides.getDouble(j)).findAll();
                                if (!data.hasKey("sdt")) Log.d(TAG, "deleteUnSyncedRide res " + res);
                                for (int k = 0; k < res.size(); k++) {
                                    ServerRideEventModel reb = res.get(k);
                                    if (reb == null || reb.realmGet$rs() == null) continue;
                                    reb.realmGet$rs().deleteFromRealm();
                                }
                                res.deleteAllFromRealm();
                            }
                        }
                        cb.invoke();
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Sorting by sdt descending makes element 0 the newest daily ride for the vehicle. Its sdt is
     * cast to int for the bridge, and 0 means the vehicle has no daily rides.
     */
    @ReactMethod
    public void getSdtOfLatestRide(final int vid, final Callback cb) {
        RealmHelper.read(ServerDailyRide.class, new RealmHelper.ReadCB<ServerDailyRide>() {
            @Override
            public void onQueryBuild(RealmQuery<ServerDailyRide> query) {
                query.sort("sdt", Sort.DESCENDING);
                query.equalTo("vid", vid);
            }

            @Override
            public void onResultAvailable(RealmResults<ServerDailyRide> rides) {
                if (rides.size() > 0) {
                    int sdt = (int) rides.get(0).realmGet$sdt();
                    cb.invoke(sdt);
                } else {
                    cb.invoke(0);
                }
            }
        });
    }

    /**
     * Builds and stores one daily summary for a device-tracked vehicle from its timeline events
     * for date. Steps: fetch the events, fold them into Dal.RideData, sum distance and duration
     * across sections, draw one polyline per section, then snapshot the map and write the ride
     * only when the bitmap arrives. The callback gets no arguments on every path, including when
     * nothing is written.
     */
    @ReactMethod
    public void generateDeviceDailyRide(final int vid, final ReadableArray rawSpeedWindows, final boolean colorChange, final int date, final ReadableMap fuelData, final int timelineMinDiff, final String polyLineHexCode, final Callback callback) {
        // Evaluated on the calling thread before the post. The value selects how duration and
        // average speed are computed below.
        boolean wireless = Utils.checkBrabeniaGo(vid, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TLHelper.DailyRideEventsCB cb = new TLHelper.DailyRideEventsCB() {
                    @Override
                    public void onSuccess(List<TimelineEventsModel> tdmArr) {

                        // No events for the day means nothing is stored. Any earlier summary under
                        // the same idx is left untouched.
                        if (tdmArr.size() == 0) {
                            callback.invoke();
                            return;
                        }

                        ServerDailyRide dailyRide = new ServerDailyRide();
                        // The key uses the same vid_date format that deleteRides and setRideCount
                        // rebuild, so writing again for the same day replaces the stored summary.
                        dailyRide.realmSet$idx(vid + "_" + date);
                        dailyRide.realmSet$vid(vid);
                        dailyRide.realmSet$sdt(date);
                        dailyRide.realmSet$dst(0);
                        dailyRide.realmSet$dur(0);
                        dailyRide.realmSet$tps(0);
                        dailyRide.realmSet$refresh(false);
                        // The ride start comes from the first timestamp of the first event. Events
                        // with no tsList leave rideStartTs unset.
                        if (tdmArr.get(0).tsList != null && tdmArr.get(0).tsList.get(0) != null) {
                            dailyRide.realmSet$rideStartTs(tdmArr.get(0).tsList.get(0));
                        }
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        List<PolylineOptions> replayPolyLineOptions = new ArrayList<>();
                        Dal.RideData rd = new Dal.RideData(true);
                        // tps keeps the highest value seen across events. The speed windows are
                        // rebuilt from rawSpeedWindows for every event.
                        for (TimelineEventsModel tdm : tdmArr) {
                            dailyRide.realmSet$tps((int) Math.max(tdm.tps, dailyRide.realmGet$tps()));
                            rd.fillDeviceRideData(Dal.makeSpeedWindowsFromMap(rawSpeedWindows), tdm, timelineMinDiff, colorChange, wireless);
                        }
                        dailyRide.realmSet$rideCount(rd.rideCount);
                        // If no coordinates were produced, there is nothing to draw, so nothing is
                        // stored; rideCount set just above is discarded with the object.
                        if (rd.ll.size() <= 0) {
                            callback.invoke();
                            return;
                        }
                        double dst = 0;
                        long dur = 0;
                        int count = 0;
                        double avgSpeed = 0.0;
                        // Wireless rides use running time as duration and weight each section's
                        // average speed by its sample count. For example, sections averaging 20
                        // over 10 samples and 30 over 30 samples give (200 + 900) / 40 = 27.5.
                        // Other rides use the full section duration.
                        for (int i = 0; i < rd.sections.size(); i++) {
                            Dal.SectionStructure ss = rd.sections.get(i);
                            dst += ss.dst;
                            dur += wireless ? ss.runningTime : ss.dur;
                            if (wireless) {
                                count += ss.spd.size();
                                avgSpeed += ss.avs * ss.spd.size();
                            }
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.width(6);
                            polylineOptions.endCap(new RoundCap());
                            polylineOptions.startCap(new RoundCap());
                            polylineOptions.jointType(JointType.ROUND);
                            // Per-section window colours are used only when colorChange is set and
                            // the section has a window. Otherwise every section takes
                            // polyLineHexCode, and parseColor throws on a string it cannot read.
                            polylineOptions.color(Color.parseColor(colorChange ? (ss.window != null ? ss.window.color : polyLineHexCode) : polyLineHexCode));
                            // Every section except the last also takes the first point of the next
                            // section, so adjacent lines touch. A section starting at 0 with count
                            // 5 takes points 0 to 5. The last section takes exactly count points
                            // so the sublist cannot run past the end of ll.
                            if (i == rd.sections.size() - 1) {
                                polylineOptions.addAll(rd.ll.subList(ss.startIndex, ss.startIndex + ss.count));
                            } else {
                                polylineOptions.addAll(rd.ll.subList(ss.startIndex, ss.startIndex + ss.count + 1));
                            }
                            replayPolyLineOptions.add(polylineOptions);
                        }
                        // Both totals are truncated to int when stored, so a distance of 1234.9 is
                        // stored as 1234.
                        dailyRide.realmSet$dst((int) (dailyRide.realmGet$dst() + dst));
                        dailyRide.realmSet$dur((int) (dailyRide.realmGet$dur() + dur));
                        // For wireless this is the sample-weighted mean computed above; otherwise
                        // it is distance over duration. A zero count or zero duration gives NaN or
                        // Infinity from double division.
                        dailyRide.realmSet$avs(wireless ? avgSpeed / count : dst / dur);
                        // The two corners come from RideData's running minimum and maximum, so the
                        // snapshot camera frames every section.
                        boundsBuilder.include(new LatLng(rd.minLat, rd.minLng));
                        boundsBuilder.include(new LatLng(rd.maxLat, rd.maxLng));
                        computeRunningCost(fuelData, dailyRide);
                        // RideSnap renders the polylines asynchronously. The ride is persisted and
                        // JS is answered only inside onSnapShot, so if no bitmap is ever
                        // delivered, neither happens.
                        RideSnap.takeSnapShot(new RideSnap.MapPolyJob(new RideSnap.Callback() {
                            @Override
                            public void onSnapShot(Bitmap arg0) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so Bitmap.compress ignores the quality value of
                                // 50 for this format.
                                arg0.compress(Bitmap.CompressFormat.PNG, 50, stream);
                                dailyRide.realmSet$snap(stream.toByteArray());
                                RealmHelper.write(true, dailyRide);
                                callback.invoke();
                            }
                        }, mainHandler, replayPolyLineOptions, boundsBuilder.build(), true));

                    }
                };
                // The third argument is 0 here, in place of the timelineMinDiff parameter.
                com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, date, 0, cb);
            }
        });


    }

    /**
     * Builds a daily summary from rides the app recorded itself, summing each ride's dst and dur
     * and collecting its tags. rideCount is taken directly from the number of rides passed in. The
     * drawing and snapshot path matches generateDeviceDailyRide, but no speed or fuel totals
     * beyond computeRunningCost are derived here.
     */
    @ReactMethod
    public void generateDailyRide(final ReadableMap vehicleInfo, final ReadableArray rawSpeedWindows, final boolean colorChange, final ReadableArray rides, final double date, final ReadableMap fuelData, String polyLineHexCode, final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ServerDailyRide dailyRide = new ServerDailyRide();
                Dal.RideData rd = new Dal.RideData(true);
                int vid = vehicleInfo.getInt("vid");
                dailyRide.realmSet$vid(vid);
                // The key is vid_date, with date truncated to a whole number, matching the format
                // used by the other daily-ride methods.
                dailyRide.realmSet$idx("" + dailyRide.realmGet$vid() + "_" + (long) date);
                dailyRide.realmSet$vehType(vehicleInfo.getInt("typ"));
                dailyRide.realmSet$sdt((long) date);
                dailyRide.realmSet$dst(0);
                dailyRide.realmSet$rideCount(rides.size());
                dailyRide.realmSet$pubTransTypes(new RealmList<Integer>());
                dailyRide.realmSet$tag(new RealmList<String>());
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                List<PolylineOptions> replayPolyLineOptions = new ArrayList<>();
                for (int i = 0; i < rides.size(); i++) {
                    ReadableMap cr = rides.getMap(i);
                    int style = cr.getInt("src");
                    long rideId = (long) cr.getDouble("idx");
                    // The cast runs at every step, so fractions are lost per ride. For example,
                    // 100.7 then 200.6 give (int)100.7 = 100, then (int)300.6 = 300.
                    dailyRide.realmSet$dst((int) (dailyRide.realmGet$dst() + cr.getDouble("dst")));
                    dailyRide.realmSet$dur(dailyRide.realmGet$dur() + cr.getInt("dur"));
                    dailyRide.realmGet$tag().add(cr.getString("tag"));
                    // Public transport types are collected only when checkAOCap passes for the
                    // vehicle and vehType is 6. Each type is stored once, even if several rides
                    // share it.
                    if (Utils.checkAOCap(dailyRide.realmGet$vid())) {
                        if (dailyRide.realmGet$vehType() == 6) {

                            // A ride without pubTransType throws on getInt. The error is caught
                            // and logged, and the loop goes on to draw that ride.
                            try {
                                if (!dailyRide.realmGet$pubTransTypes().contains(cr.getInt("pubTransType"))) {
                                    dailyRide.realmGet$pubTransTypes().add(cr.getInt("pubTransType"));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error in generateDailyRide " + e);
                            }
                        }

                    }

                    // Each ride's stored points are appended to the same RideData by ride id, so
                    // the sections of all rides form one ordered list for drawing.
                    rd.fillRideData(Dal.makeSpeedWindowsFromMap(rawSpeedWindows), rideId, style, colorChange);
                }
                if (rd.ll.size() <= 0) {
                    callback.invoke();
                    return;
                }
                for (int i = 0; i < rd.sections.size(); i++) {
                    Dal.SectionStructure ss = rd.sections.get(i);


                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width(6);
                    polylineOptions.endCap(new RoundCap());
                    polylineOptions.startCap(new RoundCap());
                    polylineOptions.jointType(JointType.ROUND);
                    polylineOptions.color(Color.parseColor(colorChange ? (ss.window != null ? ss.window.color : polyLineHexCode) : polyLineHexCode));
                    if (i == rd.sections.size() - 1) {
                        polylineOptions.addAll(rd.ll.subList(ss.startIndex, ss.startIndex + ss.count));
                    } else {
                        polylineOptions.addAll(rd.ll.subList(ss.startIndex, ss.startIndex + ss.count + 1));
                    }
                    replayPolyLineOptions.add(polylineOptions);
                }
                boundsBuilder.include(new LatLng(rd.minLat, rd.minLng));
                boundsBuilder.include(new LatLng(rd.maxLat, rd.maxLng));
                computeRunningCost(fuelData, dailyRide);
                RideSnap.takeSnapShot(new RideSnap.MapPolyJob(new RideSnap.Callback() {
                    @Override
                    public void onSnapShot(Bitmap arg0) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        arg0.compress(Bitmap.CompressFormat.PNG, 50, stream);
                        dailyRide.realmSet$snap(stream.toByteArray());
                        RealmHelper.write(true, dailyRide);
                        callback.invoke();
                    }
                }, mainHandler, replayPolyLineOptions, boundsBuilder.build(), true));
            }
        });
    }


    @ReactMethod
    public void isNotificationEnabled(final Callback cb) {
        // Reports the app-level notification switch only. Individual channels can still be off
        // when this returns true.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(reactContext);
        cb.invoke(notificationManagerCompat.areNotificationsEnabled());
    }

    /**
     * Returns day totals for a vehicle without storing anything. ecArr holds each section's event
     * count and ec their sum. dst and dur are summed over sections. fromTs is the first section's
     * first timestamp and toTs the last section's last. mang and tps are always 0.0, and src is
     * always 1.
     */
    @ReactMethod
    @Deprecated
    public void getDailyRideStats(final int vid, final ReadableArray rawSpeedWindows, final boolean colorChange, final boolean isWireless, final int date, final Callback cb, final int timelineMinDiff) {
        TLHelper.DailyRideEventsCB dailyRideEventsCB = new TLHelper.DailyRideEventsCB() {
            @Override
            public void onSuccess(List<TimelineEventsModel> tdmArr) {
                if (tdmArr.size() == 0) {
                    cb.invoke();
                    return;
                }
                WritableNativeArray ecArr = new WritableNativeArray();
                Dal.RideData rd = new Dal.RideData(true);
                for (TimelineEventsModel tdm : tdmArr) {
                    rd.fillDeviceRideData(Dal.makeSpeedWindowsFromMap(rawSpeedWindows), tdm, timelineMinDiff, colorChange, isWireless);
                }
                double fromTs = 0;
                double toTs = 0;
                int tec = 0;
                double tdst = 0.0;
                double tdur = 0;
                for (Dal.SectionStructure ss : rd.sections) {
                    // fromTs 0 serves as "not yet set", so only the first section's start is kept.
                    if (fromTs == 0) fromTs = ss.ts.get(0);
                    toTs = ss.ts.get(ss.ts.size() - 1);
                    tec += ss.count;
                    ecArr.pushInt(ss.count);
                    tdst += ss.dst;
                    tdur += ss.dur;
                }
                WritableNativeMap returnMap = new WritableNativeMap();
                returnMap.putArray("ecArr", ecArr);
                returnMap.putInt("ec", tec);
                returnMap.putDouble("mang", 0.0);
                returnMap.putDouble("tps", 0.0);
                returnMap.putDouble("dst", tdst);
                returnMap.putDouble("dur", tdur);
                returnMap.putDouble("fromTs", fromTs);
                returnMap.putDouble("toTs", toTs);
                returnMap.putInt("src", 1);
                returnMap.putInt("vid", vid);
                cb.invoke(returnMap);
            }
        };
        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, date, 0, dailyRideEventsCB);
    }

    /**
     * Reverse-geocodes one point into two display lines, and every return gives exactly two
     * strings. line1 takes the first address line, else the sublocality, else the feature name.
     * line2 takes the locality unless it equals line1, else the admin area. An IOException retries
     * until callCount reaches 0, so callCount 1 allows two attempts in total before falling back
     * to two empty strings.
     */
    private List<String> getHumanReadableAddress(double lat, double lng, int callCount) {
        List<String> result = new ArrayList<>();
        try {
            Geocoder gcd = new Geocoder(reactContext, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
            // No match is not an error. The caller still gets two empty strings, so indexes 0 and
            // 1 are always present.
            if (addresses.size() == 0) {
                result.add("");
                result.add("");
                return result;
            }
            Address addr = addresses.get(0);
            String line1 = "", line2 = "";
            if (addr.getAddressLine(0) != null) {
                line1 += addr.getAddressLine(0);
            } else if (addr.getSubLocality() != null) {
                line1 += addr.getSubLocality();
            } else if (addr.getFeatureName() != null) {
                line1 += addr.getFeatureName();
            }

            // The locality is skipped when it already fills line1, and the admin area is used
            // instead, so the same text does not appear on both lines.
            if (addr.getLocality() != null && !line1.equals(addr.getLocality())) {
                line2 += addr.getLocality();
            } else if (addr.getAdminArea() != null) {
                line2 += addr.getAdminArea();
            }
            result.add(line1);
            result.add(line2);
        } catch (IOException e) {
            if (callCount > 0) {
                return getHumanReadableAddress(lat, lng, callCount - 1);
            }
            result.add("");
            result.add("");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a section summary map at once and starts a map snapshot. When the snapshot arrives,
     * an event is sent to JS carrying a JPEG data URI and start and end addresses. The returned
     * map does not wait for the image, so JS receives the summaries first and the SECTION_SNAPSHOT
     * events later.
     */
    private WritableNativeMap processDailyRideSection(Dal.SectionStructure ss, List<LatLng> ll, int vid, String polyLineHexCode) {

        List<Long> ts = ss.ts;
        WritableNativeMap wnm = new WritableNativeMap();
        wnm.putDouble("sdt", ts.get(0));
        wnm.putInt("ec", ss.count);
        // edt is read at index count - 1 of the section's timestamps, so ts must hold at least
        // count entries.
        wnm.putDouble("edt", ts.get(ss.count - 1));
        wnm.putDouble("tps", ss.tps);
        wnm.putDouble("dst", ss.dst);
        wnm.putDouble("dur", ss.dur);
        wnm.putInt("vid", vid);
        // Scales distance over duration by 3.6, for example 1000 over 100 gives 36. A duration of
        // 0 yields Infinity or NaN.
        wnm.putDouble("avs", (ss.dst * 3.6) / ss.dur);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        List<PolylineOptions> replayPolyLineOptions = new ArrayList<>();

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(6);
        polylineOptions.endCap(new RoundCap());
        polylineOptions.startCap(new RoundCap());
        polylineOptions.jointType(JointType.ROUND);
        // One colour is used for the whole section. Speed-window colouring is not applied here.
        polylineOptions.color(Color.parseColor(polyLineHexCode));

        // Exactly count points are taken. Unlike the daily drawings, no extra joining point is
        // added, because each section is pictured alone.
        List<LatLng> latLngArrayList = ll.subList(ss.startIndex, ss.startIndex + ss.count);
        // The bounds start at the most extreme valid values in the opposite direction, so the
        // first point replaces all four.
        double minLat = 90;
        double maxLat = -90;
        double minLng = 180;
        double maxLng = -180;
        for (int j = 0; j != latLngArrayList.size(); j++) {
            polylineOptions.add(latLngArrayList.get(j));
            if (minLat > latLngArrayList.get(j).latitude) {
                minLat = latLngArrayList.get(j).latitude;
            }
            if (maxLat < latLngArrayList.get(j).latitude) {
                maxLat = latLngArrayList.get(j).latitude;
            }
            if (minLng > latLngArrayList.get(j).longitude) {
                minLng = latLngArrayList.get(j).longitude;
            }
            if (maxLng < latLngArrayList.get(j).longitude) {
                maxLng = latLngArrayList.get(j).longitude;
            }
        }
        replayPolyLineOptions.add(polylineOptions);
        boundsBuilder.include(new LatLng(minLat, minLng));
        boundsBuilder.include(new LatLng(maxLat, maxLng));

        RideSnap.takeSnapShot(new RideSnap.MapPolyJob(new RideSnap.Callback() {
            @Override
            public void onSnapShot(Bitmap arg0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 25 keeps the base64 event payload small. The image is sent
                // inline rather than written to disk.
                arg0.compress(Bitmap.CompressFormat.JPEG, 25, stream);
                String dataUri = "data:image/jpeg;base64," + StringUtils.newStringUtf8(Base64.encodeBase64(stream.toByteArray()));
                JSONObject sectionData = new JSONObject();
                try {
                    sectionData.put("a", "SECTION_SNAPSHOT");
                    JSONObject data = new JSONObject();
                    data.put("sdt", ts.get(0));
                    data.put("edt", ts.get(ss.count - 1));
                    data.put("snap", dataUri);
                    LatLng latLngA = latLngArrayList.get(0);
                    LatLng latLngB = latLngArrayList.get(latLngArrayList.size() - 1);
                    // Geocoding runs inside the snapshot callback, once for the first point and
                    // once for the last, each with one retry. A section with a single point looks
                    // up the same place twice.
                    List<String> addressDetailsA = getHumanReadableAddress(latLngA.latitude, latLngA.longitude, 1);
                    List<String> addressDetailsB = getHumanReadableAddress(latLngB.latitude, latLngB.longitude, 1);
                    JSONObject pointA = new JSONObject();
                    JSONObject pointB = new JSONObject();
                    pointA.put("line1", addressDetailsA.get(0));
                    pointA.put("line2", addressDetailsA.get(1));
                    pointB.put("line1", addressDetailsB.get(0));
                    pointB.put("line2", addressDetailsB.get(1));
                    data.put("pointA", pointA);
                    data.put("pointB", pointB);
                    sectionData.put("d", data);
                } catch (JSONException j) {
                    // JSONException is checked, and onSnapShot cannot declare it, so it is
                    // rethrown unchecked.
                    throw new RuntimeException(j);
                }
                // The section is delivered to JS as an event with action "a" and payload "d",
                // separately from this method's callback.
                com.brabenia.eb.Module.emitToJS(sectionData.toString());
            }
        }, mainHandler, replayPolyLineOptions, boundsBuilder.build(), true));
        return wnm;
    }


    /**
     * Splits a day's timeline into sections merged by timelineMinDiff and returns one summary map
     * per merged section. With getLatest, only the last merged section is processed and nothing is
     * written. Otherwise all sections are returned newest first, and the stored daily ride's
     * rideCount and cost are brought up to date.
     */
    @ReactMethod
    public void getDailyRideSections(final int vid, final int sdt, final int timelineMinDiff, final ReadableMap fuelData, final boolean isWireless, final boolean getLatest, final String polyLineHexCode, final Callback callback) {
        TLHelper.DailyRideEventsCB dailyRideEventsCB = new TLHelper.DailyRideEventsCB() {
            @Override
            public void onSuccess(final List<TimelineEventsModel> tdmArr) {
                if (tdmArr.size() == 0) {
                    callback.invoke();
                    return;
                }
                Dal.RideData rd = new Dal.RideData(true);
                for (TimelineEventsModel tdm : tdmArr) {
                    // Speed windows and colour change are off here, so sections come out unsplit
                    // by speed before getMergedSections joins them by time gap.
                    rd.fillDeviceRideData(null, tdm, timelineMinDiff, false, isWireless);
                }
                WritableNativeArray wreturnList = new WritableNativeArray();
                final List<Dal.SectionStructure> srmArr = TLHelper.getMergedSections(rd.sections, timelineMinDiff);
                // getLatest skips the write below entirely. An empty merged list still answers
                // with an empty array, not with no arguments.
                if (getLatest) {
                    if (srmArr.size() > 0) {
                        Dal.SectionStructure ss = srmArr.get(srmArr.size() - 1);
                        WritableNativeMap wnm = processDailyRideSection(ss, rd.ll, tdmArr.get(0).vid, polyLineHexCode);
                        wreturnList.pushMap(wnm);
                    }
                    callback.invoke(wreturnList);
                    return;
                }
                // Iterating backwards makes the returned array newest first.
                for (int i = srmArr.size() - 1; i >= 0; i--) {
                    Dal.SectionStructure ss = srmArr.get(i);
                    WritableNativeMap wnm = processDailyRideSection(ss, rd.ll, tdmArr.get(0).vid, polyLineHexCode);
                    wreturnList.pushMap(wnm);
                }
                // The stored rideCount is corrected to the merged section count, so a day recorded
                // as 5 raw rides that merge into 3 now reads 3.
                RealmHelper.readWrite(new RealmHelper.WriteCB() {
                    @Override
                    public void exec(Realm realm) {
                        ServerDailyRide serverDailyRide = realm.where(ServerDailyRide.class).equalTo("idx", vid + "_" + ((long) sdt)).findFirst();
                        // getDouble throws if frate is absent, so callers must always send it. A
                        // rate of 0 leaves cost unchanged.
                        double fuelRate = fuelData.getDouble("frate");

                        double cost = 0;
                        if (serverDailyRide != null && fuelRate != 0) {
                            cost = serverDailyRide.realmGet$fuelConsumption() * fuelRate;
                        }
                        if (serverDailyRide != null && serverDailyRide.realmGet$rideCount() != srmArr.size()) {
                            serverDailyRide.realmSet$rideCount(srmArr.size());
                        }
                        // Cost is computed from the stored fuelConsumption times the rate, for
                        // example 1.5 at 100 gives 150. It is written only when positive and
                        // different, to avoid needless writes.
                        if (serverDailyRide != null && cost > 0 && cost != serverDailyRide.realmGet$cost()) {
                            serverDailyRide.realmSet$cost(cost);
                        }
                    }
                });
                callback.invoke(wreturnList);
            }
        };
        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, sdt, 0, dailyRideEventsCB);
    }


    /**
     * Joins consecutive timeline events whose gap is under timelineMinDiff minutes. The gap is
     * fromTs minus the previous toTs, compared with minutes times 60, so 5 minutes merges gaps
     * under 300. The first event of each group is copied with the copy constructor and extended in
     * place: durations, distances and counts are summed, toTs moves forward, the point lists are
     * appended, and avs is recomputed.
     */
    private List<TimelineEventsModel> getMergedTdmArr(List<TimelineEventsModel> tdmArr, int timelineMinDiff) {
        List<TimelineEventsModel> mergedTdmArr = new ArrayList<>();
        TimelineEventsModel lastTdm = null;
        for (TimelineEventsModel tdm : tdmArr) {
            if (lastTdm != null) {
                if (tdm.fromTs - lastTdm.toTs < timelineMinDiff * 60L) {
                    // The entry being extended is removed and then re-added at the end of the loop
                    // body, so the list keeps exactly one entry per merged group.
                    mergedTdmArr.remove(mergedTdmArr.size() - 1);
                    lastTdm.dur += tdm.dur;
                    lastTdm.dst += tdm.dst;
                    lastTdm.tps = Math.max(lastTdm.tps, tdm.tps);
                    lastTdm.ec += tdm.ec;
                    lastTdm.toTs = tdm.toTs;
                    lastTdm.encodedList.addAll(tdm.encodedList);
                    lastTdm.tsList.addAll(tdm.tsList);
                    // Recomputed from the summed totals rather than averaged: dst 30000 over dur
                    // 3600 gives (30000 / 1000) / (3600 / 3600) = 30. A summed dur of 0 gives
                    // Infinity or NaN.
                    lastTdm.avs = (lastTdm.dst / 1000.0) / (lastTdm.dur / 3600.0);
                    lastTdm.tps = Math.max(lastTdm.tps, tdm.tps);
                    lastTdm.mang = Math.max(lastTdm.mang, tdm.mang);
                } else {
                    lastTdm = new TimelineEventsModel(tdm);
                }
            } else {
                lastTdm = new TimelineEventsModel(tdm);
            }
            mergedTdmArr.add(lastTdm);
        }
        return mergedTdmArr;
    }

    @ReactMethod
    public void initRideSnap(final ReadableMap gmapKey, final String gmapStyle) {
        // Must run before any snapshot method in this class, since they all hand jobs to RideSnap.
        RideSnap.init(gmapStyle, gmapKey);
    }

    /**
     * Answers LM_STARTED only when fine location permission is granted and the location settings
     * check passes. Both a missing permission and a failed check answer LM_PERM_DENIED. Unlike
     * enableLocation, this never shows the resolution dialog.
     */
    @ReactMethod
    public void getLMStatus(final Callback cb) {
        if (ContextCompat.checkSelfPermission(reactContext.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationUtil.serviceCheck(reactContext, new LocationUtil.LSCheckI() {
                @Override
                public void onSuccess() {
                    cb.invoke(LM_STATUS.LM_STARTED.getValue());
                }

                @Override
                public void onFailure(ResolvableApiException resolvableApiException) {
                    cb.invoke(LM_STATUS.LM_PERM_DENIED.getValue());
                }
            });
        } else {
            cb.invoke(LM_STATUS.LM_PERM_DENIED.getValue());

        }
    }

    /**
     * Returns the day's top speed, plus the sum of section average speeds weighted by sample count
     * and the total sample count. JS can then combine days as spdSum / spdCnt. For example, 20
     * over 10 samples and 30 over 30 samples give spdSum 1100 and spdCnt 40. The default
     * Dal.SPEED_WINDOWS are used, with wireless mode forced on.
     */
    @ReactMethod
    public void getWLSpds(final int vid, final double sdt, final int timelineMinDiff, final Callback cb) {
        TLHelper.DailyRideEventsCB dailyRideEventsCB = new TLHelper.DailyRideEventsCB() {
            @Override
            public void onSuccess(List<TimelineEventsModel> result) {
                if (result.size() == 0) {
                    cb.invoke();
                    return;
                }
                Dal.RideData rd = new Dal.RideData(true);
                for (TimelineEventsModel tdm : result) {
                    rd.fillDeviceRideData(Dal.SPEED_WINDOWS, tdm, timelineMinDiff, false, true);
                }
                double tps = 0, avgSpeedSum = 0, avgSpeedCount = 0;
                for (Dal.SectionStructure ss : rd.sections) {
                    tps = Math.max(ss.tps, tps);
                    avgSpeedCount += ss.spd.size();
                    avgSpeedSum += ss.avs * ss.spd.size();
                }
                WritableNativeMap returnVal = new WritableNativeMap();
                returnVal.putDouble("tps", tps);
                returnVal.putDouble("spdSum", avgSpeedSum);
                returnVal.putDouble("spdCnt", avgSpeedCount);
                returnVal.putInt("vid", vid);
                cb.invoke(returnVal);
            }
        };
        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, (int) sdt, 0, dailyRideEventsCB);
    }

    /**
     * Runs the location settings check and reports its outcome. SETTINGS_CHANGE_UNAVAILABLE
     * answers LM_UNAVAILABLE. RESOLUTION_REQUIRED shows the system dialog and answers with its
     * result. Any other status code never invokes the callback.
     */
    @ReactMethod
    public void enableLocation(final Callback cb) {

        LocationUtil.serviceCheck(reactContext, new LocationUtil.LSCheckI() {
            @Override
            public void onSuccess() {
                cb.invoke(LM_STATUS.LM_STARTED.getValue());
            }

            @Override
            public void onFailure(ResolvableApiException resolvableApiException) {
                switch (resolvableApiException.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        cb.invoke(LM_STATUS.LM_UNAVAILABLE.getValue());
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // The listener is registered before the dialog is started, so the
                            // result cannot arrive first. It removes itself on the first activity
                            // result it receives, whatever that result's request code, and maps
                            // RESULT_OK to LM_STARTED and anything else to LM_SERVICE_DISABLED.
                            reactContext.addActivityEventListener(new BaseActivityEventListener() {
                                @Override
                                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                    reactContext.removeActivityEventListener(this);
                                    if (resultCode == Activity.RESULT_OK) {
                                        cb.invoke(LM_STATUS.LM_STARTED.getValue());
                                    } else {
                                        cb.invoke(LM_STATUS.LM_SERVICE_DISABLED.getValue());
                                    }
                                }
                            });
                            resolvableApiException.startResolutionForResult(getCurrentActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            // If the dialog cannot be sent, the listener stays registered and no
                            // answer is sent until some later activity result arrives.
                            Log.e(TAG, "failed to show location activity" + sie);
                        }
                        break;
                    default:
                        break;
                }
            }
        });


    }

    /**
     * Request code passed with the resolution dialog. It is an instance field declared after its
     * use, which Java allows because the use is inside a method body.
     */
    private final int REQUEST_CHECK_SETTINGS = 1003;

    @ReactMethod
    public void deinitRideSnap() {
        // Pairs with initRideSnap. Later snapshot requests depend on RideSnap being initialised
        // again.
        RideSnap.deinit();
    }

    /**
     * Writes a bitmap to rds/ride_<id>.<format> under external storage, with the format name in
     * lower case, so id 42 as PNG becomes ride_42.png. Any failure, including a missing directory
     * or permission, is logged and swallowed.
     */
    static void saveToFile(Bitmap finalBitmap, long id, Bitmap.CompressFormat compressFmt, int quality) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/rds/");
        String fname = "ride_" + id + "." + compressFmt.name().toLowerCase();
        File file = new File(myDir, fname);
        try {
            OutputStream fOut = new FileOutputStream(file);
            finalBitmap.compress(compressFmt, quality, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e(TAG, "onSnapShot err", e);
        }
    }

    /**
     * Shows a one-button alert asking the user to exempt the app from battery optimisation. It is
     * skipped when the openAlert preference is false or the exemption is already granted. If the
     * system request screen cannot be opened, openAlert is saved as false so the alert is not
     * shown again. Any other exception, such as having no current activity, is swallowed without a
     * log.
     */
    @ReactMethod
    public void ignoreBatteryOptimisation() {
        try {
            final String pkg = reactContext.getPackageName();
            PowerManager pm = reactContext.getSystemService(PowerManager.class);
            SharedPreferences pref = reactContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean openAlert = pref.getBoolean("openAlert", true);
            if (!openAlert || pm.isIgnoringBatteryOptimizations(pkg)) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
            String appName = Utils.getAppName(reactContext);
            builder.setIcon(R.mipmap.ic_launcher).setCancelable(false).setMessage(appName + " needs background data to serve real-time events from your bike, please ignore battery optimizations when prompted.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        reactContext.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + pkg)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        SharedPreferences pref1 = reactContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the preference is on disk before the
                        // click handler returns.
                        pref1.edit().putBoolean("openAlert", false).commit();
                    }
                }
            });
            builder.create().show();
        } catch (Exception e) {
        }
    }

    /**
     * When v is positive, stores count c on the daily ride keyed v_s, with values of 0 or less
     * stored as -1. That keeps the row from matching the rideCount 0 lookup that follows. The
     * method then replies with the vid and sdt of any daily ride still at rideCount 0, or no
     * arguments when none remain. JS can therefore call it repeatedly, fixing one day per call.
     */
    @ReactMethod
    public void setRideCount(int v, final double s, final int c, final Callback cb) {

        if (v > 0) {
            RealmHelper.readWrite(new RealmHelper.WriteCB() {
                @Override
                public void exec(Realm realm) {
                    ServerDailyRide sd = realm.where(ServerDailyRide.class).equalTo("idx", v + "_" + ((long) s)).findFirst();
                    if (sd != null) {
                        sd.realmSet$rideCount(c <= 0 ? -1 : c);
                    }
                }
            });
        }
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                ServerDailyRide sdr = realm.where(ServerDailyRide.class).equalTo("rideCount", 0).findFirst();
                if (sdr != null) {
                    // The reply is parsed back from the idx key, so "7_86400" gives vid 7 and sdt
                    // 86400.0.
                    String[] parts = sdr.realmGet$idx().split("_");
                    cb.invoke(Integer.parseInt(parts[0]), Double.parseDouble(parts[1]));
                } else {
                    cb.invoke();
                }

            }
        });


    }

    /**
     * With a positive vid, cancels active notifications whose extras carry that vid and a positive
     * id, using that id. If reading the active list throws, every notification is cancelled
     * instead. A vid of 0 or less cancels all.
     */
    @ReactMethod
    public void cancelNotif(int vid) {
        NotificationManager nm = (NotificationManager)
                reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (vid > 0) {


            try {
                StatusBarNotification[] active = nm.getActiveNotifications();
                for (StatusBarNotification activeNotif : active) {
                    Notification notif = activeNotif.getNotification();
                    // The id is stored in extras as a long and cast to int for cancel. A
                    // notification without it reads as 0 and is left alone.
                    int nid = (int) notif.extras.getLong("id", 0);
                    boolean matche = notif.extras.getInt("vid", 0) == vid ? true : false;
                    if (matche && nid > 0) {
                        nm.cancel(nid);
                    }
                }
            } catch (Exception e) {
                nm.cancelAll();
            }
        } else {
            nm.cancelAll();
        }
    }

    @ReactMethod
    public void cancelNotifWithId(int id) {
        NotificationManager nm = (NotificationManager)
                reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id with no tag, which does not remove a notification posted with a tag.
        nm.cancel(id);
    }

    /**
     * Cancels every active notification whose tag contains DEALER_CHAT_NOTIF_TAG. If reading the
     * active list fails, all notifications are cancelled instead.
     */
    @ReactMethod
    public void cancelDealerChatNotifs() {
        NotificationManager nm = (NotificationManager)
                reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            StatusBarNotification[] active = nm.getActiveNotifications();
            for (StatusBarNotification activeNotif : active) {
                // Notifications posted without a tag are not dealer chat notifications
                if (activeNotif.getTag() == null || !activeNotif.getTag().contains(DEALER_CHAT_NOTIF_TAG)) continue;
                // Tagged notifications are identified by both tag and id, so both are passed.
                // cancel(id) alone would miss them.
                nm.cancel(activeNotif.getTag(), activeNotif.getId());

            }
        } catch (Exception e) {
            nm.cancelAll();
        }
    }

    @ReactMethod
    public void initFallPrefs(String key, String val) {
        // apply writes asynchronously, so a reader in another process may briefly see the old
        // value.
        SharedPreferences Pref = reactContext.getSharedPreferences("FALL_ACTIVITY_INFO", Context.MODE_PRIVATE);
        Pref.edit().putString(key, val).apply();
    }

    @ReactMethod
    public void initSPPrefs(String key, String val) {
        // Same pattern as initFallPrefs, but stored in the SP_INFO preference file.
        SharedPreferences Pref = reactContext.getSharedPreferences("SP_INFO", Context.MODE_PRIVATE);
        Pref.edit().putString(key, val).apply();
    }

    @ReactMethod
    public void checkAccessibilityService(final Callback cb) {
        // Reports whether PocketACS is among the accessibility services the user has enabled.
        boolean enabled = isAccessServiceEnabled(reactContext, PocketACS.class);
        cb.invoke(enabled);
    }

    @ReactMethod
    public void openAccessibilitySetting() {
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            reactContext.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, i.getAction(), e);
        }
    }

    /**
     * The secure setting lists enabled services as package/class entries, and the check looks for
     * this app's package followed by the service's fully qualified class name. When no service is
     * enabled, the setting is null and the result is false.
     */
    public boolean isAccessServiceEnabled(Context context, Class<? extends AccessibilityService> serviceClazz) {
        ContentResolver contentResolver = context.getContentResolver();
        String enabledServices = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabledServices != null && enabledServices.contains(context.getPackageName() + "/" + serviceClazz.getName());
    }

    /**
     * The value is stored under def_FFVid in fallDetectionPref, where readers of that file find
     * the default vehicle.
     */
    @ReactMethod
    public void setDefaultFFVid(int vid) {
        SharedPreferences pref = reactContext.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE);
        pref.edit().putInt("def_FFVid", vid).apply();
    }

    /**
     * Opens route in the browser package only if it is installed with major version 50 or higher.
     * The major version is the part of versionName before the first dot, so a name beginning "49."
     * is rejected. The callback gets (launched, version), with version -1 when the package is
     * absent. Other lookup errors, such as a non-numeric version, are logged and a launch is still
     * attempted.
     */
    @ReactMethod
    public void openInChrome(String route, final Callback cb) {
        int version = -1;
        try {
            PackageInfo packageInfo = reactContext.getPackageManager()
                    .getPackageInfo(CHROME_PKG, 0);
            Log.d(TAG, "chrome v: " + packageInfo.versionName);
            version = Integer.parseInt(packageInfo.versionName.split("\\.")[0]);
            if (version < 50) {
                cb.invoke(false, version);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "pkg not found", e);
            cb.invoke(false, version);
            return;
        } catch (Exception e) {
            Log.e(TAG, "find chrome pkg unknown err", e);
        }

        // Tries the three launch helpers in order, each falling back to the next.
        boolean launched = launchChromeMainActivity(route);
        cb.invoke(launched, version);
    }


    /**
     * First attempt: the browser's main activity by explicit component name. Any exception falls
     * through to the tabbed activity.
     */
    private boolean launchChromeMainActivity(String url) {
        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName(CHROME_PKG, "com.google.android.apps.chrome.Main"));
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(i);
            Log.d(TAG, "launched MainActivity");
            return true;
        } catch (Exception ex) {
            return launchChromeTabbedActivity(url);
        }
    }

    /**
     * Second attempt: a different explicit component in the same package. Any exception falls
     * through to the package-restricted VIEW intent.
     */
    private boolean launchChromeTabbedActivity(String url) {
        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName(CHROME_PKG, "org.chromium.chrome.browser.ChromeTabbedActivity"));
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(i);
            Log.d(TAG, "launched TabbedActivity");
            return true;
        } catch (Exception ex) {
            return launchChromeLauncherActivity(url);
        }
    }

    /**
     * Last attempt: an ACTION_VIEW intent limited to the package, letting the system pick the
     * matching activity. Only ActivityNotFoundException turns into false; other exceptions
     * propagate to the bridge.
     */
    private boolean launchChromeLauncherActivity(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setPackage(CHROME_PKG);
        try {
            reactContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        Log.d(TAG, "launched LauncherActivity");
        return true;
    }

    @ReactMethod
    public void updateCurrentRideIdAndRemFuelTs(int rid, int rfts, final Callback cb) {
        // Ignores both arguments and replies at once with no arguments.
        cb.invoke();
    }

    @ReactMethod
    public void showExportedRides() {
        try {
            Intent intent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setType("image/*")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            reactContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "error opening file explorer client " + e);
            Toast.makeText(reactContext, "There are no file explorer clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @ReactMethod
    public void checkAndRequestOverlayPermission(final Callback cb) {

        if (!Settings.canDrawOverlays(reactContext)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.getApplicationContext().getPackageName()));
            // "requested" means only that the settings screen was opened. The result comes back to
            // the activity under request code 1234 and is not observed here, so JS must check
            // again later.
            getCurrentActivity().startActivityForResult(intent, 1234);
            cb.invoke("requested");
        } else {
            cb.invoke("granted");
        }

    }

    /**
     * Sums the distance between consecutive points of a server ride, counting a pair only when its
     * first point's timestamp is at or after lastKnowRps. For ts values 10, 20 and 30 with
     * lastKnowRps 20, only the pair 20 to 30 counts. A missing ride or one with fewer than two
     * points gives 0.
     */
    @ReactMethod
    public void getFilteredRideDst(double rideId, double lastKnowRps, final Callback cb) {
        RealmHelper.ReadCB readCb = new RealmHelper.ReadCB<ServerRideEventModel>() {
            @Override
            public void onQueryBuild(RealmQuery<ServerRideEventModel> query) {
                query.equalTo("rideid", (long) rideId);
            }

            @Override
            public void onResultAvailable(RealmResults<ServerRideEventModel> results) {
                ServerRideEventModel serverRide = results.size() > 0 ? results.first() : null;
                double totalDst = 0;
                if (serverRide != null) {
                    // The loop stops at size - 1 so that index i + 1 is always valid. lat and lng
                    // are read at the same index as ts, so the three lists must be the same
                    // length.
                    for (int i = 0; i < serverRide.realmGet$ts().size() - 1; i++) {
                        if (serverRide.realmGet$ts().get(i) < lastKnowRps) continue;
                        totalDst += RealmHelper.sphericalCosinus(serverRide.realmGet$lat().get(i), serverRide.realmGet$lng().get(i), serverRide.realmGet$lat().get(i + 1), serverRide.realmGet$lng().get(i + 1));
                    }
                }
                cb.invoke(totalDst);
            }
        };

        RealmHelper.read(ServerRideEventModel.class, readCb);
    }

    /**
     * Reads the cookies stored for url and returns them as a name-to-value map. The single Cookie
     * header is split on ";" and each part on its first "=" only, so "a=1; b=x=y" gives a to "1"
     * and b to "x=y". Names are trimmed, values are not, and parts with no "=" are dropped. A
     * malformed url throws URISyntaxException back to the bridge.
     */
    @ReactMethod
    public void getCookie(String url, final Callback cb) throws URISyntaxException, IOException {
        URI uri = new URI(url);
        List<String> cookieList = cookieHandler.get(uri, new HashMap<String, List<String>>()).get("Cookie");
        WritableMap cookieMap = Arguments.createMap();
        if (cookieList != null) {
            String[] cookies = cookieList.get(0).split(";");
            for (int i = 0; i < cookies.length; i++) {
                String[] cookieSplit = cookies[i].split("=", 2);
                if (cookieSplit.length > 1) {
                    cookieMap.putString(cookieSplit[0].trim(), cookieSplit[1]);
                }
            }
        }

        cb.invoke(cookieMap);
    }

    @ReactMethod
    public void clearAllCookies() {
        // The completion callback is empty, so JS gets no signal when clearing finishes.
        cookieHandler.clearCookies(new Callback() {
            @Override
            public void invoke(Object... args) {
            }
        });
    }

    @ReactMethod
    public void startTimelineJob(int socketId, ReadableArray vids) {
        // socket id -1 never starts a job.
        if (socketId == -1) return;
        com.brabenia.ws.Module.tlHelper.startTimelineJob(socketId, vids);
    }

    @ReactMethod
    public void fetchHistory(int vid, int sdt, final Callback cb) {
        // Forwarded unchanged. tlHelper invokes cb.
        com.brabenia.ws.Module.tlHelper.fetchHistory(vid, sdt, cb);
    }

    @ReactMethod
    public void fetchRideHistory(ReadableArray rideidarr, int vid, final Callback cb) {
        // Forwarded unchanged, with the id array first.
        com.brabenia.ws.Module.tlHelper.fetchRideHistory(rideidarr, vid, cb);
    }

    /**
     * Decodes the last encoded record of the newest timeline entry into a Loc_Event and returns
     * its string form. With no entries, or when decoding fails, the callback gets no arguments. A
     * decode failure is also reported to Crashlytics.
     */
    @ReactMethod
    public void fetchLatestData(final int vid, final Callback cb) {
        Helper.readTimelineEvents(vid, query -> {
            TimelineEvents latestLoc = query
                    .sort("fromTs", Sort.DESCENDING)
                    .findFirst();

            if (latestLoc != null) {

                RealmList<byte[]> encodedList = latestLoc.getEncodedList();
                AvroCodec codec = new AvroCodec();
                AvroCodec.DecodeResult result = new AvroCodec.DecodeResult();
                // The last element of the list is treated as the latest location. An empty
                // encodedList would throw here, outside the try.
                byte[] lastLoc = encodedList.get(encodedList.size() - 1);
                try {
                    codec.Decode(lastLoc, result);
                    cb.invoke(((Loc_Event) result.obj).toString());
                } catch (Exception e) {
                    cb.invoke();
                    Crashlytics.recordNativeException(e);
                    Log.e(TAG, "Exception in decoding avro buffer: ", e);
                }
            } else {
                cb.invoke();
            }
        });
    }

    @ReactMethod
    public void flushActiveLocation(final Callback cb) {
        // Forwarded unchanged. tlHelper invokes cb.
        com.brabenia.ws.Module.tlHelper.flushActiveLocation(cb);
    }

    /**
     * Seeds events for each vehicle id in turn and logs the total time in milliseconds. The
     * calling bridge thread blocks until all are done.
     */
    @ReactMethod
    public void dumpDummyEvents(ReadableArray dumpArr) {
        Log.d(TAG, "NativeBL dumpDummyEvents: ");
        long start = System.currentTimeMillis();
        for (int i = 0; i < dumpArr.size(); i++) {
            int vid = dumpArr.getInt(i);
            DynamicRealmHelper.dumpDummyEvents(vid);
        }
        Log.d(TAG, "total dump done in: " + (System.currentTimeMillis() - start) + " ms");
    }

    @ReactMethod
    public void readBackup(ReadableArray backupArr) {
        // Only logs the array; nothing is read or restored.
        Log.d(TAG, "readBackup: " + backupArr);
    }

    /**
     * Zeroes the stored backup time for each vehicle, under the key <vid>_bkpDoneTs in NOTIF_INFO,
     * so vid 7 uses "7_bkpDoneTs".
     */
    @ReactMethod
    public void resetBackupPref(ReadableArray vidArr) {
        Log.d(TAG, "resetBackupPref: vidArr " + vidArr);
        for (int i = 0; i < vidArr.size(); i++) {
            SharedPreferences Pref = reactContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
            String bkpDoneTsKey = vidArr.getInt(i) + "_bkpDoneTs";
            Pref.edit().putLong(bkpDoneTsKey, 0).apply();
        }
    }

    @ReactMethod
    public void fetchIgnOnDst(int vid, int ignOnTs, Callback cb) {
        // Forwarded unchanged. tlHelper invokes cb.
        com.brabenia.ws.Module.tlHelper.fetchIgnOnDst(vid, ignOnTs, cb);
    }

    /**
     * Requests review info, then launches the in-app review flow on the current activity. The
     * callback fires once the flow completes, or immediately if the request fails. The review API
     * does not report whether the dialog was shown or a review was left, so the callback carries
     * no arguments.
     */
    @ReactMethod
    public void openInAppReview(final Callback cb) {
        ReviewManager manager = ReviewManagerFactory.create(reactContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(getCurrentActivity(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // A listener passed to addOnCompleteListener runs only when the task
                            // is complete, so this condition is always true here and the callback
                            // always fires.
                            if (task.isComplete() || task.isSuccessful()) {
                                cb.invoke();
                                Log.v(TAG, "Called oncomplete of flow start " + task.isSuccessful());
                            }

                        }
                    });
                } else {
                    Log.v(TAG, "Problem while getting review info");
                    cb.invoke();
                }
            }
        });
    }

    @ReactMethod
    public void fetchTimelineData(int vid, double fts, double tts, final Callback cb) {
        // Forwarded unchanged, with the two timestamps as doubles.
        com.brabenia.ws.Module.tlHelper.fetchTimelineData(vid, fts, tts, cb);
    }

    /**
     * Runs tlHelper's migration on its own new HandlerThread and quits that thread only after the
     * migration reports back. The callback is invoked before the thread quits. If the migration
     * never calls back, the thread keeps running.
     */
    @ReactMethod
    public void startMigration(final boolean init, final Callback cb) {

        HandlerThread tlmHandlerThread
                = new HandlerThread("TLMIGRATION", Process.THREAD_PRIORITY_AUDIO);
        tlmHandlerThread.start();
        Handler tlmHandler = new Handler(tlmHandlerThread.getLooper());
        tlmHandler.post(new Runnable() {
            @Override
            public void run() {
                com.brabenia.ws.Module.tlHelper.startMigration(init, new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        cb.invoke();
                        tlmHandlerThread.quit();
                    }
                });

            }
        });

    }

    @ReactMethod
    public void getGoogleAccounts(final Callback cb) {
        // Returns only account names, as an array of strings.
        Account[] accounts = driveUpload.getGoogleAccounts();
        WritableArray wa = new WritableNativeArray();
        for (Account account : accounts) {
            wa.pushString(account.name);
        }
        cb.invoke(wa);
    }

    /**
     * Replies (email, isExpired). With no signed-in account, this is an empty string and false.
     */
    @ReactMethod
    public void getLastSignedInAccount(final Callback cb) {
        GoogleSignInAccount account = driveUpload.getLastSignedInAccount();
        boolean isExpired = false;
        String uEmail = "";
        Log.v(TAG, "getLastSignedInAccount " + account);
        if (account != null) {
            isExpired = account.isExpired();
            uEmail = account.getEmail();
        }

        cb.invoke(uEmail, isExpired);
    }

    /**
     * Success replies (false, message) and failure replies (eCode, msg), so JS tells the outcomes
     * apart by whether the first argument is false or a number.
     */
    @ReactMethod
    public void loginAndAuthorise(String userEmail, final Callback cb) {

        driveUpload.loginAndAuthorise(userEmail, new DriveUpload.ResultCallback() {
            @Override
            public void successCb(String message) {
                Log.v(TAG, "loginSUccess final ");
                cb.invoke(false, message);
            }

            @Override
            public void failureCb(int eCode, String msg) {
                Log.v(TAG, "loginfailure final ");
                cb.invoke(eCode, msg);
            }
        });
    }

    /**
     * Writes timeline backup files for the given vehicles on the NativeBL thread and then uploads
     * them one by one. If no file is produced, a single BACKUP_UPLOAD event is sent with eCode 20
     * and "File not created". Exceptions thrown while starting the backup are only printed.
     */
    @ReactMethod
    public void startBackup(final ReadableArray vidArr) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Backup.writeTimeline(Utils.convertArrayToJson(vidArr), reactContext, new Backup.BackupResult() {
                        @Override
                        public void onBackUpComplete(ArrayList<JSONObject> files) throws JSONException {
                            JSONArray responseArr = new JSONArray();
                            if (files == null || files.size() <= 0) {
                                JSONObject response = new JSONObject();
                                response.put("eCode", 20);
                                response.put("msg", "File not created");
                                responseArr.put(response);
                                Utils.sendToJS("BACKUP_UPLOAD", responseArr);
                            } else {
                                uploadFiles(files, responseArr);
                            }
                        }

                        @Override
                        public void onRestoreComplete(List<Backup.VehicleHeaderData> details) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uploads files strictly one at a time. The next file's index is the number of responses
     * collected so far, and each success or failure appends one response and then recurses, until
     * responses equal files. BACKUP_UPLOAD is then sent with all of them. With three files, one
     * completed response means index 1 is next.
     */
    private void uploadFiles(final ArrayList<JSONObject> files, final JSONArray responseArr) throws JSONException {
        if (files.size() == 0) return;
        final JSONObject fileData = files.get(responseArr.length());
        // A file entry without filePath ends the chain silently, and no BACKUP_UPLOAD is sent for
        // that run.
        if (!fileData.has("filePath")) return;
        final String filePath = fileData.getString("filePath");
        final JSONObject resp = new JSONObject();
        driveUpload.upload(filePath, new DriveUpload.ResultCallback() {
            @Override
            public void successCb(String message) {
                try {
                    resp.put("eCode", -1);
                    resp.put("msg", message);
                    resp.put("data", fileData.toString());
                    responseArr.put(resp);
                    JSONObject progressData = new JSONObject();
                    // Progress is responses over files, truncated: 2 of 3 gives 66. The local
                    // backup file is deleted only after a successful upload.
                    int percent = (int) (((double) responseArr.length() / (double) files.size()) * 100);
                    progressData.put("percent", percent);
                    progressData.put("uploadingOnDrive", true);
                    Utils.sendToJS("RESTORE_PROGRESS", progressData);
                    Backup.deleteBkpFile(filePath);


                    if ((responseArr.length()) < files.size()) {
                        uploadFiles(files, responseArr);
                    } else {

                        Utils.sendToJS("BACKUP_UPLOAD", responseArr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failureCb(int eCode, String msg) {
                // A failure is recorded and the chain continues, so one failed file does not stop
                // the others. Failures send no progress event.
                try {
                    resp.put("eCode", eCode);
                    resp.put("msg", msg);
                    responseArr.put(resp);
                    if (responseArr.length() < files.size()) {
                        uploadFiles(files, responseArr);
                    } else {
                        Utils.sendToJS("BACKUP_UPLOAD", responseArr);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Restores through driveUpload on the NativeBL thread. An EVENT_POOL_DONE event is sent per
     * restored vehicle with its time span, or one BACKUP_RESTORE_DONE event with an empty object
     * when nothing was restored.
     */
    @ReactMethod
    public void startRestore() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                driveUpload.startRestore(reactContext, new Backup.BackupResult() {
                    @Override
                    public void onBackUpComplete(ArrayList<JSONObject> files) {

                    }

                    @Override
                    public void onRestoreComplete(List<Backup.VehicleHeaderData> details) {
                        try {
                            if (details == null || details.size() == 0) {
                                Utils.sendToJS("BACKUP_RESTORE_DONE", new JSONObject());
                            } else {
                                for (Backup.VehicleHeaderData data : details) {
                                    JSONObject jo = new JSONObject().put("vid", data.vehId).put("fromTs", data.sts).put("toTs", data.ets);
                                    Utils.sendToJS("EVENT_POOL_DONE", jo);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @ReactMethod
    public void resetLastBackUp() {
        // Passes null as the only argument to the reset.
        driveUpload.resetBackUp(null);
    }

    @ReactMethod
    public void checkUploadInProgress(final Callback cb) {
        // Answers with whatever driveUpload reports about an interrupted upload.
        cb.invoke(driveUpload.checkUploadWasInProgress());
    }

    @ReactMethod
    public void revokeDriveAccess() {
        driveUpload.revokeDriveAccess();
    }

    @ReactMethod
    public void getSharingLocationData(int vid, int shareId, double fromTs, double toTs, String deviceTime, Callback cb) {
        // Forwards with shareId ahead of vid, matching tlHelper's parameter order.
        com.brabenia.ws.Module.tlHelper.getSharingLocationData(shareId, vid, fromTs, toTs, deviceTime, cb);
    }

    @ReactMethod
    public void resetFCMInstanceId() {
        // Forwarded to the event bridge module.
        com.brabenia.eb.Module.resetFCMInstanceId();
    }

    /**
     * Geocodes free text and returns details of the first of up to five matches. line2 comes from
     * the second address line and may be null. If nothing matches, or an IOException occurs, the
     * callback still gets a map, which is then empty.
     */
    @ReactMethod
    public void getAddressDetailsFromString(String addrStr, final Callback cb) {
        WritableMap wm = Arguments.createMap();
        try {
            List<Address> addresses = new Geocoder(reactContext, Locale.getDefault()).getFromLocationName(addrStr, 5);
            if (addresses.size() > 0) {
                wm.putString("address", addresses.get(0).getAddressLine(0));
                wm.putString("line1", addresses.get(0).getAddressLine(0));
                wm.putString("line2", addresses.get(0).getAddressLine(1));
                wm.putString("stringAddr", addresses.get(0).toString());
                wm.putString("phone", addresses.get(0).getPhone());
                wm.putString("premises", addresses.get(0).getPremises());
                wm.putDouble("lat", addresses.get(0).getLatitude());
                wm.putDouble("lng", addresses.get(0).getLongitude());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        cb.invoke(wm);
    }

    /**
     * Reverse-geocodes one point into named address fields, with city and locality both taken from
     * getLocality. An empty result throws on get(0), which is caught, so the callback still
     * receives the map, empty in that case.
     */
    @ReactMethod
    public void getAddressForLatLng(final ReadableMap latLng, final Callback cb) {
        WritableMap wm = Arguments.createMap();
        try {
            List<Address> addresses = new Geocoder(reactContext, Locale.getDefault()).getFromLocation(latLng.getDouble("lat"), latLng.getDouble("lng"), 1);
            wm.putString("address", addresses.get(0).getAddressLine(0));
            wm.putString("city", addresses.get(0).getLocality());
            wm.putString("state", addresses.get(0).getAdminArea());
            wm.putString("country", addresses.get(0).getCountryName());
            wm.putString("locality", addresses.get(0).getLocality());
            wm.putString("sublocality", addresses.get(0).getSubLocality());
            wm.putString("postalCode", addresses.get(0).getPostalCode());
            wm.putString("premises", addresses.get(0).getPremises());
            wm.putString("knownName", addresses.get(0).getFeatureName());

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "My Current loction addressCannot get Address!");
        }
        cb.invoke(wm);


    }

    //reactmethod to migrate dynamic realm to normal realm instance
    @ReactMethod
    public void migrateDynamicRealmToNormal(final ReadableArray vidArr, final Callback cb) {
        // Copies timeline entries from the dynamic Realm into the typed Realm in two passes over
        // the vehicles. The first pass only counts timestamps into migrationDenom. The second
        // inserts the entries and sends progress events. The callback is invoked after both loops
        // have returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < vidArr.size(); i++) {
                    final int vid = vidArr.getInt(i);

                    Helper.getTimelineRealm(vid, new Helper.realmInstanceCb() {
                        @Override
                        public void onInstance(Realm realm) {
                            // Only entries newer than the latest already-migrated fromTs are
                            // taken. greaterThan is strict, so the entry at exactly that fromTs is
                            // not copied again, and a rerun picks up where the last one stopped.
                            TimelineEvents latestTl = realm.where(TimelineEvents.class).sort("fromTs", Sort.DESCENDING).findFirst();
                            DynamicRealmHelper.readTimelineData(vid, new DynamicRealmHelper.ReadCB() {
                                @Override
                                public void exec(RealmQuery<DynamicRealmObject> query) {
                                    DRealmIterable<TimelineData> dri = DRealmIterable.CreateInstance(query.greaterThan("fromTs", latestTl != null ? latestTl.getFromTs() : 0).findAll(), TimelineData.class);
                                    for (TimelineData tds : dri) {
                                        // Each entry is converted here only to count its
                                        // timestamps. Nothing is inserted in this pass.
                                        TimelineEvents tl = new TimelineEvents(realm, tds);
                                        migrationDenom += tl.getTsList().size();
                                    }
                                }
                            });
                        }
                    });

                }

                for (int i = 0; i < vidArr.size(); i++) {
                    final int vid = vidArr.getInt(i);

                    Helper.getTimelineRealm(vid, new Helper.realmInstanceCb() {
                        @Override
                        public void onInstance(Realm realm) {
                            // The cutoff is recomputed per vehicle in this second pass. Both
                            // passes run before any insert for that vehicle, so they select the
                            // same entries.
                            TimelineEvents latestTl = realm.where(TimelineEvents.class).sort("fromTs", Sort.DESCENDING).findFirst();
                            DynamicRealmHelper.readTimelineData(vid, new DynamicRealmHelper.ReadCB() {
                                @Override
                                public void exec(RealmQuery<DynamicRealmObject> query) {
                                    DRealmIterable<TimelineData> dri = DRealmIterable.CreateInstance(query.greaterThan("fromTs", latestTl != null ? latestTl.getFromTs() : 0).findAll(), TimelineData.class);
                                    if (dri.isEmpty()) return;
                                    try {
                                        insertTimelineIntoRealm(realm, vid, dri);
                                    } catch (JSONException e) {
                                        // JSONException from progress reporting is checked and
                                        // cannot cross the callback interface, so it is rethrown
                                        // unchecked.
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }
                    });
                }

                cb.invoke();
            }
        });
    }

    /**
     * Inserts each converted entry and sends a progress percentage after each one, for example 100
     * completed of 400 gives 25. With migrationDenom 0, the division gives NaN or Infinity, which
     * the int cast turns into 0 or Integer.MAX_VALUE.
     */
    private void insertTimelineIntoRealm(Realm realm, int vid, DRealmIterable<TimelineData> dynamicTlDataArr) throws JSONException {
        for (TimelineData tds : dynamicTlDataArr) {
            TimelineEvents tl = new TimelineEvents(realm, tds);
            migrationCompleted += tl.getTsList().size();
            tl.insertTimeline(realm);
            int percent = (int) ((migrationCompleted / migrationDenom) * 100);
            JSONObject progressData = new JSONObject().put("percent", percent);
            Utils.sendToJS("REALM_MIGRATION_PROGRESS", progressData);
        }
    }

    @ReactMethod
    public void getLatestNotif(final int vid, final Callback cb) {
        // Forwarded unchanged. tlHelper invokes cb.
        com.brabenia.ws.Module.tlHelper.getLatestNotif(vid, cb);
    }

    /**
     * Exported once to JavaScript as constants under deviceInfo. uniqueId is the ANDROID_ID secure
     * setting, deviceId is Build.BOARD, and appFlavour is always "hw". If the package lookup
     * fails, the app version, install-time and app-name fields are left out.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("systemManufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("systemName", "Android");
        map.put("systemVersion", Build.VERSION.RELEASE);
        map.put("uniqueId", Settings.Secure.getString(this.getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("brand", Build.BRAND);
        map.put("deviceId", Build.BOARD);
        try {
            PackageInfo pInfo = this.reactContext.getPackageManager().getPackageInfo(this.reactContext.getPackageName(), 0);
            String appName = reactContext.getApplicationInfo().loadLabel(reactContext.getPackageManager()).toString();
            map.put("appVersion", pInfo.versionName);
            map.put("buildNumber", pInfo.versionCode);
            map.put("firstInstallTime", pInfo.firstInstallTime);
            map.put("lastUpdateTime", pInfo.lastUpdateTime);
            map.put("appName", appName);
            map.put("appFlavour", "hw");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        constants.put("deviceInfo", map);
        return constants;
    }

    @ReactMethod
    public void switchTheme(String theme) {
        // Stored under selectedTheme in THEME_PREF with asynchronous apply.
        SharedPreferences Pref = reactContext.getSharedPreferences("THEME_PREF", Context.MODE_PRIVATE);
        Pref.edit().putString("selectedTheme", theme).apply();
    }

    @ReactMethod
    public void getBatteryStats(int vid, Callback cb) {
        // Forwarded unchanged. tlHelper invokes cb.
        com.brabenia.ws.Module.tlHelper.getBatteryStats(vid, cb);
    }

    /**
     * Starts the SMS retriever client. Success does nothing here, failure is only logged, and
     * nothing is returned to JavaScript.
     */
    @ReactMethod
    public void initializeSMSRetriever() {
        SmsRetrieverClient client = SmsRetriever.getClient(reactContext.getApplicationContext());
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // Successfully started retriever
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever
                Log.e(TAG, "onFailure: initializeSMSRetriever : " + e);
            }
        });
    }

    @ReactMethod
    public void openAppNotificationSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both the package extra and an app_uid extra taken from the application info are set on
        // the same intent.
        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.getApplicationContext().getPackageName());
        settingsIntent.putExtra("app_uid", reactContext.getApplicationContext().getApplicationInfo().uid);
        reactContext.getApplicationContext().startActivity(settingsIntent);
    }

    @ReactMethod
    public void openNotificationChannelSettings(String channelId) {
        // Notification channels exist from API 26 (O), so older systems return without opening
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.getApplicationContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        reactContext.getApplicationContext().startActivity(intent);
    }

    /**
     * A negative sdt selects the newest daily ride by sdt; otherwise the stored sdt must equal it
     * exactly. The reply carries both a computed avs, dst * 3.6 / dur, and the stored avgSpeed,
     * plus the snapshot as a PNG data URI. No match answers with no arguments.
     */
    @ReactMethod
    public void getDailyRideBySdt(final int vid, final double sdt, final Callback cb) {
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                RealmResults<ServerDailyRide> dsrArr;
                if (sdt < 0) {
                    dsrArr = realm.where(ServerDailyRide.class).equalTo("vid", vid).sort("sdt", Sort.DESCENDING).findAll();
                } else {
                    dsrArr = realm.where(ServerDailyRide.class).equalTo("vid", vid).equalTo("sdt", sdt).findAll();
                }
                if (dsrArr.size() == 0) {
                    cb.invoke();
                    return;
                }
                ServerDailyRide ride = dsrArr.first();
                WritableMap wnm = new WritableNativeMap();
                wnm.putString("idx", ride.realmGet$idx());
                wnm.putDouble("cost", ride.realmGet$cost());
                wnm.putDouble("fc", ride.realmGet$fuelConsumption());
                wnm.putDouble("dst", ride.realmGet$dst());
                wnm.putDouble("sdt", ride.realmGet$sdt());
                wnm.putDouble("dur", ride.realmGet$dur());
                wnm.putDouble("avs", (ride.realmGet$dst() * 3.6) / ride.realmGet$dur());
                wnm.putDouble("avgSpeed", ride.realmGet$avs());
                wnm.putInt("rideCount", ride.realmGet$rideCount());
                wnm.putString("imgUri", "data:image/png;base64," + StringUtils.newStringUtf8(Base64.encodeBase64(ride.realmGet$snap())));
                cb.invoke(wnm);
            }
        });
    }


    /**
     * Finds the timeline entry whose span covers ts and returns the location at ts. Failing an
     * exact match, it returns the nearest record less than 60 units away on either side. The scan
     * relies on records being in ascending ts order. A decode failure answers with no arguments
     * and is reported to Crashlytics.
     */
    @ReactMethod
    public void getLocEventByTs(int vid, final int ts, final Callback cb) {
        Helper.readTimelineEvents(vid, new Helper.timelineRealmQueryCb() {

            @Override
            public void onRealmQuery(final RealmQuery query) {

                TimelineEvents events = (TimelineEvents) query
                        .lessThanOrEqualTo("fromTs", ts)
                        .greaterThanOrEqualTo("toTs", ts)
                        .findFirst();

                if (events == null) {
                    cb.invoke();
                    return;
                }
                Loc_Event trailingLoc = null;
                Loc_Event currentLoc = null;
                Loc_Event prevLoc = null;
                AvroCodec codec = new AvroCodec();
                AvroCodec.DecodeResult result = new AvroCodec.DecodeResult();
                for (byte[] record : events.getEncodedList()) {
                    try {
                        codec.Decode(record, result);
                        Loc_Event locEvent = (Loc_Event) result.obj;

                        // trailingLoc keeps the last record before ts, an exact match stops the
                        // scan, and prevLoc keeps the first record after ts. The scan stops at the
                        // second record after ts, since later records cannot be nearer.
                        if (locEvent.getTs() < ts) {
                            trailingLoc = locEvent;
                        } else if (locEvent.getTs() == ts) {
                            currentLoc = locEvent;
                            break;
                        } else if (locEvent.getTs() > ts) {
                            if (prevLoc == null) {
                                prevLoc = locEvent;
                                continue;
                            }
                            break;
                        }
                    } catch (Exception e) {
                        cb.invoke();
                        Crashlytics.recordNativeException(e);
                        Log.e(TAG, "Exception in decoding avro buffer: ", e);
                        return;
                    }
                }
                if (currentLoc != null) {
                    cb.invoke(currentLoc.toString());
                } else {

                    // If both neighbours are within 60, the earlier one wins even when the later
                    // is closer. With ts 1000, records at 950 and 1010 give leadingDiff 50, so 950
                    // is returned.
                    if (trailingLoc == null && prevLoc == null) {
                        cb.invoke();
                    } else if (trailingLoc == null) {
                        if (prevLoc.getTs() - ts < 60) {
                            cb.invoke(prevLoc.toString());
                        } else {
                            cb.invoke();
                        }
                    } else if (prevLoc == null) {
                        if (ts - trailingLoc.getTs() < 60) {
                            cb.invoke(trailingLoc.toString());
                        } else {
                            cb.invoke();
                        }
                    } else {

                        long leadingDiff = (ts - trailingLoc.getTs());
                        long trailingDiff = (prevLoc.getTs() - ts);
                        if (leadingDiff < 60) {
                            cb.invoke(trailingLoc.toString());
                        } else if (trailingDiff < 60) {
                            cb.invoke(prevLoc.toString());
                        } else {
                            cb.invoke();
                        }

                    }
                }


            }
        });

    }

    @ReactMethod
    public void getAoDayStatsByMinute(final ReadableArray rides, final ReadableMap fuelData, final Callback cb) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the NativeBL thread so the per-minute processing stays off the bridge
                // thread.
                com.brabenia.ws.Module.tlHelper.processAoDayStatsByMinute(rides, fuelData, cb);
            }
        });
    }


    @ReactMethod
    public void getDeviceDayStatsByMinute(int vid, int sdt, int timelineMinDiff, ReadableMap fuelData, final Callback cb) {
        // timelineMinDiff is accepted but 0 is passed in its place. The call runs on the bridge
        // thread, unlike getAoDayStatsByMinute.
        com.brabenia.ws.Module.tlHelper.processDeviceDayStatsByMinute(vid, sdt, 0, fuelData, cb);
    }

    /**
     * Computes an HMAC of data with key using the named algorithm and replies with Base64 text.
     * Android's Base64.DEFAULT wraps lines and ends the output with a newline. Null data or key,
     * an unknown algorithm, or a rejected key all reply with no arguments. Strings are turned into
     * bytes with the platform default charset.
     */
    @ReactMethod
    public static void hmac(String data, String key, String algorithm, final Callback callback) {
        if (key == null || data == null) {
            callback.invoke();
            return;
        }
        byte[] byteKey = key.getBytes();
        byte[] byteData = data.getBytes();
        try {
            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec keySpec = new SecretKeySpec(byteKey, algorithm);
            mac.init(keySpec);
            byte[] hmacBytes = mac.doFinal(byteData);
            String encoded = android.util.Base64.encodeToString(hmacBytes, android.util.Base64.DEFAULT);
            callback.invoke(encoded);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            callback.invoke();
        }
    }

    @ReactMethod
    public void navigateToBluetoothSettings() {

        // Started from the application context with NEW_TASK. If no settings activity handles the
        // action, the error is only printed.
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            reactContext.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Window flags must be changed on the UI thread, so the flag is added through runOnUiThread.
     * With no current activity, nothing happens.
     */
    @ReactMethod
    public void addScreenOnFlag() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }

    @ReactMethod
    public void navigateToInternetSettings() {
        // Same pattern as navigateToBluetoothSettings, for the wireless settings screen.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            reactContext.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void clearScreenOnFlag() {
        // Reverses addScreenOnFlag on the UI thread. With no current activity, nothing happens.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }

    @ReactMethod
    public void migrateToFixPrimaryKey(final ReadableArray vidArr, final Callback cb) {
        // startMigration takes {vid, fromTs} maps: each vehicle's slots are repaired from the start.
        WritableArray days = new WritableNativeArray();
        for (int i = 0; i < vidArr.size(); i++) {
            WritableMap day = new WritableNativeMap();
            day.putInt("vid", vidArr.getInt(i));
            day.putInt("fromTs", 0);
            days.pushMap(day);
        }
        // The day list is built on the calling thread before posting, so it is complete when the
        // NativeBL thread runs the migration, and tlHelper answers cb.
        mainHandler.post(() -> com.brabenia.ws.Module.tlHelper.startMigration(days, cb));

    }

    @ReactMethod
    public void navigateToAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI selects this app's own details screen. Failures are printed and
            // reported to Crashlytics.
            intent.setData(Uri.fromParts("package", reactContext.getApplicationContext().getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            reactContext.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.recordNativeException(e);
        }
    }

    /**
     * Returns the stored snapshot of the daily ride matching both sdt and vid as a PNG data URI
     * under snap. With no match, the map is empty rather than absent.
     */
    @ReactMethod
    public void getCurrentRideScreenshot(int vid, int sdt, Callback cb) {
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                ServerDailyRide dailyRide = realm.where(ServerDailyRide.class).equalTo("sdt", sdt).equalTo("vid", vid).findFirst();
                WritableMap map = new WritableNativeMap();
                if (dailyRide != null) {
                    String snap = "data:image/png;base64," + StringUtils.newStringUtf8(Base64.encodeBase64(dailyRide.realmGet$snap()));
                    map.putString("snap", snap);
                }
                cb.invoke(map);
            }
        });
    }

    @ReactMethod
    public void shareImage(String filePath, ReadableMap shareOptions) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        try {
            File imageFile = new File(filePath);
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared by the app. A path outside that provider's configured paths throws and is
            // only logged.
            Uri imageUri = FileProvider.getUriForFile(reactContext, reactContext.getPackageName() + ".provider", imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareOptions.getString("message"));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(shareIntent, shareOptions.getString("title"));
            // The read grant is set on the chooser as well as on the inner intent, so whichever
            // app is picked can open the content URI.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            reactContext.startActivity(chooser);
        } catch (Exception e) {
            Log.e("ShareImage", "Failed to share image: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getRidewiseStatsDevice(int vid, int startTs, int timelineMinDiff, int sensorType, Promise promise) {
        // sensorType 2 selects the WL variant and any other value the TL variant. Both get 0 in
        // place of timelineMinDiff and settle the Promise.
        if (sensorType == 2) {
            com.brabenia.ws.Module.tlHelper.getRidewiseStatsWL(vid, startTs, 0, promise);
        } else {
            com.brabenia.ws.Module.tlHelper.getRidewiseStatsTL(vid, startTs, 0, promise);
        }
    }

    /**
     * Draws a day's sections the same way as generateDeviceDailyRide and returns the PNG snapshot
     * as a data URI under snap, without storing anything. The ServerDailyRide here only holds the
     * bytes between compression and encoding and is never written.
     */
    @ReactMethod
    public void getSharingScreenshot(int vid, int date, ReadableArray rawSpeedWindows, int timelineMinDiff, boolean colorChange, String polyLineHexCode, final Callback callback) {
        boolean wireless = Utils.checkBrabeniaGo(vid, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TLHelper.DailyRideEventsCB cb = new TLHelper.DailyRideEventsCB() {
                    @Override
                    public void onSuccess(List<TimelineEventsModel> tdmArr) {

                        if (tdmArr.size() == 0) {
                            callback.invoke();
                            return;
                        }

                        ServerDailyRide dailyRide = new ServerDailyRide();
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        List<PolylineOptions> replayPolyLineOptions = new ArrayList<>();
                        Dal.RideData rd = new Dal.RideData(true);
                        for (TimelineEventsModel tdm : tdmArr) {
                            rd.fillDeviceRideData(Dal.makeSpeedWindowsFromMap(rawSpeedWindows), tdm, timelineMinDiff, colorChange, wireless);
                        }
                        // If no coordinates were produced, the callback gets no arguments and no
                        // snapshot is requested.
                        if (rd.ll.size() <= 0) {
                            callback.invoke();
                            return;
                        }
                        for (int i = 0; i < rd.sections.size(); i++) {
                            Dal.SectionStructure ss = rd.sections.get(i);
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.width(6);
                            polylineOptions.endCap(new RoundCap());
                            polylineOptions.startCap(new RoundCap());
                            polylineOptions.jointType(JointType.ROUND);
                            polylineOptions.color(Color.parseColor(colorChange ? (ss.window != null ? ss.window.color : polyLineHexCode) : polyLineHexCode));
                            if (i == rd.sections.size() - 1) {
                                polylineOptions.addAll(rd.ll.subList(ss.startIndex, ss.startIndex + ss.count));
                            } else {
                                polylineOptions.addAll(rd.ll.subList(ss.startIndex, ss.startIndex + ss.count + 1));
                            }
                            replayPolyLineOptions.add(polylineOptions);
                        }
                        boundsBuilder.include(new LatLng(rd.minLat, rd.minLng));
                        boundsBuilder.include(new LatLng(rd.maxLat, rd.maxLng));
                        RideSnap.takeSnapShot(new RideSnap.MapPolyJob(new RideSnap.Callback() {
                            @Override
                            public void onSnapShot(Bitmap arg0) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                arg0.compress(Bitmap.CompressFormat.PNG, 50, stream);
                                dailyRide.realmSet$snap(stream.toByteArray());
                                WritableMap wm = new WritableNativeMap();
                                wm.putString("snap", "data:image/png;base64," + StringUtils.newStringUtf8(Base64.encodeBase64(dailyRide.realmGet$snap())));
                                callback.invoke(wm);
                            }
                        }, mainHandler, replayPolyLineOptions, boundsBuilder.build(), true));

                    }
                };
                com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, date, 0, cb);
            }
        });
    }

    @ReactMethod
    public void checkDailyRidesExists(int vid, int sdt, int timelineMinDiff, final Callback callback) {
        TLHelper.DailyRideEventsCB dailyRideEventsCB = new TLHelper.DailyRideEventsCB() {
            @Override
            public void onSuccess(List<TimelineEventsModel> tdmArr) {
                // Replies true when the day has at least one timeline event, and no arguments
                // otherwise, including when the list is null.
                if (tdmArr == null || tdmArr.isEmpty()) {
                    callback.invoke();
                } else {
                    callback.invoke(true);
                }
            }
        };
        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, sdt, 0, dailyRideEventsCB);
    }

    /**
     * Present so JavaScript event emitters can register against this module. It keeps no listener
     * state.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    /**
     * Counterpart to addListener. It also does nothing.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
    }


}
