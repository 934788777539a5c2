package com.brabenia;

/**
 * Values shared by the socket, parser, timeline and app-update code.
 */
public class Constants {
    /**
     * Raw device frames start with one of these as a little-endian u16. Read that way, no Avro
     * frame prefix (AV.SCHEMA ids are small big-endian shorts) can match one of them.
     */
    public static final int PCB4_RES_HEADER_ID = 0xA401;
    public static final int PCB4_RT_HEADER_ID = 0xA402;
    public static final int WIRELESS_HEADER = 0xA501;
    public static final int WIRELESS_RT_HEADER = 0xA502;

    /**
     * Request codes of the in-app update flows, apart from the other activity request codes.
     */
    public static final int APP_IMMEDIATE_UPDATE_REQ_CODE = 2001;
    public static final int APP_FLEXIBLE_UPDATE_REQ_CODE = 2002;

    public static class NOTIF_TYPE {
        /**
         * Seconds after a vibration (14) slot starts within which a new vibration only counts
         * another occurrence of it. Continued vibration is reported every 120 s.
         */
        public static final int VIBRATION_BATCHING_DURATION = 5 * 60;

        /**
         * The event types that LocationHandler generates: movement, ignition off, ignition on,
         * power off, relay on, relay off, power on, vibration.
         */
        public static final int[] NOTIF_TYPES_ARRAY = new int[]{1, 2, 3, 6, 7, 8, 9, 14};
    }

    /**
     * [open slot type][new event type], indexed by positions in NOTIF_TYPE.NOTIF_TYPES_ARRAY: whether
     * the new event may close the open slot and start its own. A movement slot goes on through
     * further movement and the vibration that comes with it; every other pair starts a new slot.
     */
    public static final boolean[][] EVENT_CHECK_MATRIX = new boolean[][]{
            //  1      2     3     6     7     8     9     14
            {false, true, true, true, true, true, true, false}, // 1
            {true, true, true, true, true, true, true, true},    // 2
            {true, true, true, true, true, true, true, true},    // 3
            {true, true, true, true, true, true, true, true},    // 6
            {true, true, true, true, true, true, true, true},    // 7
            {true, true, true, true, true, true, true, true},    // 8
            {true, true, true, true, true, true, true, true},    // 9
            {true, true, true, true, true, true, true, true},    // 14
    };
}
