/*
 * Robolectric tests of AvroCodec, run with a plain Application. Each record is encoded under an AV
 * schema, decoded back, and checked to return the same AV constant and an equal record. The
 * records are a Loc_Event and a TimelineEvent.
 */
package com.brabenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;
import com.gartavia.schemas.TimelineEvent;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AvroCodecTest {
    private final AvroCodec codec = new AvroCodec();

    /** Encodes, decodes, and checks the schema and that the decoded record equals the sent one. */
    private Object roundTrip(Object sent, AV.SCHEMA schema) throws Exception {
        // Decode fills this holder with the schema constant and the record instead of returning
        // them.
        AvroCodec.DecodeResult res = new AvroCodec.DecodeResult();
        codec.Decode(codec.Encode(sent, schema), res);
        // A_LOC_EVT_RES_FILTER (id 1) and A_LOC_EVT_REAL_TIME (id 2) share Loc_Event's schema.
        // assertSame therefore proves that the frame's id, not the record type, chose the
        // constant.
        assertSame(schema, res.schema);
        assertEquals(sent, res.obj);
        return res.obj;
    }

    @Test
    public void locEventAndTimelineEventComeBackAsTheirClasses() throws Exception {
        Loc_Event loc = new Loc_Event(7, 12.97, 77.59, 900f, 41.5f, 180f, 3f, 4.5f, null, 31f,
                true, true, true, false, 1700000000L);
        // The delta of 0 demands an exact match, since a float passes through Avro unchanged.
        assertEquals(41.5f, ((Loc_Event) roundTrip(loc, AV.SCHEMA.A_LOC_EVT_REAL_TIME)).getSpd(), 0f);

        TimelineEvent tl = new TimelineEvent(7, 202, 1700000100L, 1700000000L, 1, 12.97, 77.59, false,
                ByteBuffer.wrap(new byte[]{0, 9, 4, 1}));
        assertEquals(202, (int) ((TimelineEvent) roundTrip(tl, AV.SCHEMA.A_REQ_TIMELINE_EVENT)).getT());
    }
}
