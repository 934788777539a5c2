package com.brabenia.timeline;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brabenia.AvroCodec;
import com.brabenia.Constants;
import com.brabenia.Utils;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.EventTypesModel;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All instances share one started HandlerThread, so processing tasks from every instance run one
 * at a time in posting order.
 */
public class LocationHandler {
   private final String TAG = LocationHandler.class.getCanonicalName();

    // variables for separate handlerThreads for enqueuing of locations and data processing
    private final static HandlerThread locHandlerThread = new HandlerThread("LOCPROCESS", android.os.Process.THREAD_PRIORITY_AUDIO) {{
        start();
    }};

    private final Handler locHandler;
    private List<LocationHelper.LocationContainer> locEvtList = new ArrayList<>();

    private List<LocationHelper.LocationContainer> sharingLocEvtList = new ArrayList<>();

    //values for location processing
    private long poolFromTs = 0;
    private int poolVid = 0;

    public static int sharingEventType = -1;

    //variable that facilitates encoding of location
    private final AvroCodec ac = new AvroCodec();

    private LocationHandlerCB lhcb;
    public interface LocationHandlerCB{
        void onLocProcessDone();
        void onSharingLocProcessDone();
    }
    LocationHandler(LocationHandlerCB cb) {
        lhcb = cb;
        locHandler = new Handler(locHandlerThread.getLooper());
    }

    /**
     * This resets the pool so the next batch appends to the latest slot unless new pool attributes
     * are set.
     */
    private void locProcessDone(){
        poolFromTs = 0;
        poolVid = 0;
        lhcb.onLocProcessDone();
    }

    /**
     * on splEvtChk it gives callback after processing all locations
     * @param locEvt location event, a timestamp of 0 marks the end of the batch
     * @param encoded encoded location
     * @param encodedAlt alternate encoded location
     * @param splEvtChk process the collected locations right away
     */
    void handleLocation(Loc_Event locEvt, byte[] encoded, byte[] encodedAlt, boolean splEvtChk) {
        if (splEvtChk) {
            enqueueLocProcessingTask();
            return;
        }

        // A timestamp of 0 ends the batch. An empty batch skips the handler, so onLocProcessDone
        // then runs on the caller's thread.
        if(locEvt.getTs() == 0 ) {
            //to make sure locProcessing does not happen because we flush location data to get timeline data in location list before we clear data in relevant callbacks
            if(locEvtList.size() == 0) {
                locProcessDone();
            }else{
                enqueueLocProcessingTask();
            }
        }else{
            locEvtList.add(new LocationHelper.LocationContainer(locEvt, encoded, encodedAlt));
        }
    }

    public void handleSharingLocation(Loc_Event locEvt, byte[] encoded, byte[] encodedAlt){
        if(!(locEvt.getTs() ==0)){
            sharingLocEvtList.add(new LocationHelper.LocationContainer(locEvt, encoded, encodedAlt));
        }else{
            // The collected list is detached before posting, so sharing points that arrive later
            // go into a new batch.
            final List<LocationHelper.LocationContainer> sharingLocEvtListCopy = sharingLocEvtList;
            sharingLocEvtList = new ArrayList<>();

            Collections.sort(sharingLocEvtListCopy, LocationHelper.ascendingCompLoc);

            locHandler.post(new Runnable() {
                @Override
                public void run() {

                    // An empty sharing batch writes nothing and sends no callback.
                    if(sharingLocEvtListCopy.size() == 0){
                        return;
                    }

                    Loc_Event firstLoc = sharingLocEvtListCopy.get(0).loc_event;//first location of sharingLocEvtList
                    Loc_Event lastLoc = sharingLocEvtListCopy.get(sharingLocEvtListCopy.size() - 1).loc_event;//last location of sharingLocEvtList

                    // The vid comes from the end-of-batch marker, and the slot type is the static
                    // sharingEventType, set by TLHelper.getSharingLocationData.
                    TimelineEventsModel tdm = new TimelineEventsModel(firstLoc.getTs(), sharingEventType, locEvt.getVid(),lastLoc.getTs(), firstLoc.getLat(), firstLoc.getLng(), true, null);

                    LocationHelper.fillSlot(tdm, null, sharingLocEvtListCopy);

                    Helper.writeTimelineEvent(tdm.vid, tdm);

                    lhcb.onSharingLocProcessDone();
                }
            });
        }
    }

