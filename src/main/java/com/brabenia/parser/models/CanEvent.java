/*
 * Reads a count byte, then that many records of a 2-byte unsigned id and 8 data bytes; a count of
 * 3 consumes 1 + 3 × 10 = 31 bytes.
 */
package com.brabenia.parser.models;

import java.nio.ByteBuffer;

public class CanEvent extends Base{

    public CanEvent(ByteBuffer buff, int length, int vid, long ts) {
        super("CA", length, vid, ts);

        int count = Byte.toUnsignedInt(buff.get());
        CanRecords[] canRecords = new CanRecords[count];

        for(int i=0; i<count; ++i){
            canRecords[i] = new CanRecords(buff);
        }
    }

    public static class CanRecords {
        public int can_id;
        public byte[] data;

        public CanRecords(ByteBuffer buff) {
            can_id = Short.toUnsignedInt(buff.getShort());
            buff.get(data = new byte[8]);
        }
    }
}
