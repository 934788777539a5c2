/*
 * Syncs vehicle timelines between a websocket, the Realm store and the React Native JS layer.
 * startTimelineJob sends each vehicle's latest stored wts, and handleTimelineEvents gathers the
 * reply into per-vehicle pools and notifications until as many ts-0 markers as vehicles have
 * arrived. getNextLocationDataFromServer then works through the vehicle queue, requesting
 * locations for each pool and then the trailing pings. LocationHandler's onLocProcessDone call
 * moves it on to the next step. The fetchingBuffer flag allows one outstanding request at a time,
 * so each send must follow a step that clears it. The other public methods read stored timeline
 * events and build battery, daily, per-minute and per-ride figures for JS callbacks and promises.
 */
package com.brabenia.timeline;

import android.util.Log;

import com.brabenia.AvroCodec;
import com.brabenia.NotifManager;
import com.brabenia.Utils;
import com.brabenia.db.Dal;
import com.brabenia.db.LocalRideEventModel;
import com.brabenia.db.NotifReadData;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerRideEventModel;
import com.brabenia.db.TimelineMigration;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.EventTypesModel;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Geofence;
import com.gartavia.schemas.Loc_Event;
import com.gartavia.schemas.PseudoEvent;
import com.gartavia.schemas.SpeedAlertEvent;
import com.gartavia.schemas.TimelineEvent;
import com.gartavia.schemas.VoltageChange;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one timeline job at a time. LocationHandler calls back into it when a pool's
 * locations or a sharing fetch have been processed.
 */
public class TLHelper implements LocationHandler.LocationHandlerCB {
    final private static String TAG = TLHelper.class.getCanonicalName();
    /**
     * Queue of vehicle ids for the running job. The head is the vehicle being worked on, and it is
     * removed only after its pools and its trailing pings have been requested.
     */
    private JSONArray vidsToProcess;
    private int currentVid;
    /**
     * True while a request is outstanding, and both send helpers drop any send made while it is
     * set. It is cleared by the two completion callbacks, by the last ts-0 marker, by
     * removeAllInMemData and by onWSDisconnect.
     */
    private boolean fetchingBuffer;
    /**
     * receivedVids counts ts-0 markers in the current timeline reply. socketId stays -1 until
     * startTimelineJob stores the job's socket.
     */
    private  int receivedVids,socketId;
    /**
     * Values for the "a" field of outgoing requests, one per request kind this class sends.
     */
    private String wsActionGetTimeLine = "getTimelineEvents";
    private String wsActionGetLocation = "getLocEvents";
    private String wsActionSharingGetLocation = "timelineSharingSubscribe";
    /**
     * Pool popped most recently in getNextLocationDataFromServer, including pools that are then
     * skipped.
     */
    EventPoolModel currPoolModel;

    /**
     * Replaced at each job start and by removeAllInMemData, which drops every pool still queued.
     */
    private EventPoolHandler eventPoolHandler;
    /**
     * Recreated per job. realTimeHandler below is created once and kept across jobs.
     */
    private LocationHandler locHandler;
    private RealTimeHandler realTimeHandler;
    private final WSComm wsComm;
    /**
     * fromTs reported in EVENT_POOL_DONE for the current pool. It is reset to 0 after each pool.
     */
    private long locationFromts;
    public interface WSComm{
        void sendJSON(int id,JSONObject json);
    }
    /**
     * Pool whose locations are being fetched. When it is null, onLocProcessDone sends no
     * EVENT_POOL_DONE and stores no wts.
     */
    EventPoolModel currentProcessingPool;
    /**
     * Per-vehicle flag, set once the trailing-pings step has run for the head vehicle. It is
     * cleared when that vehicle leaves the queue.
     */
    private boolean endPingsFetched;
    private TimelineMigration timelineMigration;
    /**
     * While true, incoming locations go to the sharing handler instead of the timeline handler.
     */
    private boolean sharingDataRequested;

    /**
     * notifArray is created here because handleTimelineEvents appends to it from the first event
     * on. vidsToProcess is set only by startTimelineJob.
     */
    public TLHelper(WSComm wsComm){
        this.socketId = -1;
        this.wsComm = wsComm;
        eventPoolHandler = new EventPoolHandler();
        locHandler = new LocationHandler(this);
        notifArray = new JSONArray();
        realTimeHandler = new RealTimeHandler();
        timelineMigration = new TimelineMigration();
    }


    public void startMigration(boolean withRealmData, Callback callback){
        timelineMigration.startMigration(withRealmData,callback);
    }


    /**
     * Wraps a payload as {"a": event, "d": parsed json}. If json does not parse, the error is
     * logged and the result carries only the "a" key.
     */
    private String getDataFormatForJS(String event, String json){
        JSONObject res = new JSONObject();
        try {
            res.put("a",event);
            res.put("d",new JSONObject(json));

        }catch (Exception e){
            Log.e(TAG, "handleBrabeniaData: ",e);
        }
        return res.toString();
    }

    /**
     * Returns the stored latest timeline wts for vid, or 0 when no NotifReadData row exists. The
     * one-element array lets the anonymous callback hand its value back to this method.
     */
    private Long getLatestTlWtsFromRealm(int vid){
        final long[] wts = {0};
        RealmHelper.read(new RealmHelper.ReadCBMulti() {
            @Override
            public void exec(Realm realm) {
                NotifReadData data = realm.where(NotifReadData.class).equalTo("vid", vid).findFirst();
                if (data != null)
                    wts[0] = data.realmGet$latestwts();
            }
        });

        return wts[0];
    }

    /**
     * Only ever raises the stored value. With 500 stored, a call with 400 leaves 500, and a call
     * with 600 stores 600. A null wts is ignored, and a missing row is created with the given wts.
     */
    static public void setLatestTlWtsInRealm(int vid,Long wts) {
        if (wts==null)
            return;
        RealmHelper.readWrite(new RealmHelper.WriteCB() {
            @Override
            public void exec(Realm realm) {
                NotifReadData data = realm.where(NotifReadData.class).equalTo("vid", vid).findFirst();
                if(data != null) {
                    if(data.realmGet$latestwts() < wts)
                        data.realmSet$latestwts(wts);

                    realm.insertOrUpdate(data);
                }else {
                    data = new NotifReadData(vid, wts);
                    realm.insertOrUpdate(data);
                }
            }
        });
    }

    /**
     * Returns the greatest toTs among the stored timeline events for vid, or 0 when there are
     * none. It is used as the point up to which locations are already held.
     */
    private long getLatestLocationTs(int vid){
        final long[] ts = {0};
        Helper.readTimelineEvents(vid, realmResults -> {
            TimelineEvents m = realmResults.sort(
                            "toTs",
                            Sort.DESCENDING).findFirst();
            if (m != null)
                ts[0] = m.getToTs();
        });

        return ts[0];
    }