    /**
     * enqueue location processing task for the collected locations. The list is detached before
     * posting, so locations that arrive later go into a new batch.
     */
    private void enqueueLocProcessingTask() {
        final List<LocationHelper.LocationContainer> locList = locEvtList;
        locEvtList = new ArrayList<>();
        //process the locations on the location handler thread
        locHandler.post(new Runnable() {
            @Override
            public void run() {
                initDataProcessing(locList);
            }
        });
    }


    /**
     * function add timeline data to the point passed
     *
     * @param locList List of locations to enqueue for processing
     */
    private void initDataProcessing(final List<LocationHelper.LocationContainer> locList) {

        // Re-evaluation runs only when both pool values are non-zero. locProcessDone resets them
        // to 0 after every run, so each re-evaluation needs a fresh setProcessingPoolAttributes
        // call.
        if (poolFromTs != 0 && poolVid != 0) {//revaluate
            //for event generation
            final EventGenerator evtGen = new EventGenerator();
            evtGen.generateEventIndexMapping();
            final boolean isFirstEventgenerated[] = {false};

            Helper.readWriteTimelineEvents(poolVid, new Helper.timelineRealmQueryCb() {
                @Override
                public void onRealmQuery(RealmQuery<TimelineEvents> realmQuery) {
                    //get timelineEvent which we are revaluating and its previous timelineEvent(to get correct values for event generation)
                    long locationFilterTime = poolFromTs;
                    // The results are sorted newest first, so findFirst on any sub-query below
                    // returns the latest matching slot.
                    RealmResults<TimelineEvents> revalResults = realmQuery.sort("fromTs", Sort.DESCENDING).findAll();

                    //latest slot that starts before 'poolFromTs'
                    TimelineEvents docBeforeReval = revalResults
                            .where()
                            .lessThan("fromTs", poolFromTs)
                            .findFirst();

                    // Re-evaluation starts from the slot before poolFromTs so that slot is rebuilt
                    // too. If it already holds a type 9 event, powerOffGenerated is set, so a
                    // later power restore can still emit type 9.
                    if (docBeforeReval != null) {//last slot found
                        locationFilterTime = docBeforeReval.getFromTs();
                        for (EventTypes evt : docBeforeReval.getTypeList()) {
                            if(evt.getTypeId() == 9){
                                evtGen.powerOffGenerated = true;
                                break;
                            }
                        }
                    }

                    //this is the list of timelineEvents(at this time) where the location/slot that is added/deleted lies
                    RealmResults<TimelineEvents> filterResults = revalResults
                            .where()
                            .greaterThanOrEqualTo("fromTs", locationFilterTime)
                            .findAll();

                    //this adds the slots which were present in the above two slots(this will be reval-ed list)
                    addRevalSlotsToLocArr(filterResults, locList, poolVid);
                    // The deletion has to come after addRevalSlotsToLocArr because that call reads
                    // the encoded lists and types of these objects. A Realm object is no longer
                    // valid once it has been deleted.
                    filterResults.deleteAllFromRealm();//make sure to do this here in this order only so that realm ref to these objects is only marked here

                    // The slots from locationFilterTime onward were just deleted, so this is the
                    // latest slot older than the re-evaluated range. Its points only seed the
                    // previous point and event detection. Setting isFirstEventgenerated means no
                    // slot is opened from the first point, and a new slot starts only when an
                    // event fires.
                    TimelineEvents docLatest = revalResults.where().findFirst();//most latest slot
                    if (docLatest != null) {
                        if (docLatest.getEncodedList().size() > 0) {
                            isFirstEventgenerated[0] = true;
                            addTDLocsToArr(docLatest, locList, poolVid, false);
                        }
                    }

                    Collections.sort(locList, LocationHelper.ascendingCompLoc);

                    //previous location, used for event generation and end stats
                    LocationHelper.LocationContainer prevLocationContainer = null;

                    //this is the new tdm
                    TimelineEventsModel processingTdm = null;

                    //last location added to the processing slot
                    LocationHelper.LocationContainer lastWrittenLocationContainer = null;

                    for (int locationCount = 0; locationCount < locList.size(); locationCount++) {
                        LocationHelper.LocationContainer tempLoc = locList.get(locationCount);
                        if (tempLoc != null) {
                            //for vehicles passing the go check, points without speed or with speed below 1 are skipped
                            if ((tempLoc.loc_event == null || !Utils.checkBrabeniaGo(poolVid, tempLoc.loc_event)
                                    || (tempLoc.loc_event.getSpd() != null && !(tempLoc.loc_event.getSpd() < 1)))
                                    //in case of non spl events we don't update slot if speed >250
                                    && (tempLoc.isSplEvent || tempLoc.loc_event.getSpd() == null || !(tempLoc.loc_event.getSpd() > 250))) {


                                // clear up same timestamp points here, so that vibration points don't get counted up,
                                //NOTE:: same time pts should be added to enqueue filter
                                if (locationCount > 0 && !(locList.get(locationCount - 1).isSplEvent || tempLoc.isSplEvent) &&
                                        locList.get(locationCount - 1).loc_event.getTs().longValue() == tempLoc.loc_event.getTs().longValue())
                                    continue;
                                // The first accepted point only becomes the previous point, and
                                // slots are built from the comparison with the next one. When the
                                // list has a single point, it falls through and opens a slot from
                                // itself.
                                if (prevLocationContainer == null) {
                                    if (locList.size() > 1) {//under normal slot processing, start from the next point
                                        prevLocationContainer = tempLoc;
                                        lastWrittenLocationContainer = prevLocationContainer;
                                        continue;
                                    } else {//under revalution, when only one point lies in the last slot
                                        prevLocationContainer = tempLoc;
                                        lastWrittenLocationContainer = prevLocationContainer;
                                    }
                                }

                                TimelineEventsModel sharedTdm = null;
                                // The first slot opens at the previous point's timestamp. A
                                // special point reuses its own slot.
                                if (!(isFirstEventgenerated[0]) && (prevLocationContainer.loc_event != null || prevLocationContainer.isSplEvent)) {
                                    //mark first event generated to true
                                    isFirstEventgenerated[0] = true;
                                    if (prevLocationContainer.isSplEvent) {
                                        processingTdm = prevLocationContainer.tdm;
                                    } else {//if event is normal event
                                        processingTdm = new TimelineEventsModel(poolVid);
                                        processingTdm.fromTs = prevLocationContainer.loc_event.getTs();
                                        if (prevLocationContainer.loc_event.getSpd() != null)
                                            processingTdm.tps = prevLocationContainer.loc_event.getSpd();
                                        if (prevLocationContainer.loc_event.getAng() != null)
                                            processingTdm.mang = prevLocationContainer.loc_event.getAng();

                                        if (processingTdm.typeList.size() == 0) {//slot gets an initial type from the ignition state
                                            int iconType;
                                            if (prevLocationContainer.loc_event.getIgnition()) {
                                                iconType = 3;
                                            } else {
                                                // Type 900 is also listed in checkSplEvent, so a
                                                // slot opened with ignition off is re-added as a
                                                // special event when it is later re-evaluated.
                                                iconType = 900;
                                            }
                                            processingTdm.typeList.add(new EventTypesModel(processingTdm.vid, iconType));
                                        }
                                    }

                                } else {
                                    //we check that whether the point is going to be shared point
                                    if (!(tempLoc.isSplEvent)) {
                                        //this code is to determine that whether the current point should become a sharingediting point
                                        //add event trigger
                                        EventGenerator.EventList eventList = evtGen.checkForEvents(prevLocationContainer.loc_event, tempLoc.loc_event);
                                        List<EventTypesModel> eventArr = eventList.events;
                                        boolean canWriteTdm = true;
                                        if (processingTdm != null) {
                                            // With no open slot, any event may start one. With an
                                            // open slot whose type list is empty,
                                            // checkEventForTruth returns false, so no event can
                                            // start a new slot.
                                            canWriteTdm = checkEventForTruth(processingTdm.typeList, eventArr, evtGen);
                                        }
                                        if (eventArr != null && eventArr.size() > 0 && canWriteTdm) {
                                            // For a missed ignition-off, the current point is
                                            // replaced by a copy of the previous point's position
                                            // and readings at fakeTs. If encoding throws, the real
                                            // current point is kept.
                                            if (eventList.fakeTs != -1 && eventList.fakeEventType == 2) {
                                                try {
                                                    Loc_Event locEvent = new Loc_Event(poolVid, prevLocationContainer.loc_event.getLat(),
                                                            prevLocationContainer.loc_event.getLng(), prevLocationContainer.loc_event.getAlt(),
                                                            prevLocationContainer.loc_event.getSpd(), prevLocationContainer.loc_event.getBrg(),
                                                            prevLocationContainer.loc_event.getAng(), prevLocationContainer.loc_event.getHepe(),
                                                            prevLocationContainer.loc_event.getVepe(), prevLocationContainer.loc_event.getTemp(),
                                                            false, false, prevLocationContainer.loc_event.getMainPower(),
                                                            prevLocationContainer.loc_event.getRelayState(), eventList.fakeTs);


                                                    byte[] encoded = ac.Encode(locEvent, AV.SCHEMA.A_LOC_EVT_RES_FILTER);

                                                    tempLoc = new LocationHelper.LocationContainer(locEvent, encoded);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            sharedTdm = new TimelineEventsModel(tempLoc.loc_event.getTs(), eventArr, poolVid, -1, tempLoc.loc_event.getLat(), tempLoc.loc_event.getLng(), true);

                                        }
                                    } else {
                                        sharedTdm = tempLoc.tdm;
                                    }
                                }

                                if (sharedTdm != null) {
                                    boolean drop = false;
                                    boolean merge = false;

                                    if (processingTdm != null) {
                                        //checks for batching of events, the check includes the start time of next event dtectd and the time upto which vibrations can occur and be counted as 1 event
                                        if (checkIfTypeListContains(processingTdm.typeList, 14) && checkIfTypeListContains(sharedTdm.typeList, 14) && sharedTdm.fromTs < processingTdm.fromTs + Constants.NOTIF_TYPE.VIBRATION_BATCHING_DURATION)
                                            drop = true;
                                        //if both events start at the same time merge their events
                                        if (sharedTdm.fromTs == processingTdm.fromTs)
                                            merge = true;
                                        if (drop) {
                                            ++processingTdm.oc;//happens when two vibrations occur at nearly the same interval time
                                        } else if (merge) {
                                            // Events with the same start time are concatenated
                                            // without removing duplicate type ids.
                                            List<EventTypesModel> typeList = new ArrayList<>(processingTdm.typeList);
                                            typeList.addAll(sharedTdm.typeList);
                                            processingTdm.typeList = typeList;
                                        } else {
                                            //write the current slot, a new one starts here
                                            LocationHelper.fillEndStats(processingTdm, prevLocationContainer);
                                            Helper.writeTimelineEvent(realmQuery.getRealm(), processingTdm);
                                        }
                                    }

                                    if (!drop && !(merge)) {
                                        //this is the pdm write that also contains event trigger
                                        sharedTdm.fromTs = sharedTdm.fromTs;

                                        //this makes sure that two consecutive points are not from different dates
                                        if (lastWrittenLocationContainer != null && !Utils.isSameDay((int) sharedTdm.fromTs, (int) (lastWrittenLocationContainer.isSplEvent ? lastWrittenLocationContainer.tdm.fromTs : lastWrittenLocationContainer.loc_event.getTs()))) {
                                            lastWrittenLocationContainer = null;//sets this to null, so that this become a beginning point
                                        }

                                        if (tempLoc.loc_event != null) {
                                            if (tempLoc.loc_event.getSpd() != null)
                                                sharedTdm.tps = tempLoc.loc_event.getSpd();
                                            if (tempLoc.loc_event.getAng() != null)
                                                sharedTdm.mang = tempLoc.loc_event.getAng();
                                        }

                                        processingTdm = sharedTdm;
                                    }
                                }
                                //non spl events add their location to the processing slot
                                if (!(tempLoc.isSplEvent)) {
                                    if (processingTdm != null && tempLoc.loc_event != null) {
                                        if (lastWrittenLocationContainer != null && tempLoc.loc_event.getLat() != null) {
                                            LocationHelper.computeDataForSuccesiveLocs(processingTdm, tempLoc, lastWrittenLocationContainer);
                                        } else {//this is beginning point/first slot
                                            LocationHelper.addPingToSlot(processingTdm, tempLoc);
                                        }

                                        lastWrittenLocationContainer = tempLoc;
                                    }

                                    prevLocationContainer = tempLoc;
                                }
                            }
                        }
                    }
                    // If every point was filtered out, processingTdm stays null and fillEndStats
                    // can throw. The error is recorded and nothing is written.
                    try {
                        LocationHelper.fillEndStats(processingTdm, prevLocationContainer);
                    } catch (Exception e) {
                        Crashlytics.recordNativeException(e);
                        Log.e(TAG, "initDataProcessing processingTdm is null: ", e);
                    }
                    if (processingTdm != null)
                        Helper.writeTimelineEvent(realmQuery.getRealm(), processingTdm);
                }
            });

            evtGen.destroy();

        } else {
            Collections.sort(locList, LocationHelper.ascendingCompLoc);
            //not revaluating, add the locations to the latest slot
            updateLatestSlot(locList);
        }

        //locations were done processed, frame the timeline items
        locProcessDone();
    }

    /**
     * add slots to locations array for revaluating the slots
     *
     * @param timelineEvents Slot retrieved from tdm for revaluation
     * @param containers     locations array to which slots have to be added
     */
    private void addTDLocsToArr(TimelineEvents timelineEvents, List<LocationHelper.LocationContainer> containers, int vid, boolean updateSpecialEvents) {

        if (updateSpecialEvents) {
            boolean isSpecialEvent = false;
            for (int i = 0; i < timelineEvents.getTypeList().size(); i++) {
                // The assignment inside the condition keeps the result of the last checked type,
                // which is true only when a special type was found.
                if (isSpecialEvent = checkSplEvent(timelineEvents.getTypeList().get(i).getTypeId()))
                    break;
            }
            if (isSpecialEvent) {
                List<EventTypesModel> typeList = new ArrayList<>();
                for (EventTypes evenType : timelineEvents.getTypeList()) {
                    typeList.add(new EventTypesModel(vid, evenType));
                }
                TimelineEventsModel tdm = new TimelineEventsModel(timelineEvents.getFromTs(), typeList, vid,
                        -1, timelineEvents.getFirstLat(), timelineEvents.getFirstLng(), timelineEvents.isApp());
                tdm.meta = timelineEvents.getMeta();
                // The stored slot is re-added as a special container, so its events survive the
                // rebuild of the deleted slots.
                containers.add(new LocationHelper.LocationContainer(tdm, true));

            }
        }

        for (int i = 0; i < timelineEvents.getEncodedList().size(); i++) {
            byte[] encodedLoc = timelineEvents.getEncodedList().get(i);
            LocationHelper.LocationContainer container = new LocationHelper.LocationContainer(encodedLoc);
            // A stored point that does not decode has no location to rebuild the slots from.
            if (container.loc_event != null) containers.add(container);
        }
    }

    private void addRevalSlotsToLocArr(RealmResults<TimelineEvents> timelineEventArr, List<LocationHelper.LocationContainer> containers, int vid) {
        for (TimelineEvents timelineEvents : timelineEventArr) {
            addTDLocsToArr(timelineEvents, containers, vid, true);
        }
    }

    private void updateLatestSlot(final List<LocationHelper.LocationContainer> containers) {
        // An empty list touches no stored slot.
        if (containers.size() == 0) return;
        int vid;
        if (containers.get(0).isSplEvent) {
            // The vid is taken from the first container, so every container in the list is
            // expected to share that vehicle.
            vid = containers.get(0).tdm.vid;
        } else {
            vid = containers.get(0).loc_event.getVid();
        }
        Helper.readWriteTimelineEvents(vid, new Helper.timelineRealmQueryCb() {
            @Override
            public void onRealmQuery(RealmQuery<TimelineEvents> realmQuery) {
                TimelineEvents latestEventRealmObj = realmQuery.sort("fromTs", Sort.DESCENDING).findFirst();
                // When there is no slot or the latest slot has no stored points, the new locations
                // are dropped.
                if (latestEventRealmObj == null || latestEventRealmObj.getEncodedList().size() == 0)
                    return;

                int encodedListSize = latestEventRealmObj.getEncodedList().size();
                byte[] encodedLoc = latestEventRealmObj.getEncodedList().get(encodedListSize - 1);
                // The last stored point of the latest slot links the new points to it. If it
                // cannot be decoded, nothing is written.
                Loc_Event locEvent = LocationHelper.LocationContainer.getDecodedLocation(encodedLoc);
                if (locEvent == null) {
                    return;
                }
                LocationHelper.LocationContainer lastLoc = new LocationHelper.LocationContainer(locEvent, encodedLoc);
                TimelineEventsModel latesEventModelObj = new TimelineEventsModel(vid, realmQuery.getRealm().copyFromRealm(latestEventRealmObj));

                LocationHelper.fillSlot(latesEventModelObj, lastLoc, containers);
                latestEventRealmObj.updateRealmObject(latesEventModelObj);
            }
        });

    }

    private boolean checkEventForTruth(List<EventTypesModel> outerEvents, List<EventTypesModel> evtTypeArr, EventGenerator generator) {
        boolean result = false;

        // This returns true when any pair of open and new types is allowed by the matrix, and
        // false when the open slot has no types.
        if (outerEvents.size() > 0) {
            for (int i = 0; i < outerEvents.size(); i++) {
                for (int j = 0; j < evtTypeArr.size(); j++) {
                    int type1 = outerEvents.get(i).typeId;
                    int type2 = evtTypeArr.get(j).typeId;

                    boolean tempResult = generator.checkMatrix(type1, type2);
                    if (tempResult) {
                        result = true;
                        break;
                    }
                }
                if (result)
                    break;
            }
        }

        return result;
    }

    private boolean checkIfTypeListContains(List<EventTypesModel> typeList, int id) {
        for (EventTypesModel type : typeList) {
            if (type.typeId == id)
                return true;
        }
        return false;
    }

    void setProcessingPoolAttributes(long fromTs, int vid) {
        poolFromTs = fromTs;
        poolVid = vid;
    }

    public void setSpecialEventInLoc(LocationHelper.LocationContainer container) {
        // A null container is ignored. Otherwise it joins the current batch and is picked up by
        // the next processing task.
        if (container == null) return;
        locEvtList.add(container);
    }

    /**
     * if the event type should be considered as a spl event or not
     *
     * @param evtType event type id
     * @return true if the event type is a spl event
     */
    static boolean checkSplEvent(int evtType) {
        if (evtType == 5 //emergency off
                || evtType == 4//emergency on
                || evtType == 201 //racing
                || evtType == 202 //move
                || evtType == 2001 //SHARING_APP_TRIGGER
                || evtType == 2004 //SHARING_PUBLIC_TRIGGER
                || evtType == 204  //crash
                || evtType ==  900 //sharing unlock
        )
            return true;
        return false;
    }

    private class EventGenerator {
        //variables for event checking
        private final int MOTION_GEN_TIME_THRESH = 20;
        private final int MOTION_GEN_SPEED_THRESH = 5;
        private final int VIBRATION_GEN_TIME_THRESH = 60 * 2;
        private final int POWER_GEN_TIME_THRESH = 60;
        private boolean powerOffGenerated = false;

        Map<Integer, Long> detectionStartTsMap = new HashMap<>();//this map stores the time at which movement/vibration event are being detected

        private Map<Integer, Integer> eventIndexMapping = new HashMap<>();

        private final int MAX_TIME_BETWEEN_IG_ON_SECS = 60 * 5;

        class EventList {
            /**
             * A fakeTs of -1 means no synthetic point is needed.
             */
            public long fakeTs = -1;
            public int fakeEventType = 2;//the in point event type of the data below can be fake ig on so event type is set to 2 ,
            public List<EventTypesModel> events = new ArrayList<>();
        }

        //this is the main function which takes the prevLoc and next Loc and checks for different tpes of events and inserts the events according to a check matrix
        //major implemenations are done here
        public EventList checkForEvents(Loc_Event prevLoc, Loc_Event nextLoc) {
            EventList evtList = new EventList();
            List<EventTypesModel> events = evtList.events;


            // Timestamps are in seconds, as MAX_TIME_BETWEEN_IG_ON_SECS shows.
            if (prevLoc == null || nextLoc == null) return evtList;
            int vid = nextLoc.getVid();

            //these decide if an ignition 1 or ignition 0 point is found
            if (prevLoc.getIgnition() && !nextLoc.getIgnition()) {
                events.add(new EventTypesModel(vid, 2));
                // Any ignition change clears every pending detection timer, including the
                // power-off timer.
                detectionStartTsMap.clear();//reset detection timings as ignition changed
            } else if (!prevLoc.getIgnition() && nextLoc.getIgnition()) {
                events.add(new EventTypesModel(vid, 3));
                detectionStartTsMap.clear();//reset detection timings as ignition changed
            }

            //checks for vibration (14) and movement (1)
            if (prevLoc.getMotion() && nextLoc.getMotion() && !prevLoc.getIgnition() && !nextLoc.getIgnition()) {
                // Movement needs sustained speed above 5. For example, points at t=100, 110 and
                // 125 all above 5: t=100 starts the timer, t=110 is 10 s in, and t=125 is 25 s in
                // (at least 20), so type 1 is emitted and the timer cleared.
                if (nextLoc.getSpd() != null && nextLoc.getSpd() > MOTION_GEN_SPEED_THRESH) {//for movement
                    Long detectionDuration = detectionStartTsMap.get(1);
                    if (detectionDuration == null) {
                        detectionStartTsMap.put(1, nextLoc.getTs());//if no entry is found for movement then put the start time of move detection to current location
                    } else if (nextLoc.getTs() - detectionDuration >= MOTION_GEN_TIME_THRESH) {
                        events.add(new EventTypesModel(vid, 1));
                        detectionStartTsMap.remove(1);//reset detection timing as motion is found
                    }
                } else {//for vibrations
                    Long detectionDuration = detectionStartTsMap.get(14);
                    if (detectionDuration == null) {
                        // The first vibration emits at once. Further vibration events follow only
                        // every 120 s while vibration continues.
                        events.add(new EventTypesModel(vid, 14));//generate event if no duration was previously found
                        detectionStartTsMap.put(14, nextLoc.getTs());//put the time of occurence of this current loc to check for time durations
                    } else if (nextLoc.getTs() - detectionDuration >= VIBRATION_GEN_TIME_THRESH) {//add vibration event if its 2 mins of vibration is detected in between
                        events.add(new EventTypesModel(vid, 14));
                        detectionStartTsMap.put(14, nextLoc.getTs());//put the time again as now 2 mins will be counted ahead
                    }
                }
            } else {//nuking existing vibration detection timing
                // Any pair that is not both in motion with ignition off ends the vibration run, so
                // the next vibration emits immediately.
                detectionStartTsMap.remove(14);
            }

            //if main power is 0 and main power is found 1 in next point, then its power on
            //if both points are 0, then its a possible power off point
            if (!prevLoc.getMainPower() && nextLoc.getMainPower()) {
                // Power-on (9) is emitted only after a power-off was generated or seeded from the
                // earlier slot.
                if (powerOffGenerated) {
                    events.add(new EventTypesModel(vid, 9));
                    detectionStartTsMap.remove(6);
                    powerOffGenerated = false;
                }
            } else if (!(prevLoc.getMainPower()) && !(nextLoc.getMainPower()) && !powerOffGenerated) {
                //case when there is batching/or when device has enough power to handle a non battery situation
                //batching is also possible when device charging point is put to 0
                Long duration = detectionStartTsMap.get(6);
                // Power-off (6) fires only after main power stays 0 for at least 60 s since a drop
                // was seen. If power was already 0 before the first drop, no timer exists and no
                // event fires.
                if (duration != null && nextLoc.getTs() - duration >= POWER_GEN_TIME_THRESH) {
                    events.add(new EventTypesModel(vid, 6));
                    detectionStartTsMap.remove(6);
                    powerOffGenerated = true;
                }
            } else if (prevLoc.getMainPower() && !(nextLoc.getMainPower())) {
                detectionStartTsMap.put(6, nextLoc.getTs());//reset the time again to detect possible power off points
            }

            //now emergency
            if (!prevLoc.getRelayState() && nextLoc.getRelayState()) {
                events.add(new EventTypesModel(vid, 7));
            } else if (prevLoc.getRelayState() && !(nextLoc.getRelayState())) {
                events.add(new EventTypesModel(vid, 8));
            }

            //now check for cases when device was not moving at all between two ignition on points
            //in that case now two ignition1 points are considered as missed ignition0-ignition1 points
            boolean bothIgnitionOn = (prevLoc.getIgnition() && nextLoc.getIgnition());
            boolean eventListGeneratedEmpty = (events.size() == 0);

            // Two ignition-on points more than 300 s apart with no other event count as a missed
            // ignition-off. For example, prev ts 1000 and next ts 1400 give a gap of 400, so
            // fakeTs becomes 1001.
            if (bothIgnitionOn && eventListGeneratedEmpty && nextLoc.getTs() - prevLoc.getTs()
                    > MAX_TIME_BETWEEN_IG_ON_SECS) {
                events.add(new EventTypesModel(vid, 2));
                evtList.fakeTs = prevLoc.getTs() + 1;
                evtList.fakeEventType = 2;
                detectionStartTsMap.clear();//reset detection timings as a missed ignition0 was added
            }

            return evtList;
        }

        private void destroy() {
            detectionStartTsMap.clear();
            eventIndexMapping.clear();
            powerOffGenerated = false;
        }

        private void generateEventIndexMapping() {
            for (int i = 0; i < Constants.NOTIF_TYPE.NOTIF_TYPES_ARRAY.length; i++) {
                int evtType = Constants.NOTIF_TYPE.NOTIF_TYPES_ARRAY[i];
                // If a type appears twice in NOTIF_TYPES_ARRAY, its last index is kept.
                eventIndexMapping.put(evtType, i);
            }
        }

        public boolean checkMatrix(Integer type1, Integer type2) {
            Integer index1 = eventIndexMapping.get(type1);
            Integer index2 = eventIndexMapping.get(type2);

            // Types missing from the mapping are always allowed.
            if (index1 == null || index2 == null) {
                return true;
            }

            return Constants.EVENT_CHECK_MATRIX[index1][index2];
        }
    }


}
