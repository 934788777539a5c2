/*
 * Typed wrapper and schema for per-tenant timeline rows, stored in a table named vid plus SUFFIX
 * and keyed by fromTs. createSchema builds that table, creating the shared event type table first
 * because the type list links to it. createRealmObject inserts a row from a TimelineDataModel and
 * links existing event types or creates missing ones. The getters and setters read or write single
 * columns of an existing row through obj, and the setters need a write transaction on that row's
 * realm. updateRealmObject applies a whole model to an existing row through those setters.
 */
package com.brabenia.dynamicrealm;

import android.util.Log;

import com.brabenia.dynamicrealm.models.EventTypeModel;
import com.brabenia.dynamicrealm.models.TimelineDataModel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmList;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.List;

public class TimelineData extends DRealmObject {

    private static final String TAG = TimelineData.class.getCanonicalName();

    /**
     * Appended to the tenant or vid number; the table for tenant 12 is "12_TimelineData".
     */
    public static final String SUFFIX = "_TimelineData";
    public static final String FROM_TS = "fromTs";
    public static final String TO_TS = "toTs";
    public static final String EVENT_TYPE = "type";
    /**
     * These strings are the column names themselves, so changing one makes every getter and setter
     * look for a column that tables created earlier do not have.
     */
    public static final String EVENT_COUNT = "ec";
    public static final String OCCURRENCE_COUNT = "oc";
    public static final String APP_FLAG = "app";
    public static final String FIRST_LAT = "firstLat";
    public static final String FIRST_LNG = "firstLng";
    public static final String TPS = "tps";
    public static final String DUR = "dur";
    public static final String DST = "dst";
    public static final String MANG = "mang";
    public static final String AVS = "avs";
    public static final String TS_LIST = "tsList";
    public static final String META = "meta";
    public static final String ENCODED_LIST = "encodedList";

    @Deprecated
    public TimelineData(DynamicRealmObject dObj) {
        super(dObj);
    }

    @Deprecated
    public long getFromTs() {
        return obj.getLong(FROM_TS);
    }

    @Deprecated
    public List<EventType> getTypes() {
        // Returns a live view of the row's links, so adding or removing through it changes which
        // event types the row references.
        return DRealmIterable.CreateInstance(obj.getList(TimelineData.EVENT_TYPE), EventType.class);
    }

    @Deprecated
    public long getToTs() {
        return obj.getLong(TO_TS);
    }

    @Deprecated
    public RealmList<byte[]> getEncodedList() {
        // The element class is passed explicitly because this is a list of primitive values, not
        // of linked rows.
        return obj.getList(ENCODED_LIST, byte[].class);
    }

    @Deprecated
    public RealmList<Long> getTsList() {
        return obj.getList(TS_LIST, Long.class);
    }

    @Deprecated
    public int getEventCount() {
        return obj.getInt(EVENT_COUNT);
    }

    @Deprecated
    public int getOccurrenceCount() {
        return obj.getInt(OCCURRENCE_COUNT);
    }

    @Deprecated
    public boolean getAppFlag() {
        return obj.getBoolean(APP_FLAG);
    }

    @Deprecated
    public double getFirstLat() {
        return obj.getDouble(FIRST_LAT);
    }

    @Deprecated
    public double getFirstLng() {
        return obj.getDouble(FIRST_LNG);
    }

    @Deprecated
    public double getTps() {
        return obj.getDouble(TPS);
    }

    @Deprecated
    public double getAvs() {
        return obj.getDouble(AVS);
    }

    @Deprecated
    public double getDst() {
        return obj.getDouble(DST);
    }

    @Deprecated
    public long getDur() {
        return obj.getLong(DUR);
    }

    @Deprecated
    public double getMang() {
        return obj.getDouble(MANG);
    }

    @Deprecated
    public byte[] getMeta() {
        return obj.getBlob(META);
    }

    @Deprecated
    public void setToTs(long toTs) {
        obj.setLong(TO_TS, toTs);
    }

    @Deprecated
    public void setTsList(RealmList<Long> tsList) {
        obj.setList(TS_LIST, tsList);
    }

    @Deprecated
    public void setAppFlag(boolean app) {
        obj.setBoolean(APP_FLAG, app);
    }

    @Deprecated
    public void setEventCount(int ec) {
        obj.setInt(EVENT_COUNT, ec);
    }

    @Deprecated
    public void setOccurrenceCount(int oc) {
        obj.setInt(OCCURRENCE_COUNT, oc);
    }

    @Deprecated
    public void setEncodedList(RealmList<byte[]> encodedList) {
        obj.setList(ENCODED_LIST, encodedList);
    }

    /**
     * lat must be non-null, because it is unboxed for setDouble; this is why updateRealmObject
     * checks it first.
     */
    @Deprecated
    public void setFirstLat(Double lat) {
        obj.setDouble(FIRST_LAT, lat);
    }

    @Deprecated
    public void setFirstLng(Double lng) {
        obj.setDouble(FIRST_LNG, lng);
    }

    @Deprecated
    public void setAvs(double avs) {
        obj.setDouble(AVS, avs);
    }

    @Deprecated
    public void setTps(double tps) {
        obj.setDouble(TPS, tps);
    }

    @Deprecated
    public void setDst(double dst) {
        obj.setDouble(DST, dst);
    }

    @Deprecated
    public void setDur(long dur) {
        obj.setLong(DUR, dur);
    }

