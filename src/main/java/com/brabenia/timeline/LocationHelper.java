package com.brabenia.timeline;

import com.brabenia.AvroCodec;
import com.brabenia.db.RealmHelper;
import com.brabenia.dynamicrealm.models.TimelineDataModel;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.TimelineEvents;
import com.gartavia.schemas.Loc_Event;

import java.util.Comparator;
import java.util.List;

/**
 * Builds the stored form of a slot: tsList and encodedList hold one entry per point, ec counts
 * them. dst is in metres, dur in seconds, tps and avs in km/h.
 */
public class LocationHelper {

    // AvroCodec reuses its decoder, so each thread gets its own.
    private static final ThreadLocal<AvroCodec> codec = ThreadLocal.withInitial(AvroCodec::new);

    /**
     * Either a location with its encoded forms, or a special event carried by its slot model
     * (isSplEvent, tdm).
     */
    public static class LocationContainer {
        public Loc_Event loc_event;
        public byte[] encoded;
        public byte[] encodedAlt;
        public boolean isSplEvent;
        public TimelineEventsModel tdm;

        public LocationContainer(Loc_Event locEvent, byte[] encoded, byte[] encodedAlt) {
            this.loc_event = locEvent;
            this.encoded = encoded;
            this.encodedAlt = encodedAlt;
        }

        public LocationContainer(Loc_Event locEvent, byte[] encoded) {
            this(locEvent, encoded, null);
        }

        /**
         * loc_event stays null when the bytes do not decode to a location.
         */
        public LocationContainer(byte[] encoded) {
            this(getDecodedLocation(encoded), encoded, null);
        }

        public LocationContainer(TimelineEventsModel tdm, boolean isSplEvent) {
            this.tdm = tdm;
            this.isSplEvent = isSplEvent;
        }

        /**
         * Returns null when the bytes are not an encoded location.
         */
        public static Loc_Event getDecodedLocation(byte[] encoded) {
            try {
                AvroCodec.DecodeResult result = new AvroCodec.DecodeResult();
                codec.get().Decode(encoded, result);
                return result.obj instanceof Loc_Event ? (Loc_Event) result.obj : null;
            } catch (Exception e) {
                return null;
            }
        }

        private long getTs() {
            if (tdm != null) return tdm.fromTs;
            return loc_event != null ? loc_event.getTs() : 0;
        }
    }

    /**
     * Oldest first; at the same time a special event comes before a location, so the slot it opens
     * gets that location.
     */
    public static final Comparator<LocationContainer> ascendingCompLoc = (a, b) -> {
        int byTs = Long.compare(a.getTs(), b.getTs());
        return byTs != 0 ? byTs : Boolean.compare(b.isSplEvent, a.isSplEvent);
    };

    private static class Stats {
        double dst, tps, mang, avs;
        long dur, toTs = -1;
    }

    private static Stats getStats(List<byte[]> encodedList) {
        Stats stats = new Stats();
        Loc_Event prev = null;
        for (byte[] encoded : encodedList) {
            Loc_Event loc = LocationContainer.getDecodedLocation(encoded);
            if (loc == null) continue;
            if (prev != null) {
                stats.dur += loc.getTs() - prev.getTs();
                stats.dst += getDistance(prev, loc);
            }
            if (loc.getSpd() != null) stats.tps = Math.max(stats.tps, loc.getSpd());
            if (loc.getAng() != null) stats.mang = Math.max(stats.mang, loc.getAng());
            stats.toTs = loc.getTs();
            prev = loc;
        }
        stats.avs = getAvs(stats.dst, stats.dur);
        return stats;
    }

    private static double getDistance(Loc_Event from, Loc_Event to) {
        if (from.getLat() == null || from.getLng() == null || to.getLat() == null || to.getLng() == null)
            return 0;
        return RealmHelper.sphericalCosinus(from.getLat(), from.getLng(), to.getLat(), to.getLng());
    }

    private static double getAvs(double dst, long dur) {
        return dur > 0 ? dst * 3.6 / dur : 0;
    }

    /**
     * Recomputes the stats from the encoded points. toTs moves to the last point; with no
     * decodable point it is left as it is.
     */
    public static void calculateStats(TimelineEventsModel tdm) {
        Stats stats = getStats(tdm.encodedList);
        tdm.dst = stats.dst;
        tdm.dur = stats.dur;
        tdm.tps = stats.tps;
        tdm.mang = stats.mang;
        tdm.avs = stats.avs;
        if (stats.toTs != -1) tdm.toTs = stats.toTs;
    }

