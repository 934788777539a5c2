/*
 * Detached in-memory form of a timeline record, used to move data between stored TimelineEvents
 * rows, incoming TimelineEvent messages and the writer in Helper. Constructors can copy a whole
 * stored row, slice a range of its points, copy another model, or start a fresh record with a
 * single type. The shared constructors go through initModel, which also resets oc to 0. Its
 * typeList holds EventTypesModel entries, which TimelineEvents later resolves into linked
 * EventTypes rows.
 */
package com.brabenia.realm.dal.models;

import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;
import com.brabenia.timeline.LocationHelper;
import com.gartavia.schemas.TimelineEvent;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class TimelineEventsModel {
    public int vid;
    public RealmList<Long> tsList;
    public RealmList<byte[]> encodedList;
    public RealmList<byte[]> eventBuffer;

    public List<EventTypesModel> typeList;
    public int ec;
    public long fromTs, toTs, dur;
    public boolean app;
    public double avs, tps, dst, mang;
    public byte[] meta;
    public Double firstLat, firstLng;
    public int oc;
    private static final String TAG = TimelineEventsModel.class.getName();
    public Long wts;

    public TimelineEventsModel(int vid, TimelineEvents te){
        this.vid = vid;
        // Takes the stored row's own list references rather than new lists and passes null for
        // wts. The summary stats are copied after initModel, but oc is not, so it stays 0.
        initModel(te.getFromTs(), te.getToTs(), te.getFirstLat(), te.getFirstLng(), te.isApp(), te.getTsList(), te.getEncodedList(), te.eventBuffer, null);
        this.ec = te.getEc();
        this.dur = te.getDur();
        this.dst = te.getDst();
        this.mang = te.getMang();
        this.tps = te.getTps();
        this.avs = te.getAvs();

        this.typeList = new RealmList<>();
        for(EventTypes et : te.getTypeList()){
            typeList.add(new EventTypesModel(vid, et));
        }
    }

    /**
     * Takes points from sIdx (inclusive) to eIdx (exclusive). Example: sIdx 2 and eIdx 5 give ec
     * 3, fromTs from tsList[2] and toTs from tsList[4]. This needs eIdx greater than sIdx and
     * within the list size.
     */
    public TimelineEventsModel(int vid, TimelineEvents te, int sIdx, int eIdx){
        this.vid = vid;
        this.ec = eIdx - sIdx;
        this.fromTs = te.getTsList().get(sIdx);
        this.app = te.isApp();
        this.toTs = te.getTsList().get(eIdx - 1);
        this.wts = null;
        tsList = new RealmList<>();
        tsList.addAll(te.getTsList().subList(sIdx, eIdx));

        this.typeList = new RealmList<>();
        for(EventTypes et : te.getTypeList()){
            typeList.add(new EventTypesModel(vid, et));
        }

        encodedList = new RealmList<>();
        encodedList.addAll(te.getEncodedList().subList(sIdx, eIdx));

        eventBuffer = new RealmList<>();
        // The whole event buffer is kept rather than sliced. The model is fully populated before
        // LocationHelper.calculateStats receives it.
        eventBuffer.addAll(te.eventBuffer);
        LocationHelper.calculateStats(this);
    }

    /**
     * The lists are new containers holding the same elements, so the byte arrays and meta are
     * shared with the source. eventBuffer is not copied and stays null.
     */
    public TimelineEventsModel(TimelineEventsModel oldTle) {
        this.vid = oldTle.vid;
        this.ec = oldTle.ec;
        this.fromTs = oldTle.fromTs;
        this.typeList = new ArrayList<>();
        this.typeList.addAll(oldTle.typeList);
        this.app = oldTle.app;
        this.toTs = oldTle.toTs;
        this.firstLat = oldTle.firstLat;
        this.firstLng = oldTle.firstLng;
        this.dur = oldTle.dur;
        this.tps = oldTle.tps;
        this.avs = oldTle.avs;
        this.dst = oldTle.dst;
        this.mang = oldTle.mang;
        this.meta = oldTle.meta;
        tsList = new RealmList<>();
        tsList.addAll(oldTle.tsList);
        this.encodedList = new RealmList<>();
        this.encodedList.addAll(oldTle.encodedList);
        this.oc = oldTle.oc;
        this.wts = oldTle.wts;
    }

    public TimelineEventsModel(TimelineEvent te){
        this.vid = te.getVid();
        // toTs is set to -1 and all lists start empty. meta is only filled when the message
        // carries one; otherwise it stays null.
        initModel(te.getTs(), -1, te.getLat(), te.getLng(), te.getApp(), new RealmList<>(), new RealmList<>(), new RealmList(), te.getWts());

        if(te.getMeta() != null) {
            this.meta = te.getMeta().array();
        }

        this.typeList = new ArrayList<>();
        this.typeList.add(new EventTypesModel(vid, te.getT().intValue()));
    }

    public TimelineEventsModel(long fromTs, int t, int vid, long toTs, Double firstLat, Double firstLng, boolean appFlag, Long wts){
        this.vid = vid;
        initModel(fromTs, toTs, firstLat, firstLng, appFlag, new RealmList<>(), new RealmList<>(), new RealmList(), wts);

        this.typeList = new ArrayList<>();
        this.typeList.add(new EventTypesModel(vid, t));
    }

    public TimelineEventsModel(long fromTs, int t, int vid, long toTs, Double firstLat, Double firstLng, boolean appFlag, byte[] meta, Long wts){
        this.vid = vid;
        // Unlike the sibling constructor, the meta bytes become the single first element of
        // eventBuffer, and the meta field stays null.
        initModel(fromTs, toTs, firstLat, firstLng, appFlag, new RealmList<>(), new RealmList<>(), new RealmList(meta), wts);

        this.typeList = new ArrayList<>();
        this.typeList.add(new EventTypesModel(vid, t));
    }

    /**
     * Only the lists are created. Timestamps, flags and stats keep Java defaults, and firstLat,
     * firstLng and wts are null.
     */
    public TimelineEventsModel(int vid) {
        this.vid = vid;
        this.tsList = new RealmList<>();
        this.encodedList = new RealmList<>();
        this.eventBuffer = new RealmList<>();
        this.typeList = new ArrayList<>();
    }

    public TimelineEventsModel(long fromTs, List<EventTypesModel> typeList, int vid, long toTs, Double firstLat, Double firstLng, boolean appFlag){
        this.vid = vid;
        initModel(fromTs, toTs, firstLat, firstLng, appFlag, new RealmList<>(), new RealmList<>(), new RealmList(), null);
        // The given list is stored as is, so later changes to it show through this model.
        this.typeList = typeList;
    }


    /**
     * Every model built through here gets oc 0.
     */
    private void initModel(long fromTs, long toTs, Double firstLat, Double firstLng, boolean appFlag, RealmList<Long> tsList, RealmList<byte[]> encodedList, RealmList eventBuffer, Long wts){
        this.fromTs = fromTs;
        this.app = appFlag;
        this.toTs = toTs;
        this.firstLat = firstLat;
        this.firstLng = firstLng;
        this.tsList = tsList;
        this.encodedList = encodedList;
        this.eventBuffer = eventBuffer;
        this.oc = 0;
        this.wts = wts;
    }
}