    /**
     * Passes JS an array of {ts, voltLvl} for type 2001 events, sorted by toTs ascending.
     */
    public void getBatteryStats(int tid,Callback cb){
        // The window starts one calendar month before now.
        Calendar yearBackCal = Calendar.getInstance();
        yearBackCal.add(Calendar.MONTH,-1);
        Date yearBackDt = yearBackCal.getTime();
        Helper.readTimelineEvents(tid,realmResults -> {
            RealmResults<TimelineEvents> res = realmResults
                    .sort(
                            "toTs",
                            Sort.ASCENDING
                    )
                    .equalTo(
                            "typeList.typeId",
                            2001
                    )
                    .greaterThanOrEqualTo(
                            "fromTs",
                            (int)(yearBackDt.getTime()/1000)
                    ).findAll();

            WritableArray battData = new WritableNativeArray();
            for (int i = 0;i<res.size();i++){
                try {
                    // Events without meta are skipped entirely. An event whose meta decodes to
                    // another schema still yields a map, holding only ts.
                    if (res.get(i)!=null && res.get(i).getMeta() != null) {
                        WritableMap m = new WritableNativeMap();
                        m.putDouble("ts", res.get(i).getFromTs());
                        AvroCodec.DecodeResult r = new AvroCodec.DecodeResult();
                        new AvroCodec().Decode(res.get(i).getMeta(),r);
                        if (r.schema!=null && r.obj!=null
                                && r.schema.getId() == AV.SCHEMA.W_VOLTAGE_CHANGE_META.getId())
                                m.putInt("voltLvl",(Integer)((VoltageChange)r.obj).get("voltLvl"));
                        battData.pushMap(m);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            cb.invoke(battData);

        });
    }

    public interface DailyRideEventsCB{
        void onSuccess(List<TimelineEventsModel> tdm);
    }

    /**
     * Selects events that overlap the window [sdt, edt), meaning toTs > sdt and fromTs < edt,
     * sorted by fromTs. It filters out unwanted ones and hands the rest to cb once.
     */
    public void getDailyRideEvents(int vid, int sdt, int edt,DailyRideEventsCB cb){
        // An edt of 0 means one day from sdt, so sdt 86400 gives edt 172800.
        if (edt==0)
            edt = sdt+ (24*60*60);
        List<TimelineEventsModel> tdmArr = new ArrayList<>();
        int finalEdt = edt;
        Helper.readTimelineEvents(vid,new Helper.timelineRealmQueryCb() {
            @Override
            public void onRealmQuery(RealmQuery<TimelineEvents> query) {
                RealmResults<TimelineEvents> rslts = query
                        .greaterThan(
                                "toTs",
                                sdt
                        ).lessThan(
                                "fromTs",
                                finalEdt
                        ).findAll().sort("fromTs");
                for(int i=0;i<rslts.size();i++){
                    TimelineEvents tdbm = rslts.get(i);
                    // Events with no encoded locations are never passed on.
                    if(tdbm.getEncodedList().size() != 0) {
                        List<Integer> blockedRideEvents = new ArrayList<>();
                        blockedRideEvents.add(3);
                        blockedRideEvents.add(1);
                        blockedRideEvents.add(201);
                        blockedRideEvents.add(4);
                        blockedRideEvents.add(202);
                        blockedRideEvents.add(2001);
                        blockedRideEvents.add(2004);
                        blockedRideEvents.add(204);
                        blockedRideEvents.add(251);
                        blockedRideEvents.add(252);
                        blockedRideEvents.add(253);
                        blockedRideEvents.add(254);
                        // an event whose types are all blocked is kept as well
                        Iterator<EventTypes> flags = tdbm.getTypeList().iterator();
                        // Blocked types are skipped. At the first unblocked type, the event is
                        // dropped when its first location is missing or has ignition off, unless
                        // Utils.checkBrabeniaGo accepts it. Otherwise, or when no unblocked type
                        // exists, the event is kept.
                        while (true) {
                            if (flags.hasNext()) {
                                if(blockedRideEvents.contains(flags.next().getTypeId()))
                                    continue;
                                // Only the event's first location is decoded for the ignition
                                // test.
                                Loc_Event nextEvnt = LocationHelper.LocationContainer.getDecodedLocation(tdbm.getEncodedList().get(0));
                                if(nextEvnt==null || !nextEvnt.getIgnition() ) {
                                    if (!Utils.checkBrabeniaGo(vid, nextEvnt))
                                        break;
                                }
                            }
                            TimelineEventsModel tdm = null;
                            // Only the first and last results can reach past the window bounds, so
                            // only they are clipped by splitTimelineData. A null result from it
                            // drops the event.
                            if (i==0 || i==rslts.size()-1) {
                                tdm = LocationHelper.splitTimelineData(tdbm, sdt, finalEdt);
                            }else {
                                tdm = new TimelineEventsModel(vid,tdbm);
                            }
                            if (tdm!=null)
                                tdmArr.add(tdm);

                            break;
                        }
                    }
                }
                // Called once, with an empty list when nothing matched.
                cb.onSuccess(tdmArr);
            }
        });

    }


    /**
     * loc.toString() must yield JSON text, because getDataFormatForJS parses it back.
     */
    public String getRealTimeDataFormatForJS(Loc_Event loc){
        return getDataFormatForJS("rtEvent", loc.toString());
    }




    /**
     * Drops queued pools and releases the send gate. The vehicle queue and the location handler
     * are left as they are.
     */
    public void removeAllInMemData(){
        fetchingBuffer = false;
        eventPoolHandler = new EventPoolHandler();
    }

    /**
     * Sends {"a": a, "d": d} on the job socket. A call made while a request is outstanding is
     * dropped, not queued. The flag is set before sending, so only a completion path can open the
     * gate again.
     */
    private void _sendJSON(String a, JSONObject d) throws JSONException {
        if (fetchingBuffer){
            return;
        }
        fetchingBuffer = true;
        JSONObject data = new JSONObject();
        data.put("a",a).put("d",d);
        wsComm.sendJSON(socketId,data);

    }

    /**
     * Same as _sendJSON but on a caller-given socket. It shares the fetchingBuffer gate, so a
     * sharing request and a timeline job block each other.
     */
    private void _sendJSONatSharingWS(int socketId,String a, JSONObject d) throws JSONException {
        if (fetchingBuffer){
            return;
        }
        fetchingBuffer = true;
        JSONObject data = new JSONObject();
        data.put("a",a).put("d",d);
        wsComm.sendJSON(socketId,data);

    }

    /**
     * Called when a pool's locations have been processed. It reports vid, fromTs and toTs to JS
     * and stores the pool's last event wts, so the next job asks only for newer events. Then it
     * requests the next step.
     */
    @Override
    public void onLocProcessDone() {
        try {
            if (currentProcessingPool != null) {
                JSONObject ret = new JSONObject();
                ret.put("vid", currentVid).put("fromTs", locationFromts).put("toTs", currentProcessingPool.toTs);
                Utils.sendToJS("EVENT_POOL_DONE", ret);

                // Takes the last event of the pool as the newest one. Any failure in this block is
                // only logged, and the reset and advance below still run.
                TimelineEventsModel tl = currentProcessingPool.events.get(currentProcessingPool.events.size() -1);
                setLatestTlWtsInRealm(currentVid,tl.wts);
            }
        }catch (Exception e) {
            Crashlytics.recordNativeException(e);
            Log.e(TAG, "Exception in TLHelper::onLocProcessDone " + e);
        }

        // The gate must be cleared before getNextLocationDataFromServer, or its send would be
        // dropped and the job would stop.
        fetchingBuffer = false;
        currentProcessingPool = null;
        locationFromts = 0;
        getNextLocationDataFromServer();
    }

    /**
     * Tells JS the sharing locations are processed, then releases the gate and sends later
     * locations back to the timeline handler.
     */
    @Override
    public void onSharingLocProcessDone() {
        try {
            JSONObject ret = new JSONObject();
            Utils.sendToJS("TL_SHARING_LOC_PROCESSED", ret);
        }catch (Exception e) {
            Crashlytics.recordNativeException(e);
            Log.e(TAG, "Exception in TLHelper::onSharingLocProcessDone " + e);
        }

        fetchingBuffer = false;
        sharingDataRequested = false;
    }

    /**
     * Turns a pseudo event into a timeline model with null location fields and adds it to the
     * pools. It always returns true.
     */
    public boolean handlePseudoEvents(PseudoEvent e) {
        TimelineEventsModel tlEvent = new TimelineEventsModel(
                e.getTsFr(),
                e.getT(),
                e.getVid(),
                e.getTsTo(),
                null,
                null,
                false,
                e.getWts());

        eventPoolHandler.updateTimeline(tlEvent);
        return true;
    }

    /**
     * Sends the location to the sharing handler while a sharing fetch is pending, otherwise to the
     * timeline handler. It always returns true.
     */
    public boolean handleLocationData(Loc_Event r, byte[] raw, byte[] gzip) {
        if (sharingDataRequested) {
            locHandler.handleSharingLocation(r,raw,gzip);
            return true;
        }

        locHandler.handleLocation(r,raw,gzip,false);
        return true;
    }

    /**
     * Real-time locations are batched apart from the timeline job and its gate.
     */
    public boolean handleRTLocationData(Loc_Event r, byte[] raw, byte[] gzip) {
        realTimeHandler.batchRTLocation(r,raw,gzip);
        return true;
    }

    public void fetchHistory(int vid,int startTs, Callback cb) {
        realTimeHandler.fetchHistory(vid,startTs,cb);
    }
    public void fetchRideHistory(ReadableArray rides,int vid, Callback cb) {
        realTimeHandler.fetchRideHistory(rides,vid,cb);
    }

    public void flushActiveLocation(Callback cb) {
        realTimeHandler.flushActiveLocation(cb);
    }

    /**
     * Notifications gathered during one timeline reply. They are published together after the last
     * vehicle's ts-0 marker.
     */
    JSONArray notifArray;
    /**
     * A ts of 0 marks the end of one vehicle's events. Any other event becomes a notification JSON
     * and a pool entry.
     */
    public boolean handleTimelineEvents(TimelineEvent r) {
        if (r.getTs() == 0) {
            receivedVids++;
            NotifManager.updateLatestNotifWts(r);
            // Markers are counted, not matched to vids. With three vehicles, the third marker of
            // any kind publishes the notifications, sorts the pools and starts the location phase.
            if(receivedVids == vidsToProcess.length()) {
                fetchingBuffer = false;
                receivedVids = 0;
                if(notifArray.length()>0)
                    NotifManager.publishNotif(notifArray);
                notifArray = new JSONArray();
                // Pools must be sorted before getNextLocationDataFromServer pops them.
                eventPoolHandler.sortTimeline();
                getNextLocationDataFromServer();
            }
        } else {
            try {
                JSONObject j = new JSONObject()
                        .put("wts",r.getWts())
                        .put("vid", r.getVid())
                        .put("t",r.getT())
                        .put("app",r.getApp())
                        .put("ts",r.getTs())
                        .put("lat",r.getLat())
                        .put("lng",r.getLng());

                // Meta is decoded only for the speed-alert, geofence and voltage schemas. For
                // other schemas the notification carries no "meta".
                if (r.getMeta() != null){
                    AvroCodec dec = new AvroCodec();
                    AvroCodec.DecodeResult res = new AvroCodec.DecodeResult();
                    dec.Decode(r.getMeta().array(),res);
                    if (res.schema!=null && res.obj!=null) {
                        if (res.schema.getId() == AV.SCHEMA.A_REQ_SPEED_ALERT_EVENT.getId()) {
                            SpeedAlertEvent e = (SpeedAlertEvent) res.obj;
                            j.putOpt("meta", new JSONObject().put("spdLmt", e.getSpd()).put("thrshld", e.getThresh()));
                        } else if (res.schema.getId() == AV.SCHEMA.A_REQ_GEOFENCE.getId()) {
                            Geofence e = (Geofence) res.obj;
                            j.putOpt("meta", new JSONObject().put("igf", e.getIgf()).put("tid", e.getTid()));
                        }else if (res.schema.getId() == AV.SCHEMA.W_VOLTAGE_CHANGE_META.getId()) {
                            VoltageChange e = (VoltageChange) res.obj;
                            j.putOpt("meta", new JSONObject().put("voltLvl", e.get("voltLvl")).put("vid",r.getVid()));
                        }
                    }
                }

                notifArray.put(j);
            }catch (Exception e){
                Crashlytics.recordNativeException(e);
                Log.e(TAG,"handleTimelineEvents notification json error",e);
            }

            eventPoolHandler.updateTimeline(new TimelineEventsModel(r));
        }
        return true;
    }

    /**
     * True as soon as any type id passes LocationHandler.checkSplEvent. An empty list gives false.
     */
    private boolean checkForSpecialEvents(List<EventTypesModel> etm){
        for (int i = 0; i<etm.size();i++){
            if(LocationHandler.checkSplEvent(etm.get(i).typeId))
                return true;
        }
        return false;
    }

    /**
     * Moves the job one step for the head vehicle. If a pool is left, it requests that pool's
     * locations. If none is left, it requests the trailing pings once and then removes the
     * vehicle. An empty queue ends the job. Skipped steps recurse straight into the next one.
     */
    private void getNextLocationDataFromServer() {
        try {

            if (vidsToProcess.length() == 0) { //eventually all vids will be processed
                Utils.sendToJS("TIMELINE_JOB_COMPLETED", new JSONObject());
                return;
            }

            currentVid = vidsToProcess.getInt(0); //vid to be processed

            currPoolModel = eventPoolHandler.popPoolForVehicle(currentVid); //get next pool for this vid.
            // 0 when no pool is left. It is also 0 when the pool itself starts at 0, which the
            // check further down fills in.
            locationFromts = currPoolModel==null ?0:currPoolModel.fromTs;

            if(currPoolModel != null) {
                if (currPoolModel.events.size()>0) {
                    for (TimelineEventsModel tl : currPoolModel.events) {
                        // Special events are given to the location handler before the request, so
                        // they are in place when its locations arrive.
                        if (checkForSpecialEvents(tl.typeList)) {
                            locHandler.setSpecialEventInLoc(new LocationHelper.LocationContainer(tl, true));
                        }
                    }

                }

                long toTs = currPoolModel.toTs;
                long fromTs;
                long latestTs = getLatestLocationTs(currentVid);
                // Requests resume one second after the newest stored location. With latestTs 1500,
                // a pool from 2000 or from 1000 is fetched from 1501. With no stored locations the
                // pool's own fromTs is used. A pseudo-only pool that starts at or before stored
                // data is fetched from its own fromTs, here 1000.
                if (currPoolModel.fromTs > latestTs) {
                    fromTs = latestTs==0 ? currPoolModel.fromTs:latestTs+1;
                } else {
                    fromTs = currPoolModel.isPseudoOnly || latestTs==0 ? currPoolModel.fromTs: latestTs+1;

                }


                // A toTs of 0 means open-ended. Otherwise a pool already covered is skipped: toTs
                // 1400 with fromTs 1501 moves on to the next step.
                if (toTs > 0 && fromTs >= toTs) { //if from exceeds to ts
                    getNextLocationDataFromServer();
                    return;
                }

                currentProcessingPool = currPoolModel;

                if (locationFromts==0) {
                    locationFromts = fromTs;
                }

                locHandler.setProcessingPoolAttributes(locationFromts,currentVid);
                JSONObject data = new JSONObject().put("fromTs", fromTs).put("vid", currentVid);
                // toTs is sent only when both bounds are positive. Otherwise the server is asked
                // for everything after fromTs.
                if (toTs > 0 && fromTs > 0) {
                    data.put("toTs", toTs);
                }

                _sendJSON(wsActionGetLocation, data);
            } else {
                if (!endPingsFetched){
                    // Trailing pings run from just after the newest stored location up to just
                    // before the first real-time event, so the two sources do not overlap. With
                    // latest 1500 and first real-time 1600, the request is 1501 to 1599.
                    long latestTs = getLatestLocationTs(currentVid);
                    endPingsFetched = true;

                    // With no stored locations there is nothing to extend. endPingsFetched is
                    // already true, so the next call removes the vehicle.
                    if (latestTs == 0){
                        getNextLocationDataFromServer();
                        return ;
                    }
                    JSONObject data = new JSONObject().put("fromTs", latestTs + 1).put("vid", currentVid);
                    long toTs = realTimeHandler.getTsOfFirstEvent(currentVid) - 1 ;
                    // toTs is left out, making the request open-ended, when there is no real-time
                    // event or it does not lie after fromTs.
                    if (toTs>0 && toTs>(latestTs+1)){
                        data.put("toTs", toTs);
                    }

                    _sendJSON(wsActionGetLocation,data);
                }else {
                    // Both phases are done for this vehicle, so the next vehicle becomes the head.
                    vidsToProcess.remove(0);
                    endPingsFetched=false;
                    getNextLocationDataFromServer();
                }
            }
        } catch(Exception e) {
            // After a failure no request is sent from this call, so the job waits until a later
            // call moves it on.
            Crashlytics.recordNativeException(e);
            Log.e(TAG,"getNextLocationDataFromServer: ",e);
        }
    }

    /**
     * Builds {"veh": [{"vid", "wts"}, ...]}. wts is the stored latest value, or 0 for a vehicle
     * never synced, which asks for all of its events.
     */
    private JSONObject _constructTimelineReqData(JSONArray vids) throws JSONException{

        JSONArray vehArr = new JSONArray();

        for (int i=0;i<vids.length();i++) {
            int vid = vids.getInt(i);
            JSONObject veh = new JSONObject().put("vid", vid);
            veh.put("wts",getLatestTlWtsFromRealm(vid));
            vehArr.put(veh);

        }

        return new JSONObject().putOpt("veh",vehArr);
    }
    /**
     * An empty vids array does nothing. Pools and the location handler are replaced, but
     * realTimeHandler is kept. If a request is still outstanding, _sendJSON drops this one.
     */
    public void startTimelineJob(int socketId, ReadableArray vids) {
        try{
            if(vids.size()== 0)
                return;
            this.socketId = socketId;
            eventPoolHandler = new EventPoolHandler();
            locHandler = new LocationHandler(this);
            vidsToProcess = Utils.convertArrayToJson(vids);

            JSONObject data = _constructTimelineReqData(vidsToProcess);
            _sendJSON(wsActionGetTimeLine, data);

        } catch(Exception e) {
            Crashlytics.recordNativeException(e);
            Log.e(TAG,"startTimelineJob: ",e);
        }

    }

    public void fetchIgnOnDst(int vid,int sts, Callback cb) {
        cb.invoke(realTimeHandler.fetchIgnOnDst(vid,sts));
    }

    /**
     * Per-event summary for JS. Plain mode bridges the gap from the previous event into dst and
     * dur. In BrabeniaGo mode, dst and dur come from device sections and avs is a point-weighted
     * average over all sections seen so far.
     */
    public void fetchTimelineData(int vid,double fromTs, double toTs,Callback cb) {
        // BrabeniaGo mode is decided once per call, not per event.
        DailyRideEventsCB dailyCb = new DailyRideEventsCB() {
            @Override
            public void onSuccess(List<TimelineEventsModel> tdmArr) {
                if(tdmArr.size()==0 ) {
                    cb.invoke(new WritableNativeArray());
                    return;
                }
                boolean useBrabeniaGo = Utils.checkBrabeniaGo(vid,null);
                WritableArray timelineEvents = new WritableNativeArray();

                TimelineEventsModel prevTlEvent = null;

               double totalSpd = 0;
               int totalSpdCount = 0;
                for(int i = 0; i<tdmArr.size(); i++){
                    TimelineEventsModel timelineEvent = tdmArr.get(i);
                    long runningTime = 0;
                    double drvngDst = 0;

                    if(useBrabeniaGo) {
                        Dal.RideData rideData = new Dal.RideData(true);
                        // Fills the sections of this single event. Its running time and distance
                        // are the sums over those sections.
                        rideData.fillDeviceRideData(Dal.SPEED_WINDOWS, timelineEvent, rideData.sectionDiffMins, false, true);

                        for(Dal.SectionStructure section: rideData.sections) {
                            runningTime += section.runningTime;
                            drvngDst += section.dst;
                            // Totals are never reset between events. For example, sections of avs
                            // 20 over 10 points and then avs 40 over 30 points give the second
                            // event (200 + 1200) / 40 = 35.
                            totalSpd += section.avs * section.spd.size();
                            totalSpdCount += section.spd.size();
                        }
                    }

                    double btwDst = 0;
                    double btwTm = 0;
                    // This check runs after the BrabeniaGo totals, so the sections of a skipped
                    // event still count toward later avs. prevTlEvent is not moved to a skipped
                    // event.
                    if(timelineEvent.toTs > toTs)
                        continue;

                    WritableMap record = new WritableNativeMap();
                    if(prevTlEvent != null){
                        Loc_Event evnt = null;
                        // Walks back from the previous event's last location to the newest one
                        // that has a latitude.
                        int pntr = prevTlEvent.encodedList.size() - 1;
                        while (pntr>=0) {
                            evnt = LocationHelper.LocationContainer.getDecodedLocation(prevTlEvent.encodedList.get(pntr));
                            if (evnt != null && evnt.getLat() != null) break;
                            pntr--;
                        }

                        // Only bridges the gap when the next event has a first position that is
                        // non-null and non-zero.
                        if (evnt != null && evnt.getLat() != null && timelineEvent.firstLat != null && timelineEvent.firstLng != null &&
                                timelineEvent.firstLat != 0d && timelineEvent.firstLng != 0d) {
                            btwDst = RealmHelper.sphericalCosinus(evnt.getLat(), evnt.getLng(), timelineEvent.firstLat, timelineEvent.firstLng);
                            btwTm = timelineEvent.fromTs - prevTlEvent.toTs;
                            // Metres per second times 3.6 gives km/h. 2000 m over 400 s is 18 km/h
                            // and is kept. 100 m over 600 s is 0.6 km/h, so the gap is dropped, as
                            // is anything over 250.
                            double curFlyAvs = (btwDst/btwTm)*3.6;
                            if (curFlyAvs<5 || curFlyAvs > 250){
                                btwDst = 0d;
                                btwTm = 0d;
                            }

                        }
                    }
                    record.putDouble("fromTs", timelineEvent.fromTs);
                    record.putDouble("toTs", timelineEvent.toTs);
                    record.putDouble("dst", useBrabeniaGo ? drvngDst:timelineEvent.dst+btwDst);
                    record.putDouble("dur", useBrabeniaGo ? runningTime:timelineEvent.dur + btwTm);
                    record.putDouble("tps", timelineEvent.tps);
                    record.putDouble("mang", timelineEvent.mang);
                    // In plain mode avs is distance over duration as stored. Unlike the gap check
                    // it is not multiplied by 3.6.
                    record.putDouble("avs", useBrabeniaGo ? totalSpd/totalSpdCount:(timelineEvent.dst+btwDst)/ (timelineEvent.dur + btwTm));
                    record.putDouble("runningTime", runningTime);
                    timelineEvents.pushMap(record);

                    prevTlEvent = timelineEvent;
                }
                    cb.invoke(timelineEvents);

            }
        };

        // The window comes from the JS doubles cast to int seconds. The query runs on the helper
        // held in Module.tlHelper.
        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid,(int)fromTs,(int)toTs,dailyCb);

    }

    /**
     * If a stored event lies within [tsFr, tsTo], cb gets true and nothing is fetched. Otherwise
     * the locations are requested over the sharing socket with the token, and cb gets false.
     */
    public void getSharingLocationData(int socketId,int vid,double tsFr,double tsTo,String token,Callback cb) {

        Helper.readTimelineEvents( vid, new Helper.timelineRealmQueryCb() {
            @Override
            public void onRealmQuery(RealmQuery<TimelineEvents> query) {
                // The JS doubles are cut to whole seconds before the query.
                TimelineEvents tl = query.greaterThanOrEqualTo(
                        "fromTs",
                        (long)tsFr)
                        .lessThanOrEqualTo("toTs", (long) tsTo).findFirst();

                if (tl == null) {
                    try {
                        // While a timeline job holds the gate this returns early, and cb is never
                        // invoked.
                        if (fetchingBuffer){
                            Log.e(TAG, "getSharingLocationData: cannot fetch sharing location due to ongoing timeline job");
                            return;
                        }


                        // Set before the send, so incoming locations go to the sharing handler
                        // until onSharingLocProcessDone.
                        sharingDataRequested = true;
                        // locations fetched with a share token are written as a shared slot
                        LocationHandler.sharingEventType = 2004; //SHARING_PUBLIC_TRIGGER
                        _sendJSONatSharingWS(socketId,wsActionSharingGetLocation,new JSONObject().put("tkn",token).put("appVersion",1000400));
                        // false means the data is being fetched. Its arrival is announced
                        // separately by TL_SHARING_LOC_PROCESSED.
                        cb.invoke(false);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }else {
                    cb.invoke(true);
                }
            }
        });
    }

    /**
     * Passes JS the newest event by fromTs that has neither type 1001 nor type 2004, or an empty
     * map if none exists.
     */
    public void getLatestNotif(int vid,Callback cb) {
        Helper.readTimelineEvents(vid,new Helper.timelineRealmQueryCb() {
            @Override
            public void onRealmQuery(RealmQuery<TimelineEvents> query) {
                TimelineEvents tl = query.sort("fromTs", Sort.DESCENDING)
                        .notEqualTo("typeList.typeId",1001)
                        .notEqualTo("typeList.typeId",2004)
                        .findFirst();
                WritableMap data = new WritableNativeMap();
                if (tl!=null) {
                    data.putDouble("fromTs",tl.getFromTs());
                    if (tl.getFirstLat()!=null)
                        data.putDouble("firstLat",tl.getFirstLat());
                    if (tl.getFirstLng()!=null)
                        data.putDouble("firstLng",tl.getFirstLng());

                    data.putDouble("dst",tl.getDst());
                    data.putDouble("dur",tl.getDur());
                    data.putDouble("toTs",tl.getToTs());

                    List<EventTypes> evntList = tl.getTypeList();
                    for (int i = 0;i< evntList.size();i++){
                        int typ = evntList.get(i).getTypeId();
                        // "typ" is overwritten for each type, so the map keeps the last type in
                        // the list.
                        data.putInt("typ",typ);
                        // For type 2001 the voltage level from the decoded meta goes into "meta".
                        if (typ == 2001){
                            try {
                                AvroCodec.DecodeResult result = new AvroCodec.DecodeResult();
                                new AvroCodec().Decode(tl.getMeta(),result);
                                if (result.schema!=null && result.obj!=null
                                        && result.schema.getId() ==  AV.SCHEMA.W_VOLTAGE_CHANGE_META.getId()) {
                                    data.putInt("meta", ((VoltageChange)result.obj).getVoltLvl());
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
                cb.invoke(data);
            }
        });
    }

    /**
     * Walks the given rides in order and emits a stat roughly each minute. Entries with src 1 are
     * read from server rides and src 2 from local rides, by ride id idx. Any other src is ignored.
     */
    public void processAoDayStatsByMinute(ReadableArray rideEvents, ReadableMap fuelData, Callback cb){
        // Maps are used as mutable holders because the Realm callbacks cannot assign locals. Both
        // carry over from one ride to the next.
        HashMap<String, Double> prevPoint = new HashMap<String, Double>(){{
            put("ts", 0.0);
            put("lat", 0.0);
            put("lng", 0.0);
        }};
        HashMap<String, Double> prevStats = new HashMap<String, Double>(){{
            put("firstTs", 0.0);
            put("distance", 0.0);
            put("duration", 0.0);
            put("topSpeed", 0.0);
        }};
        WritableArray stats = new WritableNativeArray();
        // Because firstTs starts at 0, the first point with ts above 60 closes a bucket at once
        // and then becomes the start of the next one.
        for (int i = 0; i != rideEvents.size(); i++) {
            ReadableMap event = rideEvents.getMap(i);
            int src = event.getInt("src");
            long idx = (long)event.getDouble("idx");
            // server events
            if (src == 1) {
                RealmHelper.read(ServerRideEventModel.class, new RealmHelper.ReadCB<ServerRideEventModel>() {
                    @Override
                    public void onQueryBuild(RealmQuery<ServerRideEventModel> query) {
                        query.equalTo("rideid", idx);
                    }

                    @Override
                    public void onResultAvailable(RealmResults<ServerRideEventModel> realmResults) {
                        ServerRideEventModel rideEvent = realmResults.size()>0 ? realmResults.first():null;
                        if (rideEvent != null) {
                            // Stored speeds are used only when there is exactly one per point.
                            // Otherwise speed comes from the previous point, and the first point
                            // of a ride gets 0.
                            boolean hasSpd = rideEvent.realmGet$spd() != null && rideEvent.realmGet$spd().size() == rideEvent.realmGet$ec();
                            for (int i = 0; i < rideEvent.realmGet$ec(); i += 1) {
                                double ts = rideEvent.realmGet$ts().get(i);
                                double lat = rideEvent.realmGet$lat().get(i), lng = rideEvent.realmGet$lng().get(i);
                                double prevTs = prevPoint.get("ts"), prevLat = prevPoint.get("lat"), prevLng = prevPoint.get("lng");
                                double speed = hasSpd ? rideEvent.realmGet$spd().get(i): (i > 0 ? Dal.getSpeed(lat, lng, prevLat, prevLng, ts - prevTs): 0);
                                double distance = prevStats.get("distance"), duration = prevStats.get("duration"), topSpeed = prevStats.get("topSpeed"), firstTs = prevStats.get("firstTs");
                                // Distance and duration grow only between two points of the same
                                // ride that both have non-zero coordinates.
                                if (i > 0 && prevLat != 0.0 && prevLng != 0.0 && lat != 0.0 && lng != 0.0) {
                                    distance += RealmHelper.sphericalCosinus(prevLat, prevLng, lat, lng);
                                    duration += ts - prevTs;
                                }
                                topSpeed = speed > topSpeed ? speed: topSpeed;

                                // The first point of a ride bridges from the last point of the
                                // ride before, if that gap works out between 5 and 250 km/h.
                                if (i == 0 && prevLat != 0.0 && prevLng != 0.0) {
                                    double btwnDst = RealmHelper.sphericalCosinus(prevLat, prevLng, lat, lng);
                                    double btwnTm = ts - prevTs;
                                    double curFlyAvs = btwnDst/ btwnTm *3.6;
                                    if (curFlyAvs>5 && curFlyAvs < 250){
                                        distance += btwnDst;
                                        duration += btwnTm;
                                    }
                                }
                                prevPoint.put("ts", ts);
                                prevPoint.put("lat", lat);
                                prevPoint.put("lng", lng);
                                prevStats.put("distance", distance);
                                prevStats.put("duration", duration);
                                prevStats.put("topSpeed", topSpeed);
                                
                                // A bucket closes once a point lies more than 60 s after its
                                // start, or at a ride's last point. Distance and duration are not
                                // reset, so each stat carries running totals. Only the start and
                                // top speed restart.
                                if (ts > 60 + firstTs || i == rideEvent.realmGet$ec() - 1) {
                                    WritableMap stat = new WritableNativeMap();
                                    stat.putDouble("distance", distance);
                                    stat.putDouble("duration", duration);
                                    stat.putDouble("speed", topSpeed);
                                    stat.putDouble("fromTs", firstTs);
                                    stat.putDouble("toTs", ts);
                                    if (fuelData.hasKey("mlg") && !fuelData.isNull("mlg")) {
                                        // Distance in km divided by mileage gives consumption, and
                                        // that times the rate gives spending. 12000 m with mlg 15
                                        // gives 0.8, and with frate 100 gives 80.
                                        double fc = distance / 1000 / fuelData.getDouble("mlg");
                                        stat.putDouble("fuelConsumption", fc);
                                        if (fuelData.hasKey("frate") && !fuelData.isNull("frate")) {
                                            stat.putDouble("fuelSpending", fc * fuelData.getDouble("frate"));
                                        }
                                    }
                                    if (fuelData.hasKey("carbonEmissionPerKm")) {
                                        stat.putDouble("emissionSaved", fuelData.getDouble("carbonEmissionPerKm") * (distance / 1000));
                                    }
                                    if (fuelData.hasKey("fuelSavedPerKm")) {
                                        stat.putDouble("fcSaving", fuelData.getDouble("fuelSavedPerKm") * (distance / 1000));
                                    }
                                    
                                    // The next bucket starts at this point's ts.
                                    prevStats.put("firstTs", ts);
                                    prevStats.put("topSpeed", 0.0);
                                    stats.pushMap(stat);
                                }
                            }
                        }
                    }
                });

            } else if (src == 2) {
                // local events
                RealmHelper.read(LocalRideEventModel.class, new RealmHelper.ReadCB<LocalRideEventModel>() {
                    @Override
                    public void onQueryBuild(RealmQuery<LocalRideEventModel> query) {
                        query.equalTo("rideid", idx);
                    }

                    @Override
                    public void onResultAvailable(RealmResults<LocalRideEventModel> realmResults) {
                        LocalRideEventModel rideEvent = realmResults.size()>0 ? realmResults.first():null;
                        if (rideEvent != null) {
                            boolean hasSpd = rideEvent.realmGet$spd() != null && rideEvent.realmGet$spd().size() == rideEvent.realmGet$ec();
                            for (int i = 0; i < rideEvent.realmGet$ec(); i += 1) {
                                double ts = rideEvent.realmGet$ts().get(i);
                                double lat = rideEvent.realmGet$lat().get(i), lng = rideEvent.realmGet$lng().get(i);
                                double prevTs = prevPoint.get("ts"), prevLat = prevPoint.get("lat"), prevLng = prevPoint.get("lng");
                                double speed = hasSpd ? rideEvent.realmGet$spd().get(i): (i > 0 ? Dal.getSpeed(lat, lng, prevLat, prevLng, ts - prevTs): 0);
                                double distance = prevStats.get("distance"), duration = prevStats.get("duration"), topSpeed = prevStats.get("topSpeed"), firstTs = prevStats.get("firstTs");
                                if (i > 0 && prevLat != 0.0 && prevLng != 0.0 && lat != 0.0 && lng != 0.0) {
                                    distance += RealmHelper.sphericalCosinus(prevLat, prevLng, lat, lng);
                                    duration += ts - prevTs;
                                }
                                topSpeed = speed > topSpeed ? speed: topSpeed;
                                
                                if (i == 0 && prevLat != 0.0 && prevLng != 0.0) {
                                    double btwnDst = RealmHelper.sphericalCosinus(prevLat, prevLng, lat, lng);
                                    double btwnTm = ts - prevTs;
                                    double curFlyAvs = btwnDst/ btwnTm *3.6;
                                    if (curFlyAvs>5 && curFlyAvs < 250){
                                        distance += btwnDst;
                                        duration += btwnTm;
                                    }
                                }
                                prevPoint.put("ts", ts);
                                prevPoint.put("lat", lat);
                                prevPoint.put("lng", lng);
                                prevStats.put("distance", distance);
                                prevStats.put("duration", duration);
                                prevStats.put("topSpeed", topSpeed);
                                
                                // Same bucket close as the server branch, more than 60 s after the
                                // start or at the last point. The totals carry over here too.
                                if (ts > 60 + firstTs || i == rideEvent.realmGet$ec() - 1) {
                                    WritableMap stat = new WritableNativeMap();
                                    stat.putDouble("distance", distance);
                                    stat.putDouble("duration", duration);
                                    stat.putDouble("speed", topSpeed);
                                    stat.putDouble("fromTs", firstTs);
                                    stat.putDouble("toTs", ts);
                                    if (fuelData.hasKey("mlg") && !fuelData.isNull("mlg")) {
                                        double fc = distance / 1000 / fuelData.getDouble("mlg");
                                        stat.putDouble("fuelConsumption", fc);
                                        if (fuelData.hasKey("frate") && !fuelData.isNull("frate")) {
                                            stat.putDouble("fuelSpending", fc * fuelData.getDouble("frate"));
                                        }
                                    }
                                    if (fuelData.hasKey("carbonEmissionPerKm")) {
                                        stat.putDouble("emissionSaved", fuelData.getDouble("carbonEmissionPerKm") * (distance / 1000));
                                    }
                                    if (fuelData.hasKey("fuelSavedPerKm")) {
                                        stat.putDouble("fcSaving", fuelData.getDouble("fuelSavedPerKm") * (distance / 1000));
                                    }
                                    
                                    prevStats.put("firstTs", ts);
                                    prevStats.put("topSpeed", 0.0);
                                    stats.pushMap(stat);
                                }
                            }
                        }
                    }
                });
            }
        }
        cb.invoke(stats);
    }

    /**
     * Per-minute stats from the decoded locations of the day's ride events, in the same shape as
     * processAoDayStatsByMinute. Speed is read from each location. An empty day invokes cb with no
     * arguments.
     */
    public void processDeviceDayStatsByMinute(int vid, int startTs, int endTs, ReadableMap fuelData, Callback cb) {
        DailyRideEventsCB dailyCb = (List<TimelineEventsModel> tdmArr) -> {
            if(tdmArr.size()==0 ) {
                cb.invoke();
                return;
            }
            WritableArray stats = new WritableNativeArray();
            double btwDst = 0, curDst = 0.0, curDur = 0.0, curTps = 0.0, curFTs = 0.0, prevTs = 0.0, prevLat = 0.0, prevLng = 0.0;
            for (TimelineEventsModel tem: tdmArr) {
                for (int pntr = 0; pntr < tem.encodedList.size(); pntr++) {
                    Loc_Event evnt = LocationHelper.LocationContainer.getDecodedLocation(tem.encodedList.get(pntr));
                    // Locations without a latitude are skipped. The previous-point values then
                    // stay those of the last usable one.
                    if (evnt==null || evnt.getLat() == null) continue;
                    double lat = evnt.getLat(), lng = evnt.getLng();
                    long ts = evnt.getTs();
                    // pntr > 0 limits this to points inside one event. The step between events is
                    // handled by the bridging branch below.
                    if (pntr > 0 && prevLat != 0.0 && prevLng != 0.0 && lat != 0.0 && lng != 0.0) {
                        curDst += RealmHelper.sphericalCosinus(prevLat, prevLng, lat, lng);
                        curDur += ts - prevTs;
                    }
                    double spd = (double)evnt.getSpd().floatValue();
                    curTps = spd > curTps ? spd: curTps;
                    // The first location of an event bridges from the previous event's last point
                    // when the gap is between 5 and 250 km/h. Its time counts only if ignition or
                    // motion is on.
                    if (pntr == 0 && prevLat != 0.0 && prevLng != 0.0) {
                        btwDst = RealmHelper.sphericalCosinus(prevLat, prevLng, lat, lng);
                        double btwnTm = ts - prevTs;
                        double curFlyAvs = btwDst / btwnTm * 3.6;
                        if (curFlyAvs>5 && curFlyAvs < 250){
                            curDst += btwDst;
                            curDur = (evnt.getIgnition() || evnt.getMotion()) ? curDur + btwnTm: curDur;
                        }
                    }
                    prevTs = ts;
                    // The first usable location starts the first bucket.
                    curFTs = curFTs == 0 ? prevTs: curFTs;
                    // The close rule matches the other per-minute method. curDst and curDur keep
                    // running, and only the start and top speed restart.
                    if (prevTs > (60 + curFTs) || pntr == tem.encodedList.size() - 1) {
                        WritableMap stat = new WritableNativeMap();
                        stat.putDouble("distance", curDst);
                        stat.putDouble("duration", curDur);
                        stat.putDouble("speed", curTps);
                        stat.putDouble("fromTs", curFTs);
                        stat.putDouble("toTs", prevTs);
                        if (fuelData.hasKey("mlg") && !fuelData.isNull("mlg")) {
                            double fc = curDst / 1000 / fuelData.getDouble("mlg");
                            stat.putDouble("fuelConsumption", fc);
                            if (fuelData.hasKey("frate") && !fuelData.isNull("frate")) {
                                stat.putDouble("fuelSpending", fc * fuelData.getDouble("frate"));
                            }
                        }
                        if (fuelData.hasKey("carbonEmissionPerKm")) {
                            stat.putDouble("emissionSaved", fuelData.getDouble("carbonEmissionPerKm") * (curDst / 1000));
                        }
                        if (fuelData.hasKey("fuelSavedPerKm")) {
                            stat.putDouble("fcSaving", fuelData.getDouble("fuelSavedPerKm") * (curDst / 1000));
                        }
                        curFTs = prevTs;
                        curTps = 0;
                        stats.pushMap(stat);
                    }
                    // Position is updated after the bucket check, unlike prevTs, which is set
                    // above.
                    prevLat = lat;
                    prevLng = lng;
                }
            }
            cb.invoke(stats);
        };

        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, startTs, endTs, dailyCb);
    }


    /**
     * Joins each section to the one before when it starts less than sectionDiffMins minutes after
     * that one ends. Sections from the input list are changed in place.
     */
    public static List<Dal.SectionStructure> getMergedSections(List<Dal.SectionStructure> sections,int sectionDiffMins) {

        Dal.SectionStructure prevSection = null;
        List<Dal.SectionStructure> finalSections = new ArrayList<>();
        for (Dal.SectionStructure section : sections) {

            // The previous end is its ts at count - 1. With sectionDiffMins 2 the limit is 120 s,
            // so a section ending at 1000 merges with one starting at 1100.
            if(prevSection!=null &&
                    (section.ts.get(0) - prevSection.ts.get(prevSection.count - 1) < (sectionDiffMins*60L)) ) {
                // merge continuous events
                finalSections.remove(finalSections.size()-1);
                prevSection.dur += section.dur;
                prevSection.dst += section.dst;
                prevSection.tps = Math.max(prevSection.tps,section.tps);
                prevSection.count += section.count;
                prevSection.ts.addAll(section.ts);
                // Recomputed in km/h from merged totals. Merging 3000 m over 600 s with 2000 m
                // over 400 s gives 5 km over 1000 s, which is 18 km/h.
                prevSection.avs = (prevSection.dst / 1000.0) / (prevSection.dur / 3600.0);
                prevSection.mang = Math.max(prevSection.mang,section.mang);
                prevSection.typeList.addAll(section.typeList);
            }else {
                prevSection =section;
            }

            // After a merge the grown section replaces its own removed entry, so each run of
            // merged sections appears once.
            finalSections.add(prevSection);
        }

        return finalSections;
    }
    
    /**
     * Splits the day's locations into rides by speed. Output times are in milliseconds, avs is in
     * km/h and runningTime counts only moving intervals.
     */
    public void getRidewiseStatsWL(int vid, int startTs, int endTs, Promise promise) {
        DailyRideEventsCB dailyCb = (List<TimelineEventsModel> tdmArr) -> {

            if(tdmArr.isEmpty()) {
                promise.resolve(new WritableNativeArray());
                return;
            }
            WritableArray ridewiseStats = new WritableNativeArray();
            double totalDst = 0.0;
            double maxAvs = 0.0;
            double totalRunningTime = 0.0;
            Loc_Event prevPt = null;
            Loc_Event idlePt = null;
            double sTs = 0.0;
            Double pLat = null;
            Double pLng = null;

            for (TimelineEventsModel tem: tdmArr) {
                for (int pntr = 0; pntr < tem.encodedList.size(); pntr++) {
                    Loc_Event evnt = LocationHelper.LocationContainer.getDecodedLocation(tem.encodedList.get(pntr));
                    if (evnt == null) continue;

                    // idlePt marks the first point of the current run of zero speed. Any positive
                    // speed clears it.
                    if(idlePt == null && evnt.getSpd() == 0) {
                        idlePt = evnt;
                    } else if (evnt.getSpd() > 0) {
                        idlePt = null;
                    }

                    // A ride starts at a speed above 5. Once started, any positive speed keeps
                    // adding to it.
                    if(evnt.getSpd() > 5 || (sTs > 0 && evnt.getSpd()!=null && evnt.getSpd() > 0)) {
                        sTs = sTs == 0 ? evnt.getTs() : sTs;
                        maxAvs = (maxAvs < evnt.getSpd()) ? evnt.getSpd() : maxAvs;
                        // Running time counts an interval only if the point before it was moving.
                        if (prevPt != null && prevPt.getSpd()!= null && prevPt.getSpd() > 0) {
                            totalRunningTime += (evnt.getTs() - prevPt.getTs());
                        }

                        // Distance adds only between moving points with coordinates. pLat and pLng
                        // are not cleared when a ride closes, so the next ride's first moving
                        // point adds the distance from the previous ride's last one.
                        if(evnt.getLat()!=null && evnt.getLng()!=null) {
                            if(pLat!=null && pLng!=null){
                                totalDst += RealmHelper.sphericalCosinus(pLat,pLng,evnt.getLat(),evnt.getLng());
                            }
                            pLat = evnt.getLat();
                            pLng = evnt.getLng();

                        }

                    }


                    if(sTs>0 && evnt.getSpd() == 0) {

                        // A ride closes when a zero-speed point comes more than 120 s after the
                        // point before it during a stop. With the stop starting at 1000, previous
                        // point 1050 and current 1200, the gap is 150, so the ride ends at 1000.
                        if(idlePt != null && (evnt.getTs() - prevPt.getTs())>120) {
                            double rideEndTs = idlePt.getTs();
                            double dur = idlePt.getTs() - sTs;
                            // m/s times 3.6 gives km/h: 6000 m over 600 s is 36 km/h. A zero
                            // distance or duration gives 0.
                            double avs = totalDst > 0 && dur > 0 ? totalDst/dur*3.6 : 0;

                            WritableMap keyValues = new WritableNativeMap();
                            // Seconds are scaled to milliseconds for JS.
                            keyValues.putDouble("fromTs",sTs*1000);
                            keyValues.putDouble("toTs",rideEndTs*1000);
                            keyValues.putDouble("tps",maxAvs);
                            keyValues.putDouble("avs",avs);
                            keyValues.putDouble("dur",dur);
                            keyValues.putDouble("dst",totalDst);
                            keyValues.putDouble("runningTime",totalRunningTime);
                            ridewiseStats.pushMap(keyValues);
                            maxAvs = 0.0;
                            totalDst = 0.0;
                            sTs = 0.0;
                            totalRunningTime = 0;
                        }
                    }
                    prevPt = evnt;
                }
            }

            // A ride still open at the end of the data closes at the last decoded point.
            if(sTs > 0) {
                double rideEndTs = prevPt.getTs();
                double dur = prevPt.getTs() - sTs;
                double avs = totalDst > 0 && dur > 0 ? totalDst / dur * 3.6 : 0;

                WritableMap keyValues = new WritableNativeMap();
                keyValues.putDouble("fromTs",sTs*1000);
                keyValues.putDouble("toTs",rideEndTs*1000);
                keyValues.putDouble("tps",maxAvs);
                keyValues.putDouble("avs",avs);
                keyValues.putDouble("dur",dur);
                keyValues.putDouble("dst",totalDst);
                keyValues.putDouble("runningTime",totalRunningTime);
                ridewiseStats.pushMap(keyValues);
            }

            promise.resolve(ridewiseStats);
        };

        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, startTs, endTs, dailyCb);
    }

    /**
     * Per-ride stats from Dal sections of all the day's events, with gaps under two minutes
     * merged. Times are sent in milliseconds.
     */
    public void getRidewiseStatsTL(int vid, int startTs, int endTs, Promise promise) {
        DailyRideEventsCB dailyCb = (List<TimelineEventsModel> tdmArr) -> {

            WritableArray ridewiseStats = new WritableNativeArray();
            if(tdmArr.isEmpty()) {
                promise.resolve(ridewiseStats);
                return;
            }

            Dal.RideData rideData = new Dal.RideData(true);

            for (TimelineEventsModel tem: tdmArr) {
                rideData.fillDeviceRideData(null, tem, 2, false,false);
            }

            // Must match the 2-minute gap passed to fillDeviceRideData above.
            List<Dal.SectionStructure> sections = getMergedSections(rideData.sections,2);
            //send ridewise stats to js
            for(Dal.SectionStructure section: sections) {
                WritableMap keyValues = new WritableNativeMap();
                keyValues.putDouble("fromTs",section.ts.get(0)*1000);
                keyValues.putDouble("toTs",section.ts.get(section.count-1)*1000);
                keyValues.putDouble("tps",section.tps);
                keyValues.putDouble("dst",section.dst);
                keyValues.putDouble("dur",section.dur);
                // m/s times 3.6 gives km/h: 9000 m over 900 s is 36 km/h.
                keyValues.putDouble("avs",(section.dst * 3.6) / section.dur);
                ridewiseStats.pushMap(keyValues);
            }

            promise.resolve(ridewiseStats);
        };

        com.brabenia.ws.Module.tlHelper.getDailyRideEvents(vid, startTs, endTs, dailyCb);
    }
    
    public void startMigration(ReadableArray vids, Callback cb) {
        timelineMigration.startMigration(vids,cb);
    }

    /**
     * Only opens the send gate. The lost request is not resent and the vehicle queue is kept, so
     * the job goes on only when a later step sends.
     */
    public void onWSDisconnect() {
        fetchingBuffer = false;
    }
}
