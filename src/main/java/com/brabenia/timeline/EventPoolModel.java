/*
 * Holds one pool of timeline events with start and end timestamps in seconds, built and filled by
 * EventPoolHandler.
 */
package com.brabenia.timeline;

import com.brabenia.realm.dal.models.TimelineEventsModel;

import java.util.ArrayList;
import java.util.List;

public class EventPoolModel {

    private String TAG = EventPoolModel.class.getCanonicalName();

    public List<TimelineEventsModel> events = new ArrayList<>();

    long fromTs;
    long toTs;
    boolean isPseudoOnly;

    EventPoolModel(long fromTs, long toTs) {
        this.fromTs = fromTs;
        // An end time in the future marks the pool as open-ended
        toTs = toTs > (System.currentTimeMillis() / 1000) ? -1 : toTs;
        this.toTs = toTs;
    }
}
