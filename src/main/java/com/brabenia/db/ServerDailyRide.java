/*
 * Realm model for one daily ride summary, keyed by the string idx, with indexed numeric fields for
 * queries, a byte array snap, and two lists of strings and integers. The realmGet$ and realmSet$
 * methods are the accessors required by the generated proxy interface. On an unmanaged instance
 * they simply read and write the fields; a managed instance is a generated proxy subclass that
 * overrides them so they go through the database.
 */
package com.brabenia.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.com_brabenia_db_ServerDailyRideRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ServerDailyRide extends RealmObject implements com_brabenia_db_ServerDailyRideRealmProxyInterface {

    /**
     * The primary key must be unique per row, and insertOrUpdate matches existing rows by it.
     */
    @PrimaryKey
    public String idx;

    public byte[] snap;

    public boolean refresh;

    //max speed
    @Index
    public int tps;

    /**
     * Each indexed field costs extra work on writes in return for faster equality and range
     * queries on that field.
     */
    @Index
    public int dur;

    @Index
    public int dst;

    @Index
    public long sdt;


    /**
     * The class never creates this list, so it is null on a new unmanaged instance until it is
     * set; the same holds for pubTransTypes.
     */
    public RealmList<String> tag;

    // average speed
    public double avs;

    //vehicle id
    @Index
    public int vid;

    public double cost;

    public double fuelConsumption;

    public RealmList<Integer> pubTransTypes;

    public int vehType;

    public int rideCount;
    public long rideStartTs;

    /**
     * Realm needs a public no-argument constructor; when the instance is a generated proxy, its
     * object context is injected first.
     */
    public ServerDailyRide() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * RealmHelper reads and writes models through realmGet$ and realmSet$ rather than through the
     * fields, so on a managed proxy the overridden versions reach the database.
     */
    @Override
    public double realmGet$avs() {
        return avs;
    }

    @Override
    public double realmGet$cost() {
        return cost;
    }

    @Override
    public int realmGet$dst() {
        return dst;
    }

    @Override
    public int realmGet$dur() {
        return dur;
    }

    @Override
    public double realmGet$fuelConsumption() {
        return fuelConsumption;
    }

    @Override
    public String realmGet$idx() {
        return idx;
    }

    @Override
    public RealmList<Integer> realmGet$pubTransTypes() {
        return pubTransTypes;
    }

    @Override
    public boolean realmGet$refresh() {
        return refresh;
    }

    @Override
    public int realmGet$rideCount() {
        return rideCount;
    }

    @Override
    public long realmGet$rideStartTs() {
        return rideStartTs;
    }

    @Override
    public long realmGet$sdt() {
        return sdt;
    }

    @Override
    public byte[] realmGet$snap() {
        return snap;
    }

    @Override
    public RealmList<String> realmGet$tag() {
        return tag;
    }

    @Override
    public int realmGet$tps() {
        return tps;
    }

    @Override
    public int realmGet$vehType() {
        return vehType;
    }

    @Override
    public int realmGet$vid() {
        return vid;
    }

    /**
     * On a managed instance the setters must run inside a write transaction, such as the one
     * RealmHelper.readWrite provides.
     */
    @Override
    public void realmSet$avs(double avs) {
        this.avs = avs;
    }

    @Override
    public void realmSet$cost(double cost) {
        this.cost = cost;
    }

    @Override
    public void realmSet$dst(int dst) {
        this.dst = dst;
    }

    @Override
    public void realmSet$dur(int dur) {
        this.dur = dur;
    }

    @Override
    public void realmSet$fuelConsumption(double fuelConsumption) {
        this.fuelConsumption = fuelConsumption;
    }

    @Override
    public void realmSet$idx(String idx) {
        this.idx = idx;
    }

    @Override
    public void realmSet$pubTransTypes(RealmList<Integer> pubTransTypes) {
        this.pubTransTypes = pubTransTypes;
    }

    @Override
    public void realmSet$refresh(boolean refresh) {
        this.refresh = refresh;
    }

    @Override
    public void realmSet$rideCount(int rideCount) {
        this.rideCount = rideCount;
    }

    @Override
    public void realmSet$rideStartTs(long rideStartTs) {
        this.rideStartTs = rideStartTs;
    }

    @Override
    public void realmSet$sdt(long sdt) {
        this.sdt = sdt;
    }

    @Override
    public void realmSet$snap(byte[] snap) {
        this.snap = snap;
    }

    @Override
    public void realmSet$tag(RealmList<String> tag) {
        this.tag = tag;
    }

    @Override
    public void realmSet$tps(int tps) {
        this.tps = tps;
    }

    @Override
    public void realmSet$vehType(int vehType) {
        this.vehType = vehType;
    }

    @Override
    public void realmSet$vid(int vid) {
        this.vid = vid;
    }
}
