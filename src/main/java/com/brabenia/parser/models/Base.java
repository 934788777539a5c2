/*
 * Fields every event shares: two-letter opcode, payload length, vehicle id and timestamp, all set
 * by subclass constructors.
 */
package com.brabenia.parser.models;

public class Base {
    public String opcode;
    public int vid;
    public int length;
    public long ts;

    public Base(String opcode, int length, int vid, long ts) {
        this.opcode = opcode;
        this.length = length;
        this.vid = vid;
        this.ts = ts;
    }
}
