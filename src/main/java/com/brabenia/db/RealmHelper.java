/*
 * Wraps the default Realm in open-use-close helpers and builds ride statistics from recorded GPS
 * points. read and readWrite each open the default instance, pass it to a callback and close it in
 * a finally block, and readWrite also runs the callback in a transaction that is cancelled if the
 * callback throws; write, getAppRideStats and getRunningRide are built on them. createRide and
 * copyAndComputeStats walk a ride's points in order, adding up great-circle legs from
 * sphericalCosinus and tracking the top speed and the first and last points, then fill a
 * ServerRideEventModel or its AppRideStats. Stats keys are S_ or L_ plus the ride number from
 * getARSid, and fillRS and getSDTObj parse the number back out; reportStats and reportEC send
 * STAT_DONE messages through Module.emitToJS.
 */
package com.brabenia.db;

import android.util.Log;

import com.brabenia.nativerides.RideRecord;
import com.gartavia.schemas.ALBEvent;
import com.gartavia.schemas.Event;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Collection;
import java.util.List;

import org.apache.avro.specific.SpecificRecordBase;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmHelper {
    /**
     * Mean Earth radius that scales the central angle from sphericalCosinus into meters.
     */
    private static final double kEarthReadius = 6371000.0;	// in meters
    private static final String TAG = RealmHelper.class.getName();

    /**
     * Two-step callback for read(Class, ReadCB): onQueryBuild adds conditions to a query over the
     * class, then onResultAvailable receives its findAll results while the Realm is still open.
     */
    public static interface ReadCB<T extends RealmObject> {
        void onQueryBuild(RealmQuery<T> query);
        void onResultAvailable(RealmResults<T> rr);
    }

    /**
     * Receives the open Realm for free-form reads; the instance is closed as soon as exec returns,
     * so nothing read from it should be kept past the callback.
     */
    public static interface ReadCBMulti {
        void exec(Realm realm);
    }

    /**
     * Runs inside a write transaction that has already begun; returning normally commits it, and
     * throwing rolls it back.
     */
    public static interface WriteCB {
        void exec(Realm realm);
    }

    /**
     * The results belong to this Realm instance, which is closed right after onResultAvailable
     * returns, so they must be used or copied inside that callback.
     */
    public static <T extends RealmObject> void read(Class<T> classs, ReadCB<T> cb) {
        Realm realm = Realm.getDefaultInstance();

        try {
            RealmQuery query = realm.where(classs);
            cb.onQueryBuild(query);

            RealmResults rr = query.findAll();
            cb.onResultAvailable(rr);
        }
        finally {
            realm.close();
        }
    }

    public static void read(ReadCBMulti cb) {
        Realm realm = Realm.getDefaultInstance();
        try {
            cb.exec(realm);
        }
        finally {
            realm.close();
        }
    }

    /**
     * Runs cb inside one write transaction on the default Realm and closes the instance
     * afterwards, whether or not cb throws.
     */
    public static void readWrite(WriteCB cb) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        try {
            cb.exec(realm);
            realm.commitTransaction();
        }
        finally {
            // The transaction is still open here only when cb or the commit threw; cancelling it
            // discards cb's changes, and the exception still propagates to the caller.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * insertOrUpdate overwrites a stored object that has the same primary key, while plain insert
     * fails on such a duplicate, so update must be true when the object may already be stored.
     */
    public static <T extends RealmObject> void write(boolean update, T object) {
        readWrite(realm -> {
            if (update) {
                realm.insertOrUpdate(object);
            }
            else {
                realm.insert(object);
            }
        });
    }

    /**
     * Collection form of write; all objects are stored in one transaction, so a failure on any of
     * them leaves none of them stored.
     */
    public static <T extends RealmModel> void write(boolean update, Collection<T> objects) {
        readWrite(realm -> {
            if (update) {
                realm.insertOrUpdate(objects);
            }
            else {
                realm.insert(objects);
            }
        });
    }

    /**
     * Converts degrees to radians; for example, 180 becomes π.
     */
    private static double toRad(double deg) {
        return deg * Math.PI / 180.0;
    }

    // spherical cosinus revisited.
    //! Computes the distance in meters between the two points described by
    //! lat and lon. The lat and lon are in decimal format. Travel is
    //! assumed to be on a sphere of mean radius, so the actual 'as the crow flies' distance
    //! is not calculated, but the 'great circle' distance is.
    public static double sphericalCosinus(double lat1, double lon1, double lat2, double lon2) {
        double theta = toRad(lon2 - lon1);
        double phi1 = toRad(lat1);
        double phi2 = toRad(lat2);

        // Spherical law of cosines: the central angle is acos(sin φ1 sin φ2 + cos φ1 cos φ2 cos
        // Δλ). Two points on the equator one degree of longitude apart give acos(cos 0.01745) =
        // 0.01745 rad, and multiplying by 6371000 gives about 111195 m.
        double temp = Math.acos(Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(theta));

        double distance = kEarthReadius * temp;
        // Rounding can push the acos argument a little past 1, for example for two identical
        // points, and acos then returns NaN; such a leg counts as 0 m so it does not spoil the
        // sums it is added to.
        return Double.isNaN(distance) ? 0.0 : distance;
    }

    /**
     * Rebuilds model from listEvents and returns the summary JSON, or null for an empty list. The
     * exact class of the first element picks the branch: Event also fills the angle list and the
     * maximum angle, and anything else is cast to ALBEvent, so every element must have the first
     * one's class.
     */
    public static <T extends SpecificRecordBase> JSONObject createRide(long rideid, ServerRideEventModel model, List<T> listEvents, boolean isPublic) {
        int nsize = listEvents.size();
        if (nsize == 0) return null;

        // create a ride event in memory and create the stat object
        long duration, count = listEvents.size();
        double topSpd = 0;
        double tripDistance = 0;
        double fln=0, flt=0;

        double tln=0, tlt=0;

        double mangle = 0;

        Event prev = null;
        ALBEvent prevAlb = null;

        long sdt = 0;
        long edt = 0;

        // Each list is replaced with a new one, so any points the model held before are dropped,
        // and the lists end up with one entry per event in list order.
        model.realmSet$rideid(rideid);
        model.realmSet$ec(listEvents.size());
        model.realmSet$ts(new RealmList<Long>());
        model.realmSet$lat(new RealmList<Double>());
        model.realmSet$lng(new RealmList<Double>());
        model.realmSet$spd(new RealmList<Float>());
        model.realmSet$hepe(new RealmList<Float>());
        model.realmSet$lAngle(new RealmList<Float>());

        if (listEvents.get(0).getClass() == Event.class) {
            for (T o : listEvents) {
                Event event = (Event) o;

                // The start time and start point come from the first event; the end time and end
                // point are taken from the last event after the loop.
                if (prev == null) {
                    sdt = event.ts;
                    flt = event.lat;
                    fln = event.lng;
                }

                if (event.ang > mangle) {
                    mangle = event.ang;
                }

                if (event.spd > topSpd) {
                    topSpd = event.spd;
                }

                // Distance is the sum of the legs between consecutive events, so N events give N-1
                // legs and a single event gives 0 m.
                if (prev != null) {
                    tripDistance += sphericalCosinus(prev.lat, prev.lng, event.lat, event.lng);
                }

                prev = event;

                model.realmGet$ts().add(event.ts);
                model.realmGet$lat().add(event.lat);
                model.realmGet$lng().add(event.lng);
                model.realmGet$spd().add(event.spd);
                model.realmGet$hepe().add(event.hepe);
                model.realmGet$lAngle().add(event.ang);
            }

            // prev is non-null here because the list was checked to be non-empty.
            edt = prev.ts;
            tlt = prev.lat;
            tln = prev.lng;
        }
        else {
            // In the ALBEvent branch no angle is read, so lAngle stays empty and mang is reported
            // as 0.
            for (T o : listEvents) {
                ALBEvent event = (ALBEvent) o;

                if (prevAlb == null) {
                    sdt = event.ts;
                    flt = event.lat;
                    fln = event.lng;
                }

                if (event.spd > topSpd) {
                    topSpd = event.spd;
                }

                if (prevAlb != null) {
                    tripDistance += sphericalCosinus(prevAlb.lat, prevAlb.lng, event.lat, event.lng);
                }

                prevAlb = event;

                model.realmGet$ts().add(event.ts);
                model.realmGet$lat().add(event.lat);
                model.realmGet$lng().add(event.lng);
                model.realmGet$spd().add(event.spd);
                model.realmGet$hepe().add(event.hepe);
            }

            edt = prevAlb.ts;
            tlt = prevAlb.lat;
            tln = prevAlb.lng;

        }
        // The timestamps are subtracted as stored; with a single event the duration is 0.
        duration = edt - sdt;

        double avs = 0.0;

        if (duration > 0) {
            // Example: 5000 m over 1800 s gives 5 km / 0.5 h = 10 km/h. A zero or negative
            // duration leaves avs at 0 and avoids a division by zero.
            avs = (tripDistance / 1000.0)/(duration / 3600.0);	// average speed in km/h
        }


        JSONObject obj = new JSONObject();

        try {
            obj.put("idx", rideid);	// identifier
            obj.put("tps", topSpd);		// in km/h
            obj.put("dst", tripDistance);	// in meters
            obj.put("avs", avs);	// in km/h

            obj.put("dur", duration);	// in seconds

            obj.put("edt", edt);
            obj.put("sdt", sdt);

            obj.put("flt", flt);


            obj.put("tlt", tlt);


            obj.put("fln", fln);


            obj.put("tln", tln);

            obj.put("mang", mangle);
            obj.put("ec", count);	// event count

            obj.put("rdy", true);
            // _src 1 is the value that fillRS writes for S_-prefixed keys.
            obj.put("_src", 1);
            obj.put("shared", isPublic);

        }
        catch (JSONException ex) {
            // A failed put is only logged, so the returned object may be missing the keys after
            // it.
            Log.e(TAG, "JSON exception computeStat" + ex);
        }


        return obj;
    }

    /**
     * Wraps obj as the d field of a STAT_DONE message, for example {"a":"STAT_DONE","d":{...}},
     * and passes the serialized string to Module.emitToJS.
     */
    public static void reportStats(JSONObject obj) {
        try {
            JSONObject finish = new JSONObject();
            finish.put("a", "STAT_DONE");
            finish.put("d", obj);

            com.brabenia.eb.Module.emitToJS(finish.toString());
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSON exception reportStats" + ex);
        }
    }

    /**
     * Sends a STAT_DONE message whose d holds only idx and an ec of 0; for a rideid of 0 or less,
     * d is left out and the message carries only the action.
     */
    public static void reportEC(long rideid) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("a", "STAT_DONE");

            if (rideid > 0) {
                JSONObject myKey = new JSONObject();
                myKey.put("idx", rideid);
                myKey.put("ec", 0);
                obj.put("d", myKey);
            }

            com.brabenia.eb.Module.emitToJS(obj.toString());
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSON exception reportEC" + ex);
        }
    }

    /**
     * Builds the AppRideStats key: a prefix of "s" in either case gives "S_", and any other prefix
     * gives "L_". For example, ("s", 42) gives "S_42" and ("l", 42) gives "L_42".
     */
    public static String getARSid(String prefix, long rideid) {
        StringBuilder builder;
        if (prefix.equalsIgnoreCase("s")) {
            builder = new StringBuilder("S_");
        }
        else {
            builder = new StringBuilder("L_");
        }

        builder.append(rideid);
        return builder.toString();
    }

    /**
     * Looks up the AppRideStats stored under this ride's key and copies it into a new JSON object,
     * with typ set to the ride type's ordinal. Online rides map to the S_ key and every other type
     * maps to L_. When no row matches, the object comes back empty; a failure while filling is
     * logged and leaves the object partly filled.
     */
    public static JSONObject getAppRideStats(long rideid, RideRecord.RideType rideSource, boolean isForProfile) {
        String prefix = (rideSource == RideRecord.RideType.Online) ? "s" : "l";
        final String rid = getARSid(prefix, rideid);
        final JSONObject data = new JSONObject();
        final boolean _isForProfile = isForProfile;
        final RideRecord.RideType _rideType = rideSource;

        read(AppRideStats.class, new ReadCB<AppRideStats>() {
            @Override public void onQueryBuild(RealmQuery<AppRideStats> realmQuery) {
                realmQuery.equalTo("rideid", rid);
            }

            @Override
            public void onResultAvailable(RealmResults<AppRideStats> rr) {
                if (rr.size() > 0) {
                    // Only the first match is used.
                    AppRideStats ars = rr.get(0);
                    try {
                        data.put("typ", _rideType.ordinal());

                        fillRS(ars, data, _isForProfile);
                    } catch (Exception ex) {
                        Log.e(TAG, "sendAppRideStats exception ", ex);
                    }
                }
            }
        });

        return data;
    }

    /**
     * Builds a RIDE_SDT message for the ride behind ars. The numeric id is parsed from the text
     * after the first underscore of the key, so "S_42" gives 42, and a key with no underscore or a
     * non-numeric tail throws. The start time is derived as lastTs - dur; for example, 1000 - 250
     * = 750.
     */
    public static JSONObject getSDTObj(AppRideStats ars, RideRecord.RideType rideSource) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("a", "RIDE_SDT");

        JSONObject datasdt = new JSONObject();
        String[] sids = ars.realmGet$rideid().split("_");
        long rideid = Long.valueOf(sids[1]);

        datasdt.put("idx", rideid);
        datasdt.put("typ", rideSource.ordinal());

        long sdt = (ars.realmGet$lastTs() - ars.realmGet$dur());
        datasdt.put("sdt", sdt);

        obj.put("d", datasdt);
        return obj;
    }

    /**
     * Writes the basic stats of ars into obj. With isForProfile it also adds the average speed,
     * the start and end points, the derived start and end times, several fixed true flags and
     * _src, which is 1 for an S_ key and 2 otherwise. The key must have the same S_/L_ form that
     * getSDTObj expects.
     */
    public static void fillRS(AppRideStats ars, JSONObject obj, boolean isForProfile) throws Exception {
        String[] sids = ars.realmGet$rideid().split("_");

        obj.put("idx", Long.valueOf(sids[1]));
        obj.put("tps", ars.realmGet$tps());  //kmph
        obj.put("dst", ars.realmGet$dst());	// distance in m
        obj.put("dur", ars.realmGet$dur());	// duration in seconds
        obj.put("ec", ars.realmGet$ec());

        if (isForProfile) {
            long dur = ars.realmGet$dur();
            // Example: 12000 m in 3600 s gives 12 / 1 = 12 km/h; a duration of zero or less gives
            // 0.
            double avs = (dur > 0) ? (ars.realmGet$dst() / 1000.0) / (dur / 3600.0) : 0;	// in kmph
            obj.put("avs", avs);

            obj.put("flt", ars.realmGet$flt());
            // The end point comes from prevlt and prevln, which copyAndComputeStats sets to the
            // last copied point.
            obj.put("tlt", ars.realmGet$prevlt());
            obj.put("fln", ars.realmGet$fln());
            obj.put("tln", ars.realmGet$prevln());
            obj.put("sdt", ars.realmGet$lastTs() - ars.realmGet$dur());
            obj.put("edt", ars.realmGet$lastTs());
            obj.put("app", true);
            obj.put("rdy", true);

            obj.put("own", true);
            obj.put("lData", true);

            obj.put("_src", (sids[0].equalsIgnoreCase("S")) ? 1 : 2);
        }

    }

    /**
     * Receives a running ride's id and vid, plus whether it was found in the server model or the
     * local model.
     */
    public static interface RideInfoCB {
        void onResult(long rideid, int vid, RideRecord.RideType rideType);
    }

    /**
     * Looks for a ride flagged isr first in the server model and then in the local model, and
     * calls cb for the first match in each. cb therefore runs zero, one or two times, and an
     * Online result always comes before an Offline one.
     */
    public static void getRunningRide(final RideInfoCB cb) {	// the id can be local or online
        read(ServerRideEventModel.class, new RealmHelper.ReadCB<ServerRideEventModel>() {
            @Override public void onQueryBuild(RealmQuery<ServerRideEventModel> realmQuery) {
                realmQuery.equalTo("isr", true).findFirst();
            }

            @Override public void onResultAvailable(RealmResults<ServerRideEventModel> rr) {
                if (rr.size() > 0) {
                    ServerRideEventModel sr = rr.get(0);
                    cb.onResult(sr.realmGet$rideid(), sr.realmGet$vid(), RideRecord.RideType.Online);
                }
            }
        });

        read(LocalRideEventModel.class, new RealmHelper.ReadCB<LocalRideEventModel>() {
            @Override public void onQueryBuild(RealmQuery<LocalRideEventModel> realmQuery) {
                realmQuery.equalTo("isr", true).findFirst();
            }

            @Override public void onResultAvailable(RealmResults<LocalRideEventModel> rr) {
                if (rr.size() > 0) {
                    LocalRideEventModel lr = rr.get(0);
                    cb.onResult(lr.realmGet$rideid(), lr.realmGet$vid(), RideRecord.RideType.Offline);
                }
            }
        });
    }

    /**
     * Copies the points of src whose timestamp is no later than sndedt into dst and rewrites dst's
     * AppRideStats from them. src must hold at least one point and at least ec entries in each
     * list, and dst's lists and rs must already exist.
     */
    public static void copyAndComputeStats(ServerRideEventModel src, ServerRideEventModel dst, long sndedt) {
        double slat=0.0;
        double slng=0.0;
        double elat=0.0;
        double elng=0.0;

        long totalEvents = src.realmGet$ec();
        Event prevEvent = new Event();
        long sdt=0, edt=0;
        double drideDst=0, topSpd=0;


        // Point 0 only sets the start position, the start time and the start of the first leg; it
        // is not added to dst, and its speed does not count toward the top speed.
        prevEvent.lat = src.realmGet$lat().get(0);	// get method is used
        prevEvent.lng = src.realmGet$lng().get(0);
        slat = prevEvent.lat;
        slng = prevEvent.lng;

        sdt = src.realmGet$ts().get(0);
        int endIndex = 0;
        for (int i=1; i < totalEvents; i++) {
            long ts = src.realmGet$ts().get(i);
            // Timestamps are assumed to rise, so the loop stops at the first one past sndedt.
            // Example: ts 100, 101, 102, 103 with sndedt 102 copies indices 1 and 2, endIndex ends
            // at 2, and the duration is 102 - 100 = 2.
            if (ts > sndedt) {	// send only the sec from sdt to sndedt
                break;
            }

            endIndex = i;

            double lt = src.realmGet$lat().get(i);
            double ln = src.realmGet$lng().get(i);
            float sp = src.realmGet$spd().get(i);

            double distance = sphericalCosinus(prevEvent.lat, prevEvent.lng, lt, ln);
            drideDst += distance;
            if (topSpd < sp) {
                topSpd = sp;
            }

            prevEvent.lat = lt;
            prevEvent.lng = ln;

            // they are running in parallel, set the value to dst
            dst.realmGet$ts().add(ts);
            dst.realmGet$lat().add(lt);
            dst.realmGet$lng().add(ln);
            dst.realmGet$spd().add(sp);
            float hepe = src.realmGet$hepe().get(i);
            dst.realmGet$hepe().add(hepe);
            // ec grows by one for each copied point, on top of whatever count dst already had.
            dst.realmSet$ec(dst.realmGet$ec() + 1);

        }

        elat = prevEvent.lat;
        elng = prevEvent.lng;
        // If nothing was copied, endIndex stays 0, so the end time equals the start time, the
        // duration is 0 and the end point is point 0.
        edt = src.realmGet$ts().get(endIndex);
        long durationRide = edt - sdt;

        // fill stats
        dst.realmSet$ackId((src.realmGet$ackId() <= dst.realmGet$ec())?src.realmGet$ackId():dst.realmGet$ec());
        dst.realmGet$rs().realmSet$dst(drideDst);
        dst.realmGet$rs().realmSet$dur(durationRide);
        dst.realmGet$rs().realmSet$ec(dst.realmGet$ec());
        dst.realmGet$rs().realmSet$flt(slat);
        dst.realmGet$rs().realmSet$fln(slng);
        dst.realmGet$rs().realmSet$prevlt(elat);
        dst.realmGet$rs().realmSet$prevln(elng);
        dst.realmGet$rs().realmSet$lastTs(edt);
        dst.realmGet$rs().realmSet$tps(topSpd);

    }

}
