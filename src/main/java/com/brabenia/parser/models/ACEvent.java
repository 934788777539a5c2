/*
 * Event payload of three signed 16-bit values x, y and z, six bytes in the buffer's current byte
 * order.
 */
package com.brabenia.parser.models;

import java.nio.ByteBuffer;

public class ACEvent extends Base{

    public int x, y, z;

    public ACEvent(ByteBuffer buff, int length, int vid, long ts) {
        super("AC", length, vid, ts);

        x = buff.getShort();
        y = buff.getShort();
        z = buff.getShort();
    }
}
