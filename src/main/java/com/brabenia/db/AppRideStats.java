/*
 * A ride summary stored in Realm and built up one location fix at a time by updateStats: top
 * speed, elapsed seconds, distance, first position and fix count. The previous fix's position and
 * time stay in the object, so each new fix adds only the step from its predecessor. The accessor
 * methods read and write each field directly.
 */
package com.brabenia.db;

import android.location.Location;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class AppRideStats extends RealmObject {

    /**
     * Key supplied by the owner; LocalRideEventModel passes its compact ride id.
     */
    @PrimaryKey
    public String rideid;
    public double tps;         // top speed
    /**
     * Sum of whole-second gaps between consecutive fixes, not wall time since the ride started.
     */
    public long dur;              // in seconds
    /**
     * Sum of RealmHelper.sphericalCosinus over consecutive fixes.
     */
    public double dst;
    public double fln, flt;           // first longitude, First latitude
    /**
     * Seconds of the last fix; 0 marks that no fix has been seen yet.
     */
    public long lastTs;
    public double prevlt, prevln; //previous value of latitude and longitude
    /**
     * The constructor does not set this field, so it starts at 0.
     */
    public int ec; //elements count
    @Index
    public boolean serverStopped;

    public AppRideStats() {
    }

    public AppRideStats(String rideid) {
        this.rideid = rideid;
        this.tps = 0;
        this.dur = 0;
        this.dst = 0;
        this.fln = this.flt = 0;
        this.lastTs = 0;
        this.prevlt = this.prevln = 0;
        this.serverStopped = false;
    }

    public void updateStats(Location l) {
        // Location speed is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s becomes
        // 36.
        float spd = l.getSpeed() * 3.6f;
        // For the first fix, this records the start position and seeds the top speed. No distance
        // or duration is added because there is no predecessor.
        if (this.lastTs == 0) {
            this.flt = l.getLatitude();
            this.fln = l.getLongitude();
            this.tps = spd;
        } else {
            if (spd > this.tps) {
                this.tps = spd;
            }

            this.dst += RealmHelper.sphericalCosinus(this.prevlt, this.prevln, l.getLatitude(), l.getLongitude());
            // Integer division drops milliseconds: with lastTs 1005, a fix at 1007900 ms adds 1007
            // - 1005 = 2 seconds.
            this.dur += (((long) (l.getTime() / 1000)) - this.lastTs);
        }

        // Updated on every call, so the next call measures from this fix.
        this.lastTs = ((long) (l.getTime() / 1000));
        this.prevlt = l.getLatitude();
        this.prevln = l.getLongitude();
        this.ec += 1;
    }

    public double realmGet$dst() {
        return dst;
    }

    public long realmGet$dur() {
        return dur;
    }

    public int realmGet$ec() {
        return ec;
    }

    public double realmGet$fln() {
        return fln;
    }

    public double realmGet$flt() {
        return flt;
    }

    public long realmGet$lastTs() {
        return lastTs;
    }

    public double realmGet$prevln() {
        return prevln;
    }

    public double realmGet$prevlt() {
        return prevlt;
    }

    public String realmGet$rideid() {
        return rideid;
    }

    public boolean realmGet$serverStopped() {
        return serverStopped;
    }

    public double realmGet$tps() {
        return tps;
    }

    public void realmSet$dst(double dst) {
        this.dst = dst;
    }

    public void realmSet$dur(long dur) {
        this.dur = dur;
    }

    public void realmSet$ec(int ec) {
        this.ec = ec;
    }

    public void realmSet$fln(double fln) {
        this.fln = fln;
    }

    public void realmSet$flt(double flt) {
        this.flt = flt;
    }

    public void realmSet$lastTs(long lastTs) {
        this.lastTs = lastTs;
    }

    public void realmSet$prevln(double prevln) {
        this.prevln = prevln;
    }

    public void realmSet$prevlt(double prevlt) {
        this.prevlt = prevlt;
    }

    public void realmSet$rideid(String rideid) {
        this.rideid = rideid;
    }

    public void realmSet$serverStopped(boolean serverStopped) {
        this.serverStopped = serverStopped;
    }

    public void realmSet$tps(double tps) {
        this.tps = tps;
    }
}
