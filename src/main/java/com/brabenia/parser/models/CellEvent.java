/*
 * Reads a count byte, then that many 10-byte cell records: four unsigned 16-bit fields and a
 * signed 16-bit signal level; two cells take 21 bytes.
 */
package com.brabenia.parser.models;

import java.nio.ByteBuffer;

public class CellEvent extends Base{

    public CellRecords[] cellRecords;

    public CellEvent(ByteBuffer buff, int length, int vid, long ts) {
        super("CE", length, vid, ts);

        int count = Byte.toUnsignedInt(buff.get());
        cellRecords = new CellRecords[count];

        for(int i=0; i<count; ++i){
            cellRecords[i] = new CellRecords(buff);
        }
    }


    public static class CellRecords {
        public int mcc, mnc;
        public int lac;
        public int cell_id;
        public int dbm;

        public CellRecords(ByteBuffer buff) {
            mcc = Short.toUnsignedInt(buff.getShort());
            mnc = Short.toUnsignedInt(buff.getShort());
            lac = Short.toUnsignedInt(buff.getShort());
            cell_id = Short.toUnsignedInt(buff.getShort());
            // Kept signed, so a raw 0xFFAB reads as -85.
            dbm = (int) buff.getShort();
        }
    }

}