    @Deprecated
    public void setMang(double mang) {
        obj.setDouble(MANG, mang);
    }

    @Deprecated
    public void setMeta(byte[] meta) {
        obj.setBlob(META, meta);
    }

    /**
     * Every mutable column is overwritten from the model, while fromTs (the primary key) and the
     * event type links stay as they are. Null coordinates keep the stored values.
     */
    @Deprecated
    public void updateRealmObject(TimelineDataModel tsd) {

        setTsList(tsd.ts);
        setEncodedList(tsd.encodedLoc);
        setEventCount(tsd.ec);
        setOccurrenceCount(tsd.oc);
        setToTs(tsd.toTs);
        setAppFlag(tsd.app);
        if(tsd.firstLat != null)
            setFirstLat(tsd.firstLat);
        if(tsd.firstLng != null)
            setFirstLng(tsd.firstLng);
        setAvs(tsd.avs);
        setTps(tsd.tps);
        setDst(tsd.dst);
        setDur(tsd.dur);
        setMang(tsd.mang);
        setMeta(tsd.meta);
    }

    @Deprecated
    public static void createSchema(int tenantId, DynamicRealm realm) {
        Log.d(TAG, "TimelineData createSchema: ");
        // When the caller already holds a transaction, schema creation joins it; otherwise it runs
        // in its own transaction.
        boolean wasNotInTransaction = !realm.isInTransaction();

        if(wasNotInTransaction) {
            realm.beginTransaction();
        }

        RealmSchema rSchema = realm.getSchema();

        // The link list field below needs the event type schema object, so that table must exist
        // before rSchema.get is called.
        if(!rSchema.contains(EventType.SUFFIX)) {
            EventType.createSchema(tenantId, realm);
        }

        // create throws if this tenant's table already exists, which is why the helper calls this
        // only after contains fails.
        RealmObjectSchema objectSchema = rSchema.create(tenantId + SUFFIX);
        // The coordinates use boxed Double, which makes those columns nullable, while the
        // primitive double and long columns are required. A row whose model has no coordinates
        // keeps null there.
        objectSchema.addField(FROM_TS, long.class, FieldAttribute.PRIMARY_KEY)
                .addField(TO_TS, long.class, FieldAttribute.INDEXED)
                .addField(APP_FLAG, boolean.class, FieldAttribute.INDEXED)
                .addField(EVENT_COUNT, int.class)
                .addField(OCCURRENCE_COUNT, int.class)
                .addField(FIRST_LAT, Double.class)
                .addField(FIRST_LNG, Double.class)
                .addField(TPS, double.class)
                .addField(DUR, long.class)
                .addField(DST, double.class)
                .addField(MANG, double.class)
                .addField(AVS, double.class)
                .addField(META, byte[].class)
                .addRealmListField(TS_LIST, Long.class)
                .addRealmListField(ENCODED_LIST, byte[].class)
                .addRealmListField(EVENT_TYPE, rSchema.get(EventType.SUFFIX));

        if(wasNotInTransaction) {
            realm.commitTransaction();
        }
    }

    @Deprecated
    public static DynamicRealmObject createRealmObject(DynamicRealm realm, TimelineDataModel tsd)
    {
        // fromTs is set at creation as the primary key; a duplicate fromTs in the same table
        // throws.
        DynamicRealmObject obj = realm.createObject(tsd.vid + SUFFIX, tsd.fromTs);
        obj.setLong(TimelineData.TO_TS, tsd.toTs);
        obj.setInt(TimelineData.EVENT_COUNT, tsd.ec);
        obj.setList(TimelineData.TS_LIST, tsd.ts);
        obj.setList(TimelineData.ENCODED_LIST, tsd.encodedLoc);
        obj.setBoolean(TimelineData.APP_FLAG, tsd.app);

        if(tsd.firstLat != null) {
            obj.setDouble(TimelineData.FIRST_LAT, tsd.firstLat);
        }
        if(tsd.firstLng != null) {
            obj.setDouble(TimelineData.FIRST_LNG, tsd.firstLng);
        }

        obj.setDouble(TimelineData.TPS, tsd.tps);
        obj.setLong(TimelineData.DUR, tsd.dur);
        obj.setDouble(TimelineData.DST, tsd.dst);
        obj.setDouble(TimelineData.MANG, tsd.mang);
        obj.setInt(TimelineData.OCCURRENCE_COUNT, tsd.oc);
        obj.setDouble(TimelineData.AVS, tsd.avs);
        obj.setBlob(TimelineData.META, tsd.meta);

        // An unmanaged list holding managed rows, which setList turns into the row's links.
        RealmList<DynamicRealmObject> eventObjects = new RealmList<>();
        for(EventTypeModel eType : tsd.t) {
            int type = eType.type;
            // Type ids repeated within one model reuse the row created on first sight. Types [3,
            // 3] create row 3 once, the second lookup finds it, and the list links that row twice.
            // The vid given to EventTypeModel is not part of the key.
            DynamicRealmObject eTypeObj = realm.where(EventType.SUFFIX).equalTo(EventType.TYPE_ID, type).findFirst();
            if(eTypeObj == null) {
                eTypeObj = EventType.createRealmObject(realm, new EventTypeModel(tsd.vid, type));
            }

            eventObjects.add(eTypeObj);
        }

        obj.setList(TimelineData.EVENT_TYPE, eventObjects);

        return obj;
    }

}
