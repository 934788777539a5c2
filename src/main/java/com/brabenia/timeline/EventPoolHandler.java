/*
 * Keeps a list of timeline events for each vehicle id and hands them out as time-based pools.
 * updateTimeline appends events, sortTimeline orders each list by start time, and
 * popPoolForVehicle removes a run of leading events that fall inside one pool window. Both adding
 * and popping report list sizes to the JavaScript side through emitTLStatus: "denominator" before
 * an add and "numerator" before a pop.
 */
package com.brabenia.timeline;

import android.util.SparseArray;

import com.brabenia.eb.Module;
import com.brabenia.realm.dal.models.TimelineEventsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EventPoolHandler {

    private final String TAG = EventPoolHandler.class.getCanonicalName();

    /**
     * One day in seconds, the same unit as the epoch seconds the pool model compares against.
     */
    private final long poolTimeThreshold = (long) 60 * 60 * 24;

    private Comparator<TimelineEventsModel> ascendingCompTL;

    /**
     * A vehicle's list is created on the first event for that vehicle.
     */
    private SparseArray<List<TimelineEventsModel>> vehTimeline = new SparseArray<List<TimelineEventsModel>>();

    EventPoolHandler() {
        this.ascendingCompTL = new Comparator<TimelineEventsModel>() {
            @Override
            public int compare(TimelineEventsModel o1, TimelineEventsModel o2) {
                return (int) (o1.fromTs - o2.fromTs);
            }
        };
    }

    /**
     * Walks the vehicle's list from the front, so it relies on sortTimeline having ordered it. It
     * stops at the first event that starts outside the pool and leaves that event and the rest for
     * the next call. Returns null when the vehicle has no events. Example: events starting at 1000
     * (no end), 5000 and 90000 give a pool from 1000 to 87400, if that is already past, which
     * takes the first two.
     */
    EventPoolModel popPoolForVehicle(int vid) {
        List<TimelineEventsModel> tlDump = this.getTLDumpForVehicle(vid);

        EventPoolModel poolWrapper = null;
        int poolRemainingCount = 0;
        // The count is reported before any events are removed.
        emitTLStatus(vid, "numerator", tlDump == null ? poolRemainingCount : tlDump.size());
        if (tlDump != null && tlDump.size() != 0) {
            Iterator<TimelineEventsModel> iter = tlDump.iterator();
            boolean _isPseudoActive;
            poolIterator:
            while (iter.hasNext()) {
                TimelineEventsModel timelineEv = iter.next();

                if (poolWrapper == null) {
                    // The first event opens the pool; without an end time the pool spans one threshold window
                    long fromTs = timelineEv.fromTs;
                    long toTs = timelineEv.toTs;
                    _isPseudoActive = toTs > 0;
                    if (!_isPseudoActive)
                        toTs = fromTs + poolTimeThreshold;
                    poolWrapper = new EventPoolModel(fromTs, toTs);
                    poolWrapper.isPseudoOnly = _isPseudoActive;
                } else if (poolWrapper.isPseudoOnly && poolWrapper.toTs > 0 && timelineEv.toTs > poolWrapper.toTs
                        && _checkIfPartOfPool(poolWrapper, timelineEv)) {
                    // A pseudo event that starts inside the pool only extends its end
                    poolWrapper.toTs = timelineEv.toTs;
                }

                if (_checkIfPartOfPool(poolWrapper, timelineEv)) {
                    poolWrapper.events.add(timelineEv);
                    // Removing through the iterator keeps the walk valid, and popped events are
                    // gone from the vehicle's list for good.
                    iter.remove();
                } else {
                    break poolIterator;
                }
            }
        }
        return poolWrapper;
    }

    private List<TimelineEventsModel> getTLDumpForVehicle(int vid) {
        return this.vehTimeline.get(vid, null);
    }

    /**
     * Reports the size before the add, then appends without sorting. After creating an empty list
     * it calls itself once, and that call finds the list.
     */
    void updateTimeline(TimelineEventsModel teModel) {
        int vid = teModel.vid;
        List<TimelineEventsModel> tlDump_ = this.getTLDumpForVehicle(vid);
        if (tlDump_ == null) {
            this.vehTimeline.put(vid, new ArrayList<TimelineEventsModel>());
            updateTimeline(teModel);
            return;
        }
        emitTLStatus(teModel.vid, "denominator", tlDump_.size());
        tlDump_.add(teModel);
    }

    void emitTLStatus(int vid, String key, int val) {
        try {
            JSONObject p = new JSONObject()
                    .put("vid", vid)
                    .put(key, val);
            JSONObject json = new JSONObject()
                    .put("a", "VEH_TL_STATUS")
                    .put("d", p);
            Module.emitToJS(json.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts each vehicle's list in place by ascending start time.
     */
    void sortTimeline() {
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < vehTimeline.size(); i++) {
            int key = vehTimeline.keyAt(i);
            Collections.sort(vehTimeline.get(key), this.ascendingCompTL);
        }
    }

    // An event belongs to the pool if it starts within the pool's range; a negative end means open-ended
    private boolean _checkIfPartOfPool(EventPoolModel pool, TimelineEventsModel evt) {
        return evt.fromTs >= pool.fromTs
                && (pool.toTs < 0 || evt.fromTs <= pool.toTs);
    }

}
