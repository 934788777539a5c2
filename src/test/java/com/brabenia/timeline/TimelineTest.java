/*
 * Runs under Robolectric, stores four timeline slots for one vehicle in Realm and checks what
 * TLHelper.getDailyRideEvents hands back for one day. Each slot is built from evenly spaced
 * encoded location points, passed through LocationHelper.fillSlot, then written with
 * Helper.writeTimelineEvent; the callback records each returned slot as its start time and encoded
 * point count.
 */
package com.brabenia.timeline;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brabenia.AvroCodec;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimelineTest {
    private static final int VID = 7;
    private final AvroCodec codec = new AvroCodec();

    @Before
    public void initRealm() {
        // Realm must be initialized with a context before each test, ahead of any write through
        // Helper.
        Realm.init(RuntimeEnvironment.getApplication());
    }

    /** Ignition on, heading north 0.001 degree (about 111.2 m) per point. */
    private LocationHelper.LocationContainer point(long ts, int i) throws Exception {
        Loc_Event loc = new Loc_Event(VID, 12.97 + 0.001 * i, 77.59, 900f, 40f, 0f, 3f, null, null, 30f,
                true, true, true, false, ts);
        return new LocationHelper.LocationContainer(loc, codec.Encode(loc, AV.SCHEMA.A_LOC_EVT_RES_FILTER));
    }

    private void writeSlot(long fromTs, int points) throws Exception {
        TimelineEventsModel tdm = new TimelineEventsModel(fromTs, 3, VID, fromTs, null, null, false, null);
        List<LocationHelper.LocationContainer> locations = new ArrayList<>();
        // Points sit 60 s apart, so ten of them span 540 s from fromTs.
        for (int i = 0; i < points; i++) locations.add(point(fromTs + 60 * i, i));
        LocationHelper.fillSlot(tdm, null, locations);
        Helper.writeTimelineEvent(VID, tdm);
    }

    /** The day's slots come back, the one reaching in from the day before cut at the day start. */
    @Test
    public void dailyRideEventsAnswerWithTheSlotsOfADay() throws Exception {
        int sdt = 1700000000;
        writeSlot(sdt - 3600, 10);
        writeSlot(sdt - 300, 10);
        writeSlot(sdt + 3600, 10);
        writeSlot(sdt + 86400 + 100, 10);

        List<String> got = new ArrayList<>();
        new TLHelper((id, json) -> { }).getDailyRideEvents(VID, sdt, 0, tdmArr -> {
            for (TimelineEventsModel tdm : tdmArr) got.add(tdm.fromTs + ":" + tdm.encodedList.size());
        });
        // The slot from sdt - 3600 ends at sdt - 3060, and the one at sdt + 86500 starts past the
        // day, so neither appears; the slot from sdt - 300 holds points at -300 to +240 s, of
        // which 0, 60, 120, 180 and 240 fall in the day, giving sdt:5.
        assertEquals(Arrays.asList(sdt + ":5", (sdt + 3600) + ":10"), got);
    }
}
