/*
 * A Realm-stored record of a ride being captured on the device. Each saved location fix is
 * appended to five parallel lists and folded into an attached AppRideStats summary. The second
 * constructor prepares the empty lists and the summary that saveLocation needs, while the
 * no-argument constructor leaves them unset.
 */
package com.brabenia.db;

import android.location.Location;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LocalRideEventModel extends RealmObject implements RideEvent {

    /**
     * Key is the ride start time given to the constructor.
     */
    @PrimaryKey
    public long rideid;
    public int ec, ackId;
    public boolean isr, isSynced;
    public int vid;
    /**
     * saveLocation grows ts, spd, lat, lng and hepe together, so index i in each describes the
     * same fix. Their length equals ec for a ride begun with this constructor.
     */
    public RealmList<Long> ts;
    public RealmList<Float> spd;
    public RealmList<Double> lat, lng;
    public RealmList<Float> hepe;//Horizontal Error probable
    /**
     * Summary belonging to this ride, created with the compact id as its key.
     */
    public AppRideStats rs;
    public String tag;

    public LocalRideEventModel() {
    }

    public LocalRideEventModel(long stime, int vehId, String comapctRideId) {

        this.rideid = stime;
        // New rides start with isr true; ackId, isSynced and tag keep their defaults.
        this.isr = true;
        this.vid = vehId;
        this.ts = new RealmList<Long>();
        this.lat = new RealmList<Double>();
        this.lng = new RealmList<Double>();
        this.spd = new RealmList<Float>();
        this.hepe = new RealmList<Float>();
        this.rs = new AppRideStats(comapctRideId);
    }

    @Override
    public void saveLocation(Location l) {
        ec += 1;
        // Rounded to the nearest second, so 1005500 ms is stored as 1006, while AppRideStats
        // truncates the same fix to 1005.
        this.ts.add(Math.round(l.getTime() / 1000.0));
        this.lat.add(l.getLatitude());
        this.lng.add(l.getLongitude());
        // Stored in km/h, the same unit as the AppRideStats top speed.
        this.spd.add(l.getSpeed() * 3.6f);
        // getAccuracy gives the horizontal accuracy radius in metres.
        this.hepe.add(l.getAccuracy());

        this.rs.updateStats(l);
    }

    public int realmGet$ec() {
        return ec;
    }

    public RealmList<Float> realmGet$hepe() {
        return hepe;
    }

    public boolean realmGet$isr() {
        return isr;
    }

    public RealmList<Double> realmGet$lat() {
        return lat;
    }

    public RealmList<Double> realmGet$lng() {
        return lng;
    }

    public long realmGet$rideid() {
        return rideid;
    }

    public AppRideStats realmGet$rs() {
        return rs;
    }

    public RealmList<Float> realmGet$spd() {
        return spd;
    }

    public String realmGet$tag() {
        return tag;
    }

    public RealmList<Long> realmGet$ts() {
        return ts;
    }

    public int realmGet$vid() {
        return vid;
    }

    public void realmSet$ec(int ec) {
        this.ec = ec;
    }

    public void realmSet$hepe(RealmList<Float> hepe) {
        this.hepe = hepe;
    }

    public void realmSet$isr(boolean isr) {
        this.isr = isr;
    }

    public void realmSet$lat(RealmList<Double> lat) {
        this.lat = lat;
    }

    public void realmSet$lng(RealmList<Double> lng) {
        this.lng = lng;
    }

    public void realmSet$rideid(long rideid) {
        this.rideid = rideid;
    }

    public void realmSet$rs(AppRideStats rs) {
        this.rs = rs;
    }

    public void realmSet$spd(RealmList<Float> spd) {
        this.spd = spd;
    }

    public void realmSet$tag(String tag) {
        this.tag = tag;
    }

    public void realmSet$ts(RealmList<Long> ts) {
        this.ts = ts;
    }

    public void realmSet$vid(int vid) {
        this.vid = vid;
    }
}
