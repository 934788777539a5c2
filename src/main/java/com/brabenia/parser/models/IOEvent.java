/*
 * Decodes an IO record into a name-to-value map: a digital input mask and state word, a digital
 * output mask and state byte, then variable-width analog inputs until the record length is used
 * up. Digital values are stored as Boolean and analog ones as Integer, and a later input with the
 * same name overwrites an earlier one.
 */
package com.brabenia.parser.models;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class IOEvent extends Base{

    public static String[] ANA_IN_MAPS = new String[]{"temp", "VIN", "VSYS", "VBUCK", "VUSR_1", "VUSR_2", "ang"};
    public static String[] DIGITAL_INPUT_ID_MASKS = new String[]{null, null, "motion", null, "main_power", "ignition"};
    public static String[] DIGITAL_OUTPUT_ID_MASKS = new String[]{"relay"};

    public HashMap<String, Object> io_event = new HashMap<>();

    public IOEvent(ByteBuffer buff, int length, int vid, long ts, int n) {
        super("IO", length, vid, ts);

        // With n the array length, n - remaining is the current position; reading stops once it
        // reaches start_pos + length.
        int start_pos = n - buff.remaining();

        getDIVals(buff);

        getDOVals(buff);

        while(buff.remaining() > 0 && (n - buff.remaining()) < start_pos + length){
            new AnalogInput(buff);
        }
    }

    private void getDIVals(ByteBuffer buff){
        int val = Short.toUnsignedInt(buff.getShort());
        int states = Short.toUnsignedInt(buff.getShort());
        for(int i=0; i<DIGITAL_INPUT_ID_MASKS.length; ++i){
            if(DIGITAL_INPUT_ID_MASKS[i] == null)
                continue;
            // Presence bit i says input i is reported and state bit i gives its value; mask 0x24
            // with states 0x04 stores motion true and ignition false and leaves main_power absent.
            if((val & (1 << i)) != 0){
                boolean out_state = (states & (1 << i)) > 0;
                io_event.put(DIGITAL_INPUT_ID_MASKS[i], out_state);
            }
        }
    }

    private void getDOVals(ByteBuffer buff){
        int dos = Byte.toUnsignedInt(buff.get());
        int states = Byte.toUnsignedInt(buff.get());
        for(int i=0; i<DIGITAL_OUTPUT_ID_MASKS.length; ++i){
            if((dos & (1 << i)) > 0){
                boolean out_state = (states & (1 << i)) > 0;
                io_event.put(DIGITAL_OUTPUT_ID_MASKS[i], out_state);
            }
        }
    }

    private class AnalogInput{
        AnalogInput(ByteBuffer buff){
            // Header byte: bits 0-1 are a size code for a width of 1, 2, 4 or 8 bytes, bits 2-6
            // the id and bit 7 a sign flag; 0x99 gives size 1, id 6 (ang) and sign 1, so a short
            // is read and negated.
            int id_size = Byte.toUnsignedInt(buff.get());
            int size = id_size & 3;
            int id = (id_size>>2) & 31;
            int sign = (id_size>>7) & 1;
            int val = 0;

            // Ids above 6 have no name in ANA_IN_MAPS: their value bytes are skipped.
            if(id > 6) {
                buff.position(buff.position() + (1 << size));
                return;
            }

            // Id 0 (temp) is always read as one signed byte, whatever the size code.
            if(id == 0){
                val = buff.get();
            }
            else{
                switch (size){
                    case 0:
                        val = buff.get();
                        break;
                    case 1:
                        val = buff.getShort();
                        break;
                    case 2:
                        val = buff.getInt();
                        break;
                    case 3:
                        // An 8-byte value keeps only its low 32 bits.
                        val = (int) buff.getLong();
                        break;
                }
            }

            val = sign > 0 ? -val : val;

            io_event.put(ANA_IN_MAPS[id], val);
        }
    }
}
