/*
 * Two layouts for a location: a 20-byte LO record payload, and a big-endian wireless body whose
 * trailing ignition byte, when present, sets the parser's lite flag; otherwise it sets the
 * wireless flag.
 */
package com.brabenia.parser.models;

import com.brabenia.parser.Parser;

import java.nio.ByteBuffer;

public class LocEvent extends Base{

    public double lat, lng;
    public float alt, speed, bearing;
    public int pdop, hdop, vdop;
    public int view_sats, track_sats;
    public int reserved;
    public boolean ignition;

    public LocEvent(ByteBuffer buff, int length, int vid, long ts) {
        super("LO", length, vid, ts);

        // The floats are widened to double, and alt, speed and bearing are unsigned 16-bit
        // integers stored as float.
        lat = buff.getFloat();
        lng = buff.getFloat();
        alt = Short.toUnsignedInt(buff.getShort());
        speed = Short.toUnsignedInt(buff.getShort());
        bearing = Short.toUnsignedInt(buff.getShort());
        pdop = Byte.toUnsignedInt(buff.get());
        hdop = Byte.toUnsignedInt(buff.get());
        vdop = Byte.toUnsignedInt(buff.get());
        view_sats = Byte.toUnsignedInt(buff.get());
        track_sats = Byte.toUnsignedInt(buff.get());
        reserved = Byte.toUnsignedInt(buff.get());
    }

    public LocEvent(ByteBuffer buff, int vid, long ts, Parser parser) {
        super("WL", buff.remaining(), vid, ts);

        // Unsigned 32-bit raw values are divided by 1.8e6, so a raw 180,000,000 gives 100.0; alt
        // and bearing stay 0.
        lat = Integer.toUnsignedLong(buff.getInt()) / 1.8e6;
        lng = Integer.toUnsignedLong(buff.getInt()) / 1.8e6;
        speed = Byte.toUnsignedInt(buff.get());

        // a trailing ignition byte marks the lite variant
        if(buff.remaining() > 0){
            // These flags are set on the parser until its cleanUp.
            parser.setLite(true);
            // Only a byte of 1 means on.
            ignition = buff.get() == 1;
        }else{
            parser.setWireless(true);
        }
    }
}
