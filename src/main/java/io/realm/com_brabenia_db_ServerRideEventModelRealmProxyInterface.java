/*
 * Interface through which Realm reads and writes the fields of ServerRideEventModel, one realmGet$
 * and realmSet$ pair for each field. rs links to an AppRideStats object. ts, lat, lng, spd, hepe
 * and lAngle are RealmLists of Long, Double or Float, and the remaining fields are long, int,
 * String or boolean values.
 */
package io.realm;

import com.brabenia.db.AppRideStats;

/**
 * Field accessors of ServerRideEventModel, as Realm's annotation processor declares them.
 */
public interface com_brabenia_db_ServerRideEventModelRealmProxyInterface {
    public long realmGet$rideid();
    public void realmSet$rideid(long value);
    public int realmGet$vid();
    public void realmSet$vid(int value);
    public String realmGet$tag();
    public void realmSet$tag(String value);
    public boolean realmGet$isr();
    public void realmSet$isr(boolean value);
    public boolean realmGet$syncing();
    public void realmSet$syncing(boolean value);
    public int realmGet$ackId();
    public void realmSet$ackId(int value);
    /**
     * A link to another Realm object rather than a value column.
     */
    public AppRideStats realmGet$rs();
    public void realmSet$rs(AppRideStats value);
    public int realmGet$ec();
    public void realmSet$ec(int value);
    /**
     * Lists of boxed Long, Double and Float values, one list per field.
     */
    public RealmList<Long> realmGet$ts();
    public void realmSet$ts(RealmList<Long> value);
    public RealmList<Double> realmGet$lat();
    public void realmSet$lat(RealmList<Double> value);
    public RealmList<Double> realmGet$lng();
    public void realmSet$lng(RealmList<Double> value);
    public RealmList<Float> realmGet$spd();
    public void realmSet$spd(RealmList<Float> value);
    public RealmList<Float> realmGet$hepe();
    public void realmSet$hepe(RealmList<Float> value);
    public RealmList<Float> realmGet$lAngle();
    public void realmSet$lAngle(RealmList<Float> value);
}
