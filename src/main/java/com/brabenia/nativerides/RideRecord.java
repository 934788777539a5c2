package com.brabenia.nativerides;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.brabenia.ABSocket;
import com.brabenia.PocketFeatDriver;
import com.brabenia.Utils;
import com.brabenia.db.LocalRideEventModel;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.RideEvent;
import com.brabenia.db.ServerRideEventModel;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Records the phone's own ride: the ride that NativeBL.startRide stored as running (isr) gets
 * every location fix. An online ride also streams its points over the shared socket, starting
 * after the last point the server acknowledged.
 */
public class RideRecord {
    private static final String TAG = RideRecord.class.getName();

    /**
     * The ordinal is the "typ" that JS sends: 0 online, 1 offline.
     */
    public enum RideType {
        Online,
        Offline
    }

    /**
     * Packet type of ride points; live share sends single locations as type 1.
     */
    private static final int RIDE_POINTS_TYPE = 2;
    private static final long RIDE_LOC_REQ_INTERVAL = 1000L;

    public boolean rideStarted = false;
    public long locReqInterval = RIDE_LOC_REQ_INTERVAL;
    public int runningVid = -1;
    public long runningRid = 0;
    private RideType runningType = null;
    /**
     * Points of the running online ride already handed to the socket. An acknowledgement or a new
     * connection moves it back, so every point not yet acknowledged is sent again.
     */
    private int sentCount = 0;

    private final Context mContext;
    private final ABSocket abs;

    public RideRecord(Context ctx, ABSocket abs) {
        mContext = ctx;
        this.abs = abs;
        // A ride still marked running when the service was killed resumes here.
        refresh();
    }

    /**
     * Picks up the ride that is marked running, or notices that the running one has ended.
     */
    public void refresh() {
        final RideType previousType = rideStarted ? runningType : null;
        rideStarted = false;
        runningType = null;
        runningVid = -1;
        runningRid = 0;
        // Both tables are searched; an online ride is found first and wins.
        RealmHelper.getRunningRide(new RealmHelper.RideInfoCB() {
            @Override
            public void onResult(long rideid, int vid, RideType rideType) {
                if (rideStarted) return;
                rideStarted = true;
                runningRid = rideid;
                runningVid = vid;
                runningType = rideType;
            }
        });
        Log.d(TAG, "refresh: started " + rideStarted + " rid " + runningRid + " type " + runningType);

        if (runningType == RideType.Online) {
            sentCount = 0;
            if (abs.getWSState()) sendPendingPoints();
            else connect();
        } else if (previousType == RideType.Online && !PocketFeatDriver.getShareStatus()) {
            // Live share still needs the socket when it is on.
            abs.disconnect();
        }
    }

    private void connect() {
        SharedPreferences pref = mContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
        String epHost = pref.getString("appEPHost", null);
        if (epHost == null) return;
        String versionName = "n/a";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nne) {
            Log.e(TAG, "connect: ", nne);
        }
        abs.connect(epHost + "&vid=" + runningVid + "&rid=" + runningRid + "&appv=" + versionName);
    }

    public void onNewLoc(final Location loc) {
        if (!rideStarted) return;
        final Class<? extends RealmObject> model = runningType == RideType.Online ? ServerRideEventModel.class : LocalRideEventModel.class;
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                // Only a ride still running takes the fix (stopRide has already read the stats of
                // an ended one). It is looked up by isr, as NativeBL.upgradeRide may change its id.
                RealmObject ride = realm.where(model).equalTo("isr", true).findFirst();
                if (ride != null) ((RideEvent) ride).saveLocation(loc);
            }
        });
        if (runningType == RideType.Online) sendPendingPoints();
    }

    /**
     * Sends the running online ride's points from sentCount on as one packet: the ride id (8
     * bytes), the index of the first point (4 bytes), then each point as ABSocket.encodeLoc gives
     * it, its time in seconds.
     */
    private void sendPendingPoints() {
        if (!abs.getWSState()) return;
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                ServerRideEventModel ride = realm.where(ServerRideEventModel.class).equalTo("isr", true).findFirst();
                // The server knows a ride only by a server id (positive), see saveLocation.
                if (ride == null || ride.realmGet$rideid() <= 0) return;
                runningRid = ride.realmGet$rideid();
                int first = Math.max(sentCount, ride.realmGet$ackId());
                int count = ride.realmGet$ec();
                if (first >= count) return;
                ByteArrayOutputStream points = new ByteArrayOutputStream();
                try {
                    points.write(Utils.longToByteArray(runningRid));
                    points.write(Utils.intToByteArray(first));
                    for (int i = first; i < count; i++) {
                        Location l = new Location("ride");
                        l.setTime(ride.realmGet$ts().get(i));
                        l.setLatitude(ride.realmGet$lat().get(i));
                        l.setLongitude(ride.realmGet$lng().get(i));
                        // stored in km/h, sent in m/s like a live location
                        l.setSpeed(ride.realmGet$spd().get(i) / 3.6f);
                        l.setAccuracy(ride.realmGet$hepe().get(i));
                        points.write(abs.encodeLoc(l));
                    }
                } catch (IOException ioe) {
                    Log.e(TAG, "sendPendingPoints ", ioe);
                    return;
                }
                abs.sendBuff(ByteString.of(abs.createPacket(RIDE_POINTS_TYPE, ride.realmGet$vid(), points.toByteArray())));
                sentCount = count;
            }
        });
    }

    public void onWsReady(boolean ready) {
        if (!ready || runningType != RideType.Online) return;
        // A new connection starts from the last acknowledged point.
        sentCount = 0;
        sendPendingPoints();
    }

    /**
     * The server acknowledges with {"a": "RIDE_ACK", "rid": ride id, "ackId": points received},
     * and adds "serverStopped": true when it has ended the ride itself.
     */
    public void onWsMsg(JSONObject msg) {
        if (msg == null || !"RIDE_ACK".equals(msg.optString("a"))) return;
        final long rid = msg.optLong("rid");
        final int ackId = msg.optInt("ackId");
        final boolean serverStopped = msg.optBoolean("serverStopped");
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                ServerRideEventModel ride = realm.where(ServerRideEventModel.class).equalTo("rideid", rid).findFirst();
                if (ride == null) return;
                int acked = Math.min(ackId, ride.realmGet$ec());
                ride.realmSet$ackId(acked);
                ride.realmSet$syncing(acked < ride.realmGet$ec());
                if (serverStopped) {
                    // NativeBL.getServerStoppedInfo reports it to JS once it is no longer running.
                    ride.realmGet$rs().realmSet$serverStopped(true);
                    ride.realmSet$isr(false);
                }
            }
        });
        if (serverStopped) {
            // refresh finds the running ride by isr: after upgradeRide runningRid may still hold
            // the app id until the next packet is sent.
            refresh();
        } else if (rid == runningRid && runningType == RideType.Online) {
            sentCount = ackId;
            sendPendingPoints();
        }
    }

    public void destroy() {
        rideStarted = false;
        runningType = null;
        runningVid = -1;
        runningRid = 0;
        sentCount = 0;
    }
}
