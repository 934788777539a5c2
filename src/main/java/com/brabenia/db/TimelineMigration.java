/*
 * Moves ride and notification history from the JS realm opened by
 * DynamicRealmHelper.readFromJSRealm into timeline events, and separately repairs stored timeline
 * events whose point timestamps go backwards. startMigration(boolean, Callback) groups
 * notifications and rides by vid and hands each vid to migrateRides. migrateRides walks rides in
 * sdt order, splits each ride's recorded points into slots at notification times, encodes them in
 * addRideToSlot and writes each slot through replaceSlot. Notifications outside any ride become
 * point events via saveOrphanNotifs, day changes send EVENT_POOL_DONE to JS, and progress comes
 * from the shared totalRides and completedRides counters. The avroCodec field must be set by
 * startMigration(boolean, Callback) before addRideToSlot runs.
 */
package com.brabenia.db;

import android.util.Log;

import com.brabenia.AvroCodec;
import com.brabenia.Utils;
import com.brabenia.dynamicrealm.DynamicRealmHelper;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.EventTypesModel;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.TimelineEvents;
import com.brabenia.timeline.LocationHelper;
import com.brabenia.timeline.TLHelper;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps run state in its fields, so a second run on the same instance is refused
 * while migrationInProgress is true.
 */
public class TimelineMigration {

    private final String TAG = TimelineMigration.class.getName();


    /**
     * 86400 seconds, so day arithmetic here works in seconds, not milliseconds.
     */
    private final long SECS_IN_DAY = 60 * 60 * 24;
    /**
     * Created at the start of startMigration(boolean, Callback) and used only by addRideToSlot;
     * the ReadableArray overload never sets it.
     */
    private AvroCodec avroCodec;


    public boolean migrationInProgress = false;
    /**
     * Doubles so that completedRides / totalRides in sendProgress gives a fraction instead of
     * integer division.
     */
    private double totalRides = 0, completedRides = 0;


    public TimelineMigration() {

    }

