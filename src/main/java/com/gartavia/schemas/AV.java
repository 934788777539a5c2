package com.gartavia.schemas;

import org.apache.avro.Schema;

/**
 * The schemas that travel as Avro frames. Each frame starts with its schema's id as a two-byte
 * big-endian short (AvroCodec); ids are distinct, and two constants may share a record schema.
 */
public class AV {
  public enum SCHEMA {
    A_LOC_EVT_RES_FILTER(1, Loc_Event.SCHEMA$),
    A_LOC_EVT_REAL_TIME(2, Loc_Event.SCHEMA$),
    A_REQ_TIMELINE_EVENT(3, TimelineEvent.SCHEMA$),
    A_REQ_PSEUDO_EVENT(4, PseudoEvent.SCHEMA$),
    ALB_RES_FILTER(5, ALBEvent.SCHEMA$),
    ALB_EVENT_REAL_TIME(6, Event.SCHEMA$),
    ALB_IN_MSG(7, WSMsg.SCHEMA$),
    A_REQ_SPEED_ALERT_EVENT(8, SpeedAlertEvent.SCHEMA$),
    A_REQ_GEOFENCE(9, Geofence.SCHEMA$),
    W_VOLTAGE_CHANGE_META(10, VoltageChange.SCHEMA$),
    A_REQ_SAFE_PARK(11, SafeParking.SCHEMA$);

    private final short id;
    private final Schema schema;

    SCHEMA(int id, Schema schema) {
      this.id = (short) id;
      this.schema = schema;
    }

    public short getId() { return id; }

    public Schema getSchema() { return schema; }
  }
}
