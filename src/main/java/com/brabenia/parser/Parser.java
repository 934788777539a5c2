/*
 * Decodes one packet: a little-endian header of a 2-byte type, 4-byte vehicle id and 4-byte
 * timestamp, then either a big-endian wireless location or a run of records, each a 2-byte ASCII
 * opcode, a 2-byte length and a payload. parseData reads the header and dispatches, and
 * parseEvents recurses record by record, keeping the last IO and LO events. Results and the
 * wireless and lite flags, which LocEvent sets, persist until cleanUp; firstLocTs is never
 * cleared.
 */
package com.brabenia.parser;

import com.brabenia.Constants;
import com.brabenia.parser.models.ACEvent;
import com.brabenia.parser.models.CanEvent;
import com.brabenia.parser.models.CellEvent;
import com.brabenia.parser.models.ECUEvent;
import com.brabenia.parser.models.IOEvent;
import com.brabenia.parser.models.LocEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds the most recent event of each kind until cleanUp, so results reflect the packets parsed
 * since then.
 */
public class Parser {
    private IOEvent io_event;
    private ACEvent ac_event;
    private LocEvent loc_event;
    private ECUEvent ecu_info;
    private CellEvent cell_info;
    private CanEvent can_info;

    private int vid;
    private long ts;

    /**
     * Timestamp of the first packet this instance parsed, of any kind; Helper reads it directly.
     */
    Long firstLocTs;

    private boolean isWireless = false;
    private boolean isLite = false;

    public Parser(){

    }

    /**
     * n must equal the length of the wrapped array, because IOEvent turns n minus the remaining
     * bytes into offsets.
     */
    public void parseEvents(ByteBuffer buff, int n){

        if(buff.remaining() <= 0)
            return;

        byte[] opcode = new byte[2];
        buff.get(opcode);

        int len = Short.toUnsignedInt(buff.getShort());
        // A zero-length record has no payload, so parsing moves straight to the next header.
        if(len == 0){
            parseEvents(buff, n);
            return;
        }

        switch (new String(opcode)){
            case "IO":
                io_event = new IOEvent(buff, len, vid, ts, n);
                break;

            case "LO":
                // LocEvent reads a fixed 20 bytes whatever len is.
                loc_event = new LocEvent(buff, len, vid, ts);
                break;

            default:
                // skip unsupported event payloads
                byte[] data = new byte[Math.min(len, buff.remaining())];
                buff.get(data);
        }

        parseEvents(buff, n);
    }

    public void parseData(byte[] data, int n) {
        ByteBuffer buff = ByteBuffer.wrap(data);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        int header = Short.toUnsignedInt(buff.getShort());

        this.vid = (int) Integer.toUnsignedLong(buff.getInt());
        this.ts = Integer.toUnsignedLong(buff.getInt());

        if(firstLocTs == null)
            firstLocTs = ts;

        if(header == Constants.WIRELESS_HEADER || header == Constants.WIRELESS_RT_HEADER){
            // The wireless body is big-endian and starts after one byte that is skipped unread.
            buff.order(ByteOrder.BIG_ENDIAN);
            buff.get();
            loc_event = new LocEvent(buff, vid, ts, this);
            return;
        }

        parseEvents(buff, n);
    }

    /**
     * Clears the events and the wireless and lite flags, so the next packet is read on its own.
     */
    public void cleanUp() {
        io_event = null;
        isWireless = false;
        isLite = false;
        ac_event = null;
        loc_event = null;
        ecu_info = null;
        cell_info = null;
        can_info = null;
        return;
    }

    public void setWireless(boolean status) {
        isWireless = status;
    }

    public LocEvent getLocEvent() {
        return loc_event;
    }

    public IOEvent getIOEvent() {
        return io_event;
    }

    public ACEvent getAcEvent() {
        return ac_event;
    }

    public ECUEvent getEcuInfo() {
        return ecu_info;
    }

    public CellEvent getCellInfo() {
        return cell_info;
    }

    public CanEvent getCanInfo() {
        return can_info;
    }

    public int getVid() {
        return vid;
    }

    public Long getTs() {
        return ts;
    }

    public boolean isWireless() {
        return isWireless;
    }

    public boolean isLite() {
        return isLite;
    }

    public void setLite(boolean lite) {
        this.isLite = lite;
    }
}
