/*
 * Realm model for one recorded ride, keyed by rideid. Each GPS point is stored at the same index
 * across the parallel lists ts, lat, lng, spd and hepe, alongside a running count ec and a linked
 * AppRideStats. The three-argument constructor prepares an empty running ride, saveLocation adds
 * one point and updates the stats, and RealmHelper's createRide and copyAndComputeStats fill or
 * copy these lists. isr marks a ride that getRunningRide reports, and syncing is set once a point
 * is saved for a positive rideid.
 */
package com.brabenia.db;

import android.location.Location;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.com_brabenia_db_ServerRideEventModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ServerRideEventModel extends RealmObject implements RideEvent,
		com_brabenia_db_ServerRideEventModelRealmProxyInterface {

	@PrimaryKey
	public long rideid;
	public int vid;
	public String tag;
	public boolean isr;
	@Index public boolean syncing;
	/**
	 * copyAndComputeStats caps this value at the event count of the model it fills.
	 */
	public int ackId;
	public AppRideStats rs;
	public int ec;

	public RealmList<Long> ts;
	public RealmList<Double> lat;
	public RealmList<Double> lng;
	public RealmList<Float> spd;
	public RealmList<Float> hepe;
	/**
	 * createRide fills lAngle for Event input, but saveLocation and copyAndComputeStats do not add
	 * to it, so it can be shorter than the other lists.
	 */
	public RealmList<Float> lAngle;

	// contructors
	public ServerRideEventModel() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	/**
	 * Starts a running ride with isr true, syncing false, empty point lists and a new AppRideStats
	 * built from rs_key. lAngle is left unset here, and ec starts at 0.
	 */
	public ServerRideEventModel(long id, int vid, String rs_key) {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		realmSet$rideid(id);
		realmSet$isr(true);
		realmSet$vid(vid);

		realmSet$syncing(false);

		realmSet$ts(new RealmList<>());
		realmSet$lat(new RealmList<>());
		realmSet$lng(new RealmList<>());
		realmSet$spd(new RealmList<>());
		realmSet$hepe(new RealmList<>());
		realmSet$rs(new AppRideStats(rs_key));
	}

	/**
	 * Adds one point to every list except lAngle, all at the same index, and counts it in ec; on a
	 * managed instance this must run inside a write transaction.
	 */
	@Override public void saveLocation(Location location) {
		realmSet$ec(realmGet$ec() + 1);

		// convert milli seconds to seconds
		realmGet$ts().add(Long.valueOf(Math.round(location.getTime() / 1000.0)));
		realmGet$lat().add(Double.valueOf(location.getLatitude()));
		realmGet$lng().add(Double.valueOf(location.getLongitude()));
		// Example: 10 m/s is stored as 36 km/h. The time above is rounded to whole seconds, so
		// 12345678 ms is stored as 12346.
		realmGet$spd().add(Float.valueOf(location.getSpeed() * 3.6f));  // change m/s to Kmph
		// hepe stores the reported accuracy radius in meters.
		realmGet$hepe().add(Float.valueOf(location.getAccuracy()));
		realmGet$rs().updateStats(location);


		// Only positive ride ids are flagged as syncing, and the flag is never cleared here.
		if (realmGet$rideid() > 0) {
			realmSet$syncing(true);
		}

	}

	/**
	 * These accessors forward to the fields, and managed proxies override them, which is why
	 * saveLocation goes through them rather than the fields.
	 */
	@Override
	public int realmGet$ackId() {
		return ackId;
	}

	@Override
	public int realmGet$ec() {
		return ec;
	}

	@Override
	public RealmList<Float> realmGet$hepe() {
		return hepe;
	}

	@Override
	public boolean realmGet$isr() {
		return isr;
	}

	@Override
	public RealmList<Float> realmGet$lAngle() {
		return lAngle;
	}

	@Override
	public RealmList<Double> realmGet$lat() {
		return lat;
	}

	@Override
	public RealmList<Double> realmGet$lng() {
		return lng;
	}

	@Override
	public long realmGet$rideid() {
		return rideid;
	}

	@Override
	public AppRideStats realmGet$rs() {
		return rs;
	}

	@Override
	public RealmList<Float> realmGet$spd() {
		return spd;
	}

	@Override
	public boolean realmGet$syncing() {
		return syncing;
	}

	@Override
	public String realmGet$tag() {
		return tag;
	}

	@Override
	public RealmList<Long> realmGet$ts() {
		return ts;
	}

	@Override
	public int realmGet$vid() {
		return vid;
	}

	@Override
	public void realmSet$ackId(int ackId) {
		this.ackId = ackId;
	}

	@Override
	public void realmSet$ec(int ec) {
		this.ec = ec;
	}

	@Override
	public void realmSet$hepe(RealmList<Float> hepe) {
		this.hepe = hepe;
	}

	@Override
	public void realmSet$isr(boolean isr) {
		this.isr = isr;
	}

	@Override
	public void realmSet$lAngle(RealmList<Float> lAngle) {
		this.lAngle = lAngle;
	}

	@Override
	public void realmSet$lat(RealmList<Double> lat) {
		this.lat = lat;
	}

	@Override
	public void realmSet$lng(RealmList<Double> lng) {
		this.lng = lng;
	}

	@Override
	public void realmSet$rideid(long rideid) {
		this.rideid = rideid;
	}

	@Override
	public void realmSet$rs(AppRideStats rs) {
		this.rs = rs;
	}

	@Override
	public void realmSet$spd(RealmList<Float> spd) {
		this.spd = spd;
	}

	@Override
	public void realmSet$syncing(boolean syncing) {
		this.syncing = syncing;
	}

	@Override
	public void realmSet$tag(String tag) {
		this.tag = tag;
	}

	@Override
	public void realmSet$ts(RealmList<Long> ts) {
		this.ts = ts;
	}

	@Override
	public void realmSet$vid(int vid) {
		this.vid = vid;
	}

}