    public static void calculateStats(TimelineDataModel tdm) {
        Stats stats = getStats(tdm.encodedLoc);
        tdm.dst = stats.dst;
        tdm.dur = stats.dur;
        tdm.tps = stats.tps;
        tdm.mang = stats.mang;
        tdm.avs = stats.avs;
        if (stats.toTs != -1) tdm.toTs = stats.toTs;
    }

    /**
     * The part of a stored slot whose points lie in [sdt, edt), or null when none does. A slot
     * that lies wholly inside keeps its stored stats; a cut one gets them recomputed. The vid is
     * read from the first point.
     */
    public static TimelineEventsModel splitTimelineData(TimelineEvents te, int sdt, int edt) {
        List<Long> tsList = te.getTsList();
        int count = Math.min(tsList.size(), te.getEncodedList().size());
        int sIdx = 0;
        while (sIdx < count && tsList.get(sIdx) < sdt) sIdx++;
        int eIdx = count;
        while (eIdx > sIdx && tsList.get(eIdx - 1) >= edt) eIdx--;
        if (sIdx >= eIdx) return null;

        Loc_Event first = LocationContainer.getDecodedLocation(te.getEncodedList().get(sIdx));
        if (first == null) return null;
        if (sIdx == 0 && eIdx == tsList.size()) return new TimelineEventsModel(first.getVid(), te);

        TimelineEventsModel tdm = new TimelineEventsModel(first.getVid(), te, sIdx, eIdx);
        tdm.firstLat = first.getLat();
        tdm.firstLng = first.getLng();
        tdm.meta = te.getMeta();
        return tdm;
    }

    /**
     * Appends the locations to the slot, each one joined to the one before it, starting from last
     * (the slot's last stored point) when given. Special events and locations that are not later
     * than the previous point are left out.
     */
    public static void fillSlot(TimelineEventsModel tdm, LocationContainer last, List<LocationContainer> locations) {
        LocationContainer prev = last;
        for (LocationContainer container : locations) {
            if (container.isSplEvent || container.loc_event == null) continue;
            if (prev != null && container.loc_event.getTs() <= prev.loc_event.getTs()) continue;
            if (prev != null && container.loc_event.getLat() != null) {
                computeDataForSuccesiveLocs(tdm, container, prev);
            } else {
                addPingToSlot(tdm, container);
            }
            prev = container;
        }
        fillEndStats(tdm, prev);
    }

    /**
     * Closes the slot at its last point (never before fromTs) and sets ec and avs.
     */
    public static void fillEndStats(TimelineEventsModel tdm, LocationContainer last) {
        long toTs = tdm.fromTs;
        if (tdm.tsList.size() > 0) toTs = Math.max(toTs, tdm.tsList.get(tdm.tsList.size() - 1));
        if (last != null && last.loc_event != null) toTs = Math.max(toTs, last.loc_event.getTs());
        tdm.toTs = toTs;
        tdm.ec = tdm.encodedList.size();
        tdm.avs = getAvs(tdm.dst, tdm.dur);
    }

    /**
     * Adds the location to the slot. The leg from the last written location counts towards dst and
     * dur only when it lies inside the slot, i.e. the last location is not older than fromTs; a
     * slot opened at that last location also gets it as its first point.
     */
    public static void computeDataForSuccesiveLocs(TimelineEventsModel tdm, LocationContainer current, LocationContainer last) {
        Loc_Event lastLoc = last.loc_event;
        if (last != current && lastLoc != null && lastLoc.getTs() >= tdm.fromTs) {
            if (tdm.encodedList.size() == 0) addPingToSlot(tdm, last);
            tdm.dur += current.loc_event.getTs() - lastLoc.getTs();
            tdm.dst += getDistance(lastLoc, current.loc_event);
        }
        addPingToSlot(tdm, current);
    }

    /**
     * Adds the location to the slot's lists and top values, with no distance or duration.
     */
    public static void addPingToSlot(TimelineEventsModel tdm, LocationContainer container) {
        Loc_Event loc = container.loc_event;
        tdm.tsList.add(loc.getTs());
        tdm.encodedList.add(container.encoded);
        tdm.ec = tdm.encodedList.size();
        if (loc.getSpd() != null) tdm.tps = Math.max(tdm.tps, loc.getSpd());
        if (loc.getAng() != null) tdm.mang = Math.max(tdm.mang, loc.getAng());
        if (tdm.firstLat == null && loc.getLat() != null) {
            tdm.firstLat = loc.getLat();
            tdm.firstLng = loc.getLng();
        }
    }
}
