/*
 * Static front end over one shared Parser: call parseData, then getLocationEvent, then cleanUp
 * before the next packet, because the parser keeps its events and flags until then.
 * getLocationEvent merges the latest location and IO events with the vehicle id and timestamp into
 * a Loc_Event.
 */
package com.brabenia.parser;

import com.brabenia.parser.models.IOEvent;
import com.brabenia.parser.models.LocEvent;
import com.gartavia.schemas.Loc_Event;

public class Helper {

    /**
     * Single instance shared by every caller of these static methods, so its event and flag state
     * is global to the process.
     */
    static Parser parser = new Parser();

    public static void parseData(byte[] data, int n){
        parser.parseData(data, n);
    }

    public static Loc_Event getLocationEvent(){
        LocEvent loc = parser.getLocEvent();

        IOEvent io = parser.getIOEvent();
        Double lat = null, lng = null;
        Float alt = null, speed = null, bearing = null, ang = null, temp = null;
        Boolean motion = null, ignition = null, main_power = null, relay = null;

        Integer id = parser.getVid();
        Long ts = parser.getTs();

        if(loc != null){
            lat = loc.lat;
            lng = loc.lng;
            alt = loc.alt;
            speed = loc.speed;
            bearing = loc.bearing;
        }

        if(io != null){
            // Analog values are stored as Integer, so the int cast unboxes before widening to
            // float; a stored -12 becomes -12.0F.
            ang = io.io_event.get("ang") == null ? null : (float) (int) io.io_event.get("ang");
            // temp is not nullable in Loc_Event, so a missing reading gives 0, the record's default.
            temp = io.io_event.get("temp") == null ? 0F : (float) (int) io.io_event.get("temp");
            motion = (Boolean) io.io_event.get("motion");
            ignition = (Boolean) io.io_event.get("ignition");
            main_power = (Boolean) io.io_event.get("main_power");
            relay = (Boolean) io.io_event.get("relay");
        }else if (parser.isWireless() || parser.isLite()){
            temp = -1F;
            motion = false;
            ignition = false;
            main_power = false;
            relay = false;
        }else{
            // A packet with no IO record and no wireless or lite location gives null, for example
            // one holding only an LO record.
            return null;
        }

        // Lite packets take ignition from the trailing location byte and mark temp -2, replacing
        // the -1 set above.
        if (loc != null && parser.isLite()) {
            ignition = loc.ignition;
            temp = -2F;
        }

        return new Loc_Event(
                id, lat, lng, alt, speed, bearing, ang, null, null, temp, motion, ignition, main_power, relay, ts
        );
    }

    public static void cleanUp(){
        parser.cleanUp();
    }

    /**
     * Returns Integer.MAX_VALUE until a packet has been parsed; Math.toIntExact throws
     * ArithmeticException for a timestamp above Integer.MAX_VALUE.
     */
    public static int getFirstLocTs() {
        if(parser.firstLocTs == null)
            return Integer.MAX_VALUE;
        return Math.toIntExact(parser.firstLocTs);
    }
}
