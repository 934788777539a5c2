package com.brabenia.db;

import android.location.Location;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Parallel lists with one entry per fix at the same index. ec counts the appends.
 */
public class LocalRideEventModel extends RealmObject implements RideEvent {

    @PrimaryKey
    public long rideid;
    public int ec, ackId;
    public boolean isr, isSynced;
    public int vid;
    public RealmList<Long> ts;
    public RealmList<Float> spd;
    public RealmList<Double> lat, lng;
    public RealmList<Float> hepe;//Horizontal Error probable
    public AppRideStats rs;
    public String tag;

    public LocalRideEventModel() {
    }

    public LocalRideEventModel(long stime, int vehId, String comapctRideId) {

        // The ride start time doubles as the primary key.
        this.rideid = stime;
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
        // Milliseconds rounded to the nearest second: 1500 ms becomes 2 here, while AppRideStats
        // truncates it to 1.
        this.ts.add(Math.round(l.getTime() / 1000.0));
        this.lat.add(l.getLatitude());
        this.lng.add(l.getLongitude());
        this.spd.add(l.getSpeed() * 3.6f);
        this.hepe.add(l.getAccuracy());

        this.rs.updateStats(l);
    }
}
