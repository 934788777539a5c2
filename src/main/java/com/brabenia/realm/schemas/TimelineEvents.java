/*
 * Stored timeline record keyed by fromTs, holding timestamp and encoded lists, summary stats and
 * links to shared EventTypes rows. It is built from a TimelineEventsModel or a TimelineData by
 * resolving each type id to an existing EventTypes row or a new one. insertTimeline then writes it
 * inside a caller's transaction. getLatestTimeline reads through Helper, and updateRealmObject
 * applies a model's values to an existing row.
 */
package com.brabenia.realm.schemas;

import com.brabenia.dynamicrealm.EventType;
import com.brabenia.dynamicrealm.TimelineData;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.EventTypesModel;
import com.brabenia.realm.dal.models.TimelineEventsModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class TimelineEvents extends RealmObject {
    public RealmList<Long> tsList;
    public RealmList<byte[]> encodedList;
    public RealmList<byte[]> eventBuffer;

    public RealmList<EventTypes> typeList;
    public int ec, oc;
    /**
     * As the primary key, a second insert with the same fromTs fails.
     */
    @PrimaryKey
    public long fromTs; // current from Timestamp
    @Index
    public long toTs;
    public long dur;
    @Index
    public boolean app;
    public double avs, tps, dst, mang;
    public byte[] meta;
    public Double firstLat, firstLng;



    public TimelineEvents(){
        super();
    }

    /**
     * Must run inside a write transaction on r, because it may insert EventTypes rows. The object
     * itself stays unmanaged until insertTimeline.
     */
    public TimelineEvents(Realm r, TimelineEventsModel te){
        super();
        this.fromTs = te.fromTs;
        this.toTs = te.toTs;
        this.app = te.app;
        this.avs = te.avs;
        this.tps = te.tps;
        this.dst = te.dst;
        this.dur = te.dur;
        this.ec = te.ec;
        this.encodedList = te.encodedList;
        this.firstLat = te.firstLat;
        this.firstLng = te.firstLng;
        this.mang = te.mang;
        this.meta = te.meta;
        this.oc = te.oc;
        this.tsList = te.tsList;
        // link the types
        RealmList<EventTypes> typeList = new RealmList<>();
        this.typeList = typeList;
        this.eventBuffer = te.eventBuffer;

        for(EventTypesModel etm : te.typeList){
            // Looking up the managed row makes records that share a type id link to the same
            // EventTypes row.
            EventTypes et = r.where(EventTypes.class).equalTo("typeId", etm.typeId).findFirst();
            if(et == null){
                // create
                et = new EventTypes();
                et.typeId = etm.typeId;
                r.insert(et);
                // Queried again so the list holds the managed row just inserted rather than the
                // unmanaged instance.
                et = r.where(EventTypes.class).equalTo("typeId", etm.typeId).findFirst();
            }

            typeList.add(et);

        }
    }

    public TimelineEvents(Realm r, TimelineData td){
        super();
        this.fromTs = td.getFromTs();
        this.toTs = td.getToTs();
        this.app = td.getAppFlag();
        this.avs = td.getAvs();
        this.tps = td.getTps();
        this.dst = td.getDst();
        this.dur = td.getDur();
        this.ec = td.getEventCount();
        this.encodedList = td.getEncodedList();
        this.firstLat = td.getFirstLat();
        this.firstLng = td.getFirstLng();
        this.mang = td.getMang();
        this.meta = td.getMeta();
        this.oc = td.getOccurrenceCount();
        this.tsList = td.getTsList();
        // link the types
        RealmList<EventTypes> typeList = new RealmList<>();
        this.typeList = typeList;

        // Unlike the model-based constructor, this one creates missing types but does not insert
        // them here. eventBuffer is also left unset.
        for(EventType et : td.getTypes()){
            EventTypes ett = r.where(EventTypes.class).equalTo("typeId", et.getType()).findFirst();
            if(ett == null){
                // create
                ett = new EventTypes();
                ett.typeId = et.getType();
            }

            typeList.add(ett);

        }

    }

    /**
     * Realm.insert copies this unmanaged object into r without returning a managed copy, and it
     * needs an open write transaction.
     */
    public void insertTimeline(Realm r){
        r.insert(this);
    }

    /**
     * The one-element array lets the lambda pass its result out. Sorting by fromTs descending
     * picks the newest record, and the result is null when the file has no records.
     */
    public static TimelineEvents getLatestTimeline(int vid){
        final TimelineEvents[] tle = new TimelineEvents[1];
        Helper.getTimelineRealm(vid, (r) -> {
            tle[0] = r.where(TimelineEvents.class).sort("fromTs", Sort.DESCENDING).findFirst();

        });

        return tle[0];
    }

    /**
     * Null coordinates in the model keep the stored ones, while every other listed field,
     * including a null meta, is overwritten. typeList and eventBuffer are left as they are. Realm
     * requires a write transaction to change a managed object.
     */
    public void updateRealmObject(TimelineEventsModel te){
        // This does not update the tl start
        this.toTs = te.toTs;
        this.app = te.app;
        this.avs = te.avs;
        this.tps = te.tps;
        this.dst = te.dst;
        this.dur = te.dur;
        this.ec = te.ec;
        this.encodedList = te.encodedList;
        if(te.firstLat != null)
            this.firstLat = te.firstLat;
        if(te.firstLng != null)
            this.firstLng = te.firstLng;
        this.mang = te.mang;
        this.meta = te.meta;
        this.oc = te.oc;
        this.tsList = te.tsList;
    }

    public long getFromTs() {
        return fromTs;
    }

    public long getToTs() {
        return toTs;
    }

    public long getDur() {
        return dur;
    }

    public boolean isApp() {
        return app;
    }

    public byte[] getMeta() {
        return meta;
    }

    public int getEc() {
        return ec;
    }

    public int getOc() {
        return oc;
    }

    public Double getFirstLat() {
        return firstLat;
    }

    public Double getFirstLng() {
        return firstLng;
    }

    public double getAvs() {
        return avs;
    }

    public double getTps() {
        return tps;
    }

    public double getDst() {
        return dst;
    }

    public double getMang() {
        return mang;
    }

    public RealmList<Long> getTsList() {
        return tsList;
    }

    public RealmList<byte[]> getEncodedList() {
        return encodedList;
    }

    public RealmList<EventTypes> getTypeList() {
        return typeList;
    }
}
