package com.brabenia.timeline;

import com.brabenia.db.RealmHelper;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.TimelineEvents;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.gartavia.schemas.Loc_Event;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * Holds the real-time locations from the socket per vehicle, oldest first, until
 * flushActiveLocation appends them to the vehicle's latest slot. The timeline job fetches stored
 * locations only up to the first of them (getTsOfFirstEvent), so the two join up. Histories are
 * answered from the stored slots followed by the held locations, each location as the map of its
 * record fields (the "d" of an rtEvent).
 */
public class RealTimeHandler {
    private final Map<Integer, List<LocationHelper.LocationContainer>> rtLocations = new HashMap<>();

    public RealTimeHandler() {
    }

    public synchronized void batchRTLocation(Loc_Event locEvt, byte[] encoded, byte[] encodedAlt) {
        if (locEvt == null || locEvt.getTs() == 0) return;
        List<LocationHelper.LocationContainer> locations = rtLocations.get(locEvt.getVid());
        if (locations == null) {
            locations = new ArrayList<>();
            rtLocations.put(locEvt.getVid(), locations);
        }
        locations.add(new LocationHelper.LocationContainer(locEvt, encoded, encodedAlt));
        // a location that arrives late is put in its place
        if (locations.size() > 1 && locations.get(locations.size() - 2).loc_event.getTs() > locEvt.getTs())
            Collections.sort(locations, LocationHelper.ascendingCompLoc);
    }

    /**
     * 0 when no real-time location is held for the vehicle.
     */
    public synchronized long getTsOfFirstEvent(int vid) {
        List<LocationHelper.LocationContainer> locations = rtLocations.get(vid);
        return locations == null || locations.isEmpty() ? 0 : locations.get(0).loc_event.getTs();
    }

    /**
     * cb gets the vehicle's locations from sdt on.
     */
    public void fetchHistory(int vid, int sdt, Callback cb) {
        cb.invoke(toArray(getHistory(vid, sdt, Long.MAX_VALUE)));
    }

    /**
     * Each entry of rides is the fromTs of one of the vehicle's slots; a ride runs up to the next
     * slot, and the latest one on through the real-time locations. cb gets one array of locations
     * per ride, in the order of rides.
     */
    public void fetchRideHistory(ReadableArray rides, int vid, Callback cb) {
        WritableArray histories = new WritableNativeArray();
        for (int i = 0; i < rides.size(); i++) {
            final long fromTs = (long) rides.getDouble(i);
            final long[] toTs = {Long.MAX_VALUE};
            Helper.readTimelineEvents(vid, query -> {
                TimelineEvents next = query.greaterThan("fromTs", fromTs).sort("fromTs", Sort.ASCENDING).findFirst();
                if (next != null) toTs[0] = next.getFromTs() - 1;
            });
            histories.pushArray(toArray(getHistory(vid, fromTs, toTs[0])));
        }
        cb.invoke(histories);
    }

    /**
     * Distance in metres covered since the ignition went on at sts.
     */
    public double fetchIgnOnDst(int vid, int sts) {
        double dst = 0;
        Loc_Event prev = null;
        for (Loc_Event loc : getHistory(vid, sts, Long.MAX_VALUE)) {
            if (loc.getLat() == null || loc.getLng() == null) continue;
            if (prev != null)
                dst += RealmHelper.sphericalCosinus(prev.getLat(), prev.getLng(), loc.getLat(), loc.getLng());
            prev = loc;
        }
        return dst;
    }

    /**
     * Appends the held locations of each vehicle to its latest slot, as LocationHandler does with
     * a batch outside a pool, and lets them go. As there, locations are dropped when the vehicle
     * has no slot with points yet.
     */
    public void flushActiveLocation(Callback cb) {
        Map<Integer, List<LocationHelper.LocationContainer>> flushed;
        synchronized (this) {
            flushed = new HashMap<>();
            for (Map.Entry<Integer, List<LocationHelper.LocationContainer>> held : rtLocations.entrySet())
                flushed.put(held.getKey(), new ArrayList<>(held.getValue()));
        }
        for (Map.Entry<Integer, List<LocationHelper.LocationContainer>> entry : flushed.entrySet()) {
            final int vid = entry.getKey();
            Helper.readWriteTimelineEvents(vid, query -> {
                TimelineEvents latest = query.sort("fromTs", Sort.DESCENDING).findFirst();
                if (latest == null || latest.getEncodedList().size() == 0) return;
                byte[] lastEncoded = latest.getEncodedList().get(latest.getEncodedList().size() - 1);
                Loc_Event lastLoc = LocationHelper.LocationContainer.getDecodedLocation(lastEncoded);
                if (lastLoc == null) return;
                TimelineEvents stored = query.getRealm().copyFromRealm(latest);
                TimelineEventsModel model = new TimelineEventsModel(vid, stored);
                // the slot's meta and oc stay as stored: the model copies neither
                model.meta = stored.meta;
                model.oc = stored.oc;
                LocationHelper.fillSlot(model, new LocationHelper.LocationContainer(lastLoc, lastEncoded), entry.getValue());
                latest.updateRealmObject(model);
            });
            synchronized (this) {
                List<LocationHelper.LocationContainer> locations = rtLocations.get(vid);
                if (locations != null) locations.removeAll(entry.getValue());
            }
        }
        cb.invoke();
    }

    /**
     * Stored locations in [fromTs, toTs], then the held ones after the last stored location.
     */
    private List<Loc_Event> getHistory(int vid, long fromTs, long toTs) {
        final List<Loc_Event> history = new ArrayList<>();
        Helper.readTimelineEvents(vid, query -> {
            RealmResults<TimelineEvents> slots = query.greaterThanOrEqualTo("toTs", fromTs)
                    .lessThanOrEqualTo("fromTs", toTs).findAll().sort("fromTs");
            for (TimelineEvents slot : slots) {
                for (byte[] encoded : slot.getEncodedList()) {
                    Loc_Event loc = LocationHelper.LocationContainer.getDecodedLocation(encoded);
                    if (loc != null && loc.getTs() >= fromTs && loc.getTs() <= toTs) history.add(loc);
                }
            }
        });
        long lastTs = history.isEmpty() ? 0 : history.get(history.size() - 1).getTs();
        synchronized (this) {
            List<LocationHelper.LocationContainer> locations = rtLocations.get(vid);
            if (locations != null) {
                for (LocationHelper.LocationContainer container : locations) {
                    long ts = container.loc_event.getTs();
                    if (ts > lastTs && ts >= fromTs && ts <= toTs) history.add(container.loc_event);
                }
            }
        }
        return history;
    }

    private static WritableArray toArray(List<Loc_Event> locations) {
        WritableArray array = new WritableNativeArray();
        for (Loc_Event loc : locations) {
            WritableMap map = new WritableNativeMap();
            for (Schema.Field field : loc.getSchema().getFields()) {
                Object value = loc.get(field.pos());
                if (value == null) map.putNull(field.name());
                else if (value instanceof Boolean) map.putBoolean(field.name(), (Boolean) value);
                else map.putDouble(field.name(), ((Number) value).doubleValue());
            }
            array.pushMap(map);
        }
        return array;
    }
}
