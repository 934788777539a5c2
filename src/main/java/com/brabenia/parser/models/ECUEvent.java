/*
 * Reads a count byte, then that many parameters, each a 2-byte unsigned id, a 1-byte length and
 * that many data bytes; a parameter carrying 4 data bytes takes 7 bytes in all.
 */
package com.brabenia.parser.models;

import java.nio.ByteBuffer;

public class ECUEvent extends Base {

    public ECParams[] ec_params;

    public ECUEvent(ByteBuffer buff, int length, int vid, long ts) {
        super("EC", length, vid, ts);

        int count = Byte.toUnsignedInt(buff.get());
        ec_params = new ECParams[count];

        for(int i=0; i<count; ++i){
            ec_params[i] = new ECParams(buff);
        }
    }

    public static class ECParams {
        public int id;
        public int length;
        public byte[] data;

        public ECParams(ByteBuffer buff) {
            id = Short.toUnsignedInt(buff.getShort());
            buff.get(data = new byte[length = Byte.toUnsignedInt(buff.get())]);
        }
    }
}
