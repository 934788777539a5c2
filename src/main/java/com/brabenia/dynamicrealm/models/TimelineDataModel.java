/*
 * Plain field holder for a timeline record, tagged with the "_TimelineData" suffix and
 * TimelineData class, that can be built empty, from raw values, from a TimelineData, from a slice
 * of one, from a TimelineEvent, or by copying another model. Most constructors route the shared
 * fields through initModel and then fill the event type list t. The ts and encodedLoc lists run
 * side by side, so the slicing constructor cuts both with the same bounds. Its statistics fields
 * (dst, dur, tps, avs, mang) are only copied here, except in the slicing path, which passes the
 * model to LocationHelper.calculateStats.
 */
package com.brabenia.dynamicrealm.models;

import com.brabenia.dynamicrealm.EventType;
import com.brabenia.dynamicrealm.TimelineData;
import com.brabenia.timeline.LocationHelper;
import com.gartavia.schemas.TimelineEvent;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class TimelineDataModel extends BaseModel {
    public boolean app;
    public double mang;
    public double dst;
    public long fromTs;
    public double tps;
    /**
     * Timestamps of the record; the slicing constructor reads fromTs and toTs from its first and
     * last kept entries.
     */
    public RealmList<Long> ts;
    public double avs;
    public int oc;
    public Double firstLng;
    public long toTs;
    /**
     * Event types of the record; depending on the constructor this is an ArrayList, a RealmList,
     * or the caller's own list.
     */
    public List<EventTypeModel> t;
    public long dur;
    public byte[] meta;
    public Double firstLat;
    public int ec;
    public Long wts;
    public RealmList<byte[]> encodedLoc;

    private static final String TAG = TimelineDataModel.class.getName();

    @Deprecated
    public TimelineDataModel(int vid) {
        super(vid, "_TimelineData", TimelineData.class);

        this.ts = new RealmList<>();
        this.encodedLoc = new RealmList<>();
        this.t = new ArrayList<>();

    }

    @Deprecated
    public TimelineDataModel(long nts, int et, int vid, long ndts, Double lat, Double lng, boolean app, Long wts) {
        super(vid, "_TimelineData", TimelineData.class);
        // ts and encodedLoc start empty, and the single event type is built from et with this
        // model's vid.
        this.initModel(nts, ndts, lat, lng, app, new RealmList<Long>(), new RealmList<byte[]>(), wts);
        t = new ArrayList<>();
        this.t.add(new EventTypeModel(this.vid, et));
    }

    @Deprecated
    public TimelineDataModel(long nts, List<EventTypeModel> t,  int vid, long ndts, Double lat, Double lng, boolean app) {
        super(vid, "_TimelineData", TimelineData.class);
        // The caller's list t is kept by reference, so later changes to it show up in this model;
        // wts stays null.
        this.initModel(nts, ndts, lat, lng, app, new RealmList<Long>(), new RealmList<byte[]>(), null);
        this.t = t;
    }

    @Deprecated
    public TimelineDataModel(int vid, TimelineData ev) {
        super(vid, "_TimelineData", TimelineData.class);
        // Lists returned by ev are stored as given rather than copied into new lists here, and wts
        // is left null.
        this.initModel(ev.getFromTs(), ev.getToTs(), ev.getFirstLat(), ev.getFirstLng(), ev.getAppFlag(), ev.getTsList(), ev.getEncodedList(), null);
        ec = ev.getEventCount();
        oc = ev.getOccurrenceCount();
        meta = ev.getMeta();
        dur = ev.getDur();
        dst = ev.getDst();
        mang = ev.getMang();
        tps = ev.getTps();
        avs = ev.getAvs();
        t = new ArrayList<>();
        for (EventType transEvent : ev.getTypes()) {
            t.add(new EventTypeModel(this.vid, transEvent));
        }
    }

    @Deprecated
    public TimelineDataModel(int vid, TimelineData ev, int from, int to) {
        super(vid, "_TimelineData", TimelineData.class);
        // Keeps indices from up to, but not including, to: with from=2 and to=5, ec is 3, fromTs
        // is ts[2], toTs is ts[4], and both sublists hold entries 2, 3 and 4. It needs from < to
        // <= list size, or the get and subList calls throw.
        ec = to - from;
        fromTs = ev.getTsList().get(from);
        app = ev.getAppFlag();
        toTs = ev.getTsList().get(to - 1);
        wts = null;
        ts = new RealmList<>();
        ts.addAll(ev.getTsList().subList(from, to));
        t = new RealmList<>();
        for (EventType e : ev.getTypes()) {
            t.add(new EventTypeModel(this.vid, e));
        }
        encodedLoc = new RealmList<>();
        encodedLoc.addAll(ev.getEncodedList().subList(from, to));
        // Runs only after ts and encodedLoc hold the slice, so the helper works on the sliced data
        // rather than on the whole of ev.
        LocationHelper.calculateStats(this);
    }

    @Deprecated
    public TimelineDataModel(final TimelineEvent ev) {
        super(ev.getVid(), "_TimelineData", TimelineData.class);
        RealmList locs = new RealmList();
        // A single event has no end yet, so toTs is set to -1 and both lists start empty.
        this.initModel(ev.getTs(), -1, ev.getLat(), ev.getLng(), ev.getApp(), new RealmList<Long>(), locs, ev.getWts());
        if (ev.getMeta() != null) {
            // ByteBuffer.array() hands over the buffer's backing array itself, not a trimmed copy
            // of its remaining bytes.
            meta = ev.getMeta().array();
        }
        t = new ArrayList<>();
        t.add(new EventTypeModel(this.vid, ev.getT().intValue()));
    }

    @Deprecated
    public TimelineDataModel(TimelineDataModel tm) {
        // The lists are new, but the EventTypeModel entries and the meta byte array are shared
        // with tm, so changing an entry or meta changes both models.
        super(tm.vid, "_TimelineData", TimelineData.class);
        this.ec = tm.ec;
        this.fromTs = tm.fromTs;
        t = new ArrayList<>();
        t.addAll(tm.t);
        this.app = tm.app;
        this.toTs = tm.toTs;
        this.firstLat = tm.firstLat;
        this.firstLng = tm.firstLng;
        this.dur = tm.dur;
        this.tps = tm.tps;
        this.avs = tm.avs;
        this.dst = tm.dst;
        this.mang = tm.mang;
        this.meta = tm.meta;
        ts = new RealmList<>();
        ts.addAll(tm.ts);
        encodedLoc = new RealmList<>();
        encodedLoc.addAll(tm.encodedLoc);
        this.oc = tm.oc;
        this.wts = tm.wts;
    }

    /**
     * Its parameter t fills ts, not the event type list; oc is reset to 0 on every call, and the
     * list arguments are stored by reference.
     */
    private void initModel(long nts, long ndts, Double lat, Double lng, boolean app, RealmList<Long> t, RealmList<byte[]> elocs, Long wts) {
        this.fromTs = nts;
        this.app = app;
        this.toTs = ndts;
        this.firstLat = lat;
        this.firstLng = lng;
        this.ts = t;
        this.encodedLoc = elocs;
        this.oc = 0;
        this.wts = wts;
    }
}