    public void startMigration(boolean forceMigration,
                               com.facebook.react.bridge.Callback cb) {

        avroCodec = new AvroCodec();

        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {


                // A second call during a run returns here without invoking its cb, so only the
                // first caller is called back.
                if (migrationInProgress)
                    return;
                migrationInProgress = true;

                //force delete all previously migrated flags.
                if (forceMigration)
                    removeMigratedFlag(realm);

                //1. Read all Notifications and sort it by incremental dc.
                RealmResults<DynamicRealmObject> notifs = realm.where("Notification").sort("dc", Sort.ASCENDING).findAll();

                //2. Count all rides for progress reporting.
                totalRides = realm.where("Rides").count();
                // totalRides counts every ride, including already migrated ones, which is why
                // migrateRides also counts rides it skips.
                completedRides = 0;


                //3. Get All Distinct vids from notification
                List<Integer> vids = new ArrayList<>();
                // vids come only from notifications, so rides of a vid with no notification are
                // never visited.
                for (DynamicRealmObject dynamicRealmObject : notifs.where().distinct("vid").findAll()) {
                    vids.add(dynamicRealmObject.getInt("vid"));
                }

                //4. For Each distinct vid
                for (final int vid : vids) {

                    //5. Read all rides of that vid sorted by incremental sdt
                    final RealmResults<DynamicRealmObject> jsRides =
                            realm.where("Rides").equalTo("vid", vid).sort("sdt", Sort.ASCENDING).findAll();

                    //6. Read all notifs of that vid sorted by incremental dc
                    //7. Migrate those rides into timeline
                    migrateRides(vid, notifs.where().equalTo("vid", vid).sort("dc", Sort.ASCENDING).findAll(), jsRides);

                }

                Log.d(TAG, "Migration complete");
                // The flag is cleared before cb is invoked, so the callback may start another run.
                migrationInProgress = false;

                cb.invoke();

            }
        });
    }

    /**
     * Queries the flagged rides first, then clears them all inside one transaction.
     */
    private void removeMigratedFlag(DynamicRealm realm) {
        final RealmResults<DynamicRealmObject> previouslyMigratedRides = realm.where("Rides").equalTo("migrated", true).findAll();
        realm.beginTransaction();
        for (DynamicRealmObject ride : previouslyMigratedRides) {
            ride.setBoolean("migrated", false);
        }
        realm.commitTransaction();
    }


    // Deletes the server daily ride stored for the given day start ts
    private void deleteServerDailyRide(final long sdt) {

        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {

                // A dayTs of 0 means no day was ever set, so nothing is looked up.
                if (sdt == 0) return;

                ServerDailyRide serverDailyRide = realm.where(ServerDailyRide.class).equalTo("sdt", sdt).findFirst();
                if (serverDailyRide != null) {
                    serverDailyRide.deleteFromRealm();
                }
            }
        });
    }

    /**
     * Runs inside one timeline Realm read; notifs and jsRides must already be filtered to vid and
     * sorted by dc and sdt, because the orphan and slot queries rely on a ride-by-ride ascending
     * walk.
     */
    private void migrateRides(final int vid, final RealmResults<DynamicRealmObject> notifs, final RealmResults<DynamicRealmObject> jsRides) {

        // A one-element array so the anonymous callback can update it; it holds the highest dc
        // already covered, starting at 0 so the first orphan pass takes every notification before
        // the first ride.
        final long[] lastSavedNotifDc = {0};

        //8. Open new context of Timeline realm and read
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {

                // Day Meta data
                long dayTs = 0;

                for (DynamicRealmObject ride : jsRides) {

                    //9. if ride migrated then continue
                    if (ride.getBoolean("migrated")) {
                        // A skipped ride does not move dayTs or lastSavedNotifDc, so later orphan
                        // passes may reach back over it; replaceSlot then skips events whose
                        // fromTs already exists.
                        completedRides += 1;
                        continue;
                    }

                    //9. Create TL event
                    final long sdt = ride.getInt("sdt");
                    // sdt and edt are treated as seconds: sdt is scaled to milliseconds for
                    // Utils.getDayStartTs and the result is scaled back.
                    final long edt = ride.getInt("edt");


                    // Example: with dayTs at a day start D, a ride at D + 90000 passes D + 86400,
                    // so day D is sent for evaluation, its server daily ride is deleted, and dayTs
                    // becomes the start of the ride's own day.
                    if (dayTs == 0) {

                        // set dayTs for first ride
                        dayTs = Utils.getDayStartTs(sdt * 1000, null) / 1000;
                    } else if (sdt >= dayTs + SECS_IN_DAY) {

                        //evaluate day data
                        sendForDailyRideEval(vid, dayTs);
                        // delete server daily ride for that day
                        deleteServerDailyRide(dayTs);

                        //set next dayTs for next day
                        dayTs = Utils.getDayStartTs(sdt * 1000, null) / 1000;
                    }


                    //10. FIrst go till this ride start time is greater than dc of some notif and write those notifs
                    saveOrphanNotifs(notifs, lastSavedNotifDc[0], sdt);

                    // Ride points come from the timeline realm, matched by the JS ride's idx.
                    final ServerRideEventModel serverRideEventModel = realm.where(ServerRideEventModel.class).equalTo("rideid", ride.getInt("idx")).findFirst();

                    // With no recorded points the ride stays unmigrated and lastSavedNotifDc is
                    // not advanced, so it will be tried again on a later run.
                    if (serverRideEventModel == null) {
                        continue;
                    }

                    // -- Timeline event start  --

                    TimelineEventsModel rideStartEvent = new TimelineEventsModel(serverRideEventModel.realmGet$ts().first(), 3, vid, serverRideEventModel.realmGet$ts().last(),
                            serverRideEventModel.realmGet$lat().first(), serverRideEventModel.realmGet$lng().first(), true, serverRideEventModel.realmGet$ts().first());

                    //11. Pick notifs from sdt to edt of this ride


                    RealmResults<DynamicRealmObject> tlNotifs = notifs.where().greaterThan("dc", sdt).lessThan("dc", edt).notEqualTo("t", 3).notEqualTo("t", 2).findAll();

                    //12. Get vector indices for those notifs after ride start i.e. 0

                    //Split the ride into smaller rides and write to timeline.

                    TimelineEventsModel timelineEventsModel;
                    //Slots = notif count + 2
                    //Slot1 = rideStart - someNotif
                    //SlotM = lastsomeNotif - rideEnd


                    if (tlNotifs.size() == 0) {
                        //add whole ride to timeline
                        addRideToSlot(rideStartEvent, serverRideEventModel, 0, serverRideEventModel.realmGet$ts().size());
                    } else {

                        int rideStartIndex = 0;
                        int rideEndIndex = serverRideEventModel.realmGet$ts().size();
                        // Notifications are walked newest first, each taking the points from its
                        // time up to the previous slot's start. Example: ts [100,110,120,130,140],
                        // dc 132 then 115: dc 132 gets points [4,5), dc 115 gets [2,4), and the
                        // ride start event keeps [0,2).
                        for (int i = tlNotifs.size() - 1; i >= 0; i--) {
                            final DynamicRealmObject notif = tlNotifs.get(i);

                            timelineEventsModel = new TimelineEventsModel(vid);
                            timelineEventsModel.fromTs = notif.getLong("dc");
                            timelineEventsModel.typeList.add(new EventTypesModel(vid, notif.getInt("t")));
                            timelineEventsModel.app = true;
                            timelineEventsModel.oc = 0;

                            timelineEventsModel.wts = timelineEventsModel.fromTs;
                            timelineEventsModel.ec = 0;
                            // rideEndIndex starts at the list size, so the min keeps the first
                            // toTs on the last point.
                            timelineEventsModel.toTs = serverRideEventModel.realmGet$ts().get(Math.min(rideEndIndex, serverRideEventModel.realmGet$ts().size() - 1));

                            //get index of that notifs ts in this ride.
                            for (int j = 0; j < serverRideEventModel.realmGet$ts().size(); j++) {
                                // If no point is later than dc, rideStartIndex keeps its previous
                                // value, which is 0 on the first notification.
                                if (serverRideEventModel.realmGet$ts().get(j) > timelineEventsModel.fromTs) {
                                    rideStartIndex = j;
                                    break;
                                }
                            }

                            addRideToSlot(timelineEventsModel, serverRideEventModel, rideStartIndex, rideEndIndex);

                            rideEndIndex = rideStartIndex;

                        }
                        //last slot
                        rideStartEvent.toTs = serverRideEventModel.realmGet$ts().get(rideStartIndex);
                        // If every notification falls before the second point, rideStartIndex is 0
                        // and this slot gets no points.
                        addRideToSlot(rideStartEvent, serverRideEventModel, 0, rideStartIndex);

                    }


                    //End slot
                    TimelineEventsModel endEvent = new TimelineEventsModel(vid);
                    // The end event is a zero-length point at the last recorded ts, with type 2,
                    // the same type the notification queries leave out.
                    endEvent.fromTs = serverRideEventModel.realmGet$ts().last();
                    endEvent.typeList.add(new EventTypesModel(vid, 2));
                    endEvent.app = true;
                    endEvent.oc = 0;
                    endEvent.ec = 0;

                    endEvent.wts = endEvent.fromTs;
                    endEvent.toTs = endEvent.fromTs;

                    //Save End event
                    replaceSlot(endEvent);

                    //Save lastsaved notif dc same as end event.
                    lastSavedNotifDc[0] = endEvent.fromTs;

                    //Add to latest TL write ts if more latest.
                    TLHelper.setLatestTlWtsInRealm(vid, endEvent.fromTs);

                    //14. Mark ride as migration
                    completedRides += 1;

                    // dayTs has been set for this ride, so progress is always reported for its
                    // day.
                    sendProgress(dayTs);

                    ride.getDynamicRealm().executeTransaction(new DynamicRealm.Transaction() {
                        @Override
                        public void execute(DynamicRealm realm) {
                            // The ride is looked up again by vid and sdt inside the transaction,
                            // so with two rides sharing both values only the first one found is
                            // flagged.
                            DynamicRealmObject rideInJSRealm = realm.where("Rides").equalTo("vid", vid).equalTo("sdt", sdt).findFirst();
                            if (rideInJSRealm != null) {
                                rideInJSRealm.setBoolean("migrated", true);
                            }
                        }
                    });


                }

                //write leftover notifs
                saveOrphanNotifs(notifs, lastSavedNotifDc[0], -1);


                // The last day never crosses a boundary inside the loop, so it is sent for
                // evaluation here.
                if (dayTs > 0) {
                    sendForDailyRideEval(vid, dayTs);
                }


            }
        });


    }

    /**
     * Writes every notification with dc above lastSavedNotifDc (and below toTs unless toTs is -1)
     * as a zero-length event, leaving out types 2 and 3, which this class writes itself for ride
     * ends and starts.
     */
    private void saveOrphanNotifs(RealmResults<DynamicRealmObject> notifs, long lastSavedNotifDc, long toTs) {

        RealmQuery<DynamicRealmObject> remainingNotifs = notifs.where()
                .greaterThan("dc", lastSavedNotifDc).notEqualTo("t", 2).notEqualTo("t", 3);

        // -1 means no upper bound, used for the leftovers after the last ride.
        if (toTs != -1) {
            remainingNotifs.lessThan("dc", toTs);
        }

        RealmResults<DynamicRealmObject> tlNotifs = remainingNotifs.findAll();

        Log.i(TAG, "saving orphan notifs between fromTs " + lastSavedNotifDc + " toTs " + toTs);
        if (tlNotifs.size() > 0) {
            Log.v(TAG, "saving orphan notifs found start " + tlNotifs.get(0).getLong("dc"));
        }

        TimelineEventsModel timelineEventsModel;
        for (final DynamicRealmObject notif : tlNotifs) {
            timelineEventsModel = new TimelineEventsModel(notif.getInt("vid"));
            timelineEventsModel.fromTs = notif.getLong("dc");
            timelineEventsModel.typeList.add(new EventTypesModel(notif.getInt("vid"), notif.getInt("t")));
            timelineEventsModel.app = true;
            timelineEventsModel.oc = 0;
            timelineEventsModel.ec = 0;
            timelineEventsModel.wts = timelineEventsModel.fromTs;
            timelineEventsModel.toTs = timelineEventsModel.fromTs;

            replaceSlot(timelineEventsModel);

            //Add to latest TL write ts if more latest.
            TLHelper.setLatestTlWtsInRealm(notif.getInt("vid"), timelineEventsModel.fromTs);
        }

    }

    /**
     * Encodes points [from, to) into slotEvent, so from == to writes an event with no points.
     */
    private void addRideToSlot(TimelineEventsModel slotEvent, ServerRideEventModel serverRideEventModel, int from, int to) {

        // Like Dal, a per-point list is used only when its length equals ec.
        int ec = serverRideEventModel.realmGet$ec();
        // A list whose length differs from ec is ignored and its field is passed as null for every
        // point.
        boolean hasSpd = serverRideEventModel.realmGet$spd() != null && serverRideEventModel.realmGet$spd().size() == ec;
        boolean hasAngle = serverRideEventModel.realmGet$lAngle() != null && serverRideEventModel.realmGet$lAngle().size() == ec;
        boolean hasHepe = serverRideEventModel.realmGet$hepe() != null && serverRideEventModel.realmGet$hepe().size() == ec;

        for (int slot = from; slot < to; slot++) {


            // encode gps event
            try {
                Loc_Event loc_event = new Loc_Event(
                        serverRideEventModel.realmGet$vid(),
                        serverRideEventModel.realmGet$lat().get(slot),
                        serverRideEventModel.realmGet$lng().get(slot),
                        0f, // no altitude
                        hasSpd ? serverRideEventModel.realmGet$spd().get(slot) : null,
                        0f, // no bearing present in local db
                        hasAngle ? serverRideEventModel.realmGet$lAngle().get(slot) : null,
                        hasHepe ? serverRideEventModel.realmGet$hepe().get(slot) : null,
                        0f, // no vepe present in local db
                        0f, // no temp present in local db
                        true, // motion: the phone was riding
                        true, // ignition
                        true, // mainPower
                        false, // relayState: no immobiliser on a ride
                        serverRideEventModel.realmGet$ts().get(slot));

                // Points are encoded with the A_LOC_EVT_RES_FILTER schema.
                byte[] encoded = avroCodec.Encode(loc_event, AV.SCHEMA.A_LOC_EVT_RES_FILTER);

                slotEvent.encodedList.add(encoded);

                slotEvent.tsList.add(
                        serverRideEventModel.realmGet$ts().get(slot)
                );

            } catch (Exception e) {
                // A point that fails to encode is left out of both tsList and encodedList, so
                // the two lists stay in step.
                Crashlytics.recordNativeException(e);
                Log.e(TAG, "timelineMigration.java::addRideToSlot - Error while encoding loc_event " +
                        e.getMessage());
            }
        }

        // The first position comes from point from even if that point failed to encode.
        slotEvent.firstLat = serverRideEventModel.realmGet$lat().get(from);
        slotEvent.firstLng = serverRideEventModel.realmGet$lng().get(from);
        // ec counts only the points that encoded, so it can be lower than to - from.
        slotEvent.ec = slotEvent.encodedList.size();


        LocationHelper.calculateStats(slotEvent);

        replaceSlot(slotEvent);

    }

    /**
     * Despite its name it never overwrites: it writes tdm only when no event of that vid has the
     * same fromTs, so a repeated run leaves earlier events as they are.
     */
    private void replaceSlot(final TimelineEventsModel tdm) {
        Helper.readWriteTimelineEvents(tdm.vid, new Helper.timelineRealmQueryCb() {
            @Override
            public void onRealmQuery(RealmQuery<TimelineEvents> realmQuery) {
                TimelineEvents existingForFromTs =
                        realmQuery.equalTo("fromTs", tdm.fromTs).findFirst();

                if (existingForFromTs == null) {
                    Helper.writeTimelineEvent(tdm.vid, tdm);
                }

            }
        });


    }


    private void sendProgress(final long dayTs) {

        // Progress is tied to a day, so an unset day sends nothing.
        if (dayTs == 0 || dayTs < 0) return;


        double percentage = 0;
        // Example: 3 of 8 rides gives 37.5, sent as 37; completed above total is capped at 100,
        // and zero total with zero completed sends 0.
        if (totalRides > 0 && completedRides <= totalRides) {
            percentage = (completedRides / totalRides) * 100;
        } else if (completedRides > totalRides) {
            percentage = 100;
        }

        try {
            Utils.sendToJS("TL_MIGRATION_PROGRESS_DATA", new JSONObject()
                    .put("day", dayTs)
                    .put("percent", Math.floor(percentage))
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendForDailyRideEval(int vid, long dayTs) {
        try {
            // toTs is the last second of the day, dayTs + 86399.
            Utils.sendToJS("EVENT_POOL_DONE", new JSONObject()
                    .put("vid", vid)
                    .put("fromTs", dayTs)
                    .put("toTs", dayTs + SECS_IN_DAY - 1)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Repair path: for each day entry, finds that vid's timeline events from fromTs onward and
     * drops points whose ts does not strictly increase.
     */
    public void startMigration(ReadableArray days, final com.facebook.react.bridge.Callback callback) {

        for (int i = 0; i < days.size(); i++) {
            ReadableMap day = days.getMap(i);

            final int vid = day.getInt("vid");
            // fromTs is read as an int, so it is expected to be in seconds-sized values that fit
            // in 32 bits.
            final int fromTs = day.getInt("fromTs");

            Helper.readWriteTimelineEvents(vid, new Helper.timelineRealmQueryCb() {
                @Override
                public void onRealmQuery(RealmQuery<TimelineEvents> realmQuery) {

                    RealmResults<TimelineEvents> timelineEvents = realmQuery.greaterThanOrEqualTo("fromTs", fromTs).findAll();

                    for (TimelineEvents timelineEvent : timelineEvents) {

                        if (timelineEvent.getTsList() == null) continue;

                        boolean fixed = false;

                        // Drop points whose ts is not strictly increasing; index stays after a removal
                        for (int i = 1; i < timelineEvent.getTsList().size(); ) {
                            Long firstEvent = timelineEvent.getTsList().get(i);
                            Long secondEvent = timelineEvent.getTsList().get(i - 1);
                            // Example: ts [10,20,15,30] loses 15 and its encoded entry, leaving
                            // [10,20,30] with ec one lower; after a removal i stays put, so the
                            // next point is compared with the same predecessor.
                            if (firstEvent <= secondEvent) {
                                fixed = true;
                                timelineEvent.getTsList().remove(i);

                                timelineEvent.getEncodedList().remove(i);
                                timelineEvent.ec = timelineEvent.getEc() - 1;
                                continue;
                            }
                            i++;
                        }

                        if (!fixed) continue;


                        // The event is rebuilt from its stored fields; avs, tps, dst and dur are
                        // copied, not recalculated after points are dropped.
                        TimelineEventsModel newEvent = new TimelineEventsModel(timelineEvent.getFromTs(), timelineEvent.getTypeList().get(0).getTypeId(), vid, timelineEvent.getToTs(),
                                timelineEvent.getFirstLat(), timelineEvent.getFirstLng(), true, timelineEvent.getFromTs());

                        newEvent.app = timelineEvent.isApp();
                        newEvent.avs = timelineEvent.getAvs();
                        newEvent.tps = timelineEvent.getTps();
                        newEvent.dst = timelineEvent.getDst();
                        newEvent.dur = timelineEvent.getDur();
                        newEvent.ec = timelineEvent.getEc();
                        newEvent.encodedList = timelineEvent.getEncodedList();
                        if (timelineEvent.getFirstLat() != null) {
                            newEvent.firstLat = timelineEvent.getFirstLat();
                        }
                        if (timelineEvent.getFirstLng() != null)
                            newEvent.firstLng = timelineEvent.getFirstLng();

                        newEvent.mang = timelineEvent.getMang();
                        newEvent.meta = timelineEvent.getMeta();
                        newEvent.oc = timelineEvent.getOc();
                        // Fresh RealmLists hold copies of the trimmed lists, replacing the
                        // encodedList reference assigned a few lines earlier.
                        newEvent.tsList = new RealmList<>();
                        newEvent.tsList.addAll(timelineEvent.getTsList());
                        newEvent.encodedList = new RealmList<>();
                        newEvent.encodedList.addAll(timelineEvent.getEncodedList());
                        newEvent.toTs = timelineEvent.getToTs();

                        // Only events that lost a point reach this update; the others were skipped
                        // by the fixed check.
                        timelineEvent.updateRealmObject(newEvent);
                    }
                }
            });
        }
        // Invoked once, after every day entry has been handed to Helper.readWriteTimelineEvents.
        callback.invoke();
    }
}
