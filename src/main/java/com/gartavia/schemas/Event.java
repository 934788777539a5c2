/*
 * Defines an Avro specific record of sixteen fields whose layout comes from the embedded JSON
 * schema. It can be read and written by position, through per-field accessors, through a
 * validating Builder, and through Java serialization. Schema field order is the contract shared by
 * all of these: index 0 through 15 in get, put, fields() and the builder's flag array all mean the
 * same field, from devid through ts. The Builder keeps its own copy of each value plus a set-flag
 * per index, and build copies flagged values into a fresh Event while unflagged ones are resolved
 * from the schema. writeExternal and readExternal reuse one static writer and reader bound to
 * SCHEMA$, so Java serialization carries Avro binary rather than default object serialization.
 */
package com.gartavia.schemas;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.data.RecordBuilder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.AvroGenerated;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.avro.specific.SpecificRecordBuilderBase;

/**
 * Fields the schema marks nullable (unions with null) are held as boxed Double or Float so null
 * can be stored, while required int, long, float and boolean fields are primitives. The public
 * fields can be assigned directly, which bypasses the builder's validation.
 */
@AvroGenerated
public class Event extends SpecificRecordBase implements SpecificRecord {
  /**
   * Fixes the Java serialization identity of the class; changing it makes streams serialized under
   * the old value fail to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = -8114552381554170961L;
  /**
   * Parsed once during class initialization, so a malformed string would fail class loading. The
   * eight fields lat through vepe are unions listing null first, the rest are required, and no
   * field declares a default value.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Event\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"devid\",\"type\":\"int\"},{\"name\":\"rideid\",\"type\":\"long\"},{\"name\":\"lat\",\"type\":[\"null\",\"double\"]},{\"name\":\"lng\",\"type\":[\"null\",\"double\"]},{\"name\":\"alt\",\"type\":[\"null\",\"float\"]},{\"name\":\"spd\",\"type\":[\"null\",\"float\"]},{\"name\":\"brg\",\"type\":[\"null\",\"float\"]},{\"name\":\"ang\",\"type\":[\"null\",\"float\"]},{\"name\":\"hepe\",\"type\":[\"null\",\"float\"]},{\"name\":\"vepe\",\"type\":[\"null\",\"float\"]},{\"name\":\"temp\",\"type\":\"float\"},{\"name\":\"motion\",\"type\":\"boolean\"},{\"name\":\"ignition\",\"type\":\"boolean\"},{\"name\":\"mainPower\",\"type\":\"boolean\"},{\"name\":\"relayState\",\"type\":\"boolean\"},{\"name\":\"ts\",\"type\":\"long\"}]}");
  /**
   * Gives static access to the same schema instance that getSchema returns, usable without an
   * Event.
   */
  public static Schema getClassSchema() { return SCHEMA$; }
  /**
   * Created once and shared by all instances for writeExternal. Avro binary does not embed the
   * schema, so the bytes only make sense to a reader using SCHEMA$.
   */
  private static final DatumWriter WRITER$ = new SpecificDatumWriter(SCHEMA$);
  /**
   * Shared by all instances for readExternal; the incoming stream must follow SCHEMA$ field order
   * exactly, because decoding is positional.
   */
  private static final DatumReader READER$ = new SpecificDatumReader(SCHEMA$);
  /**
   * Primitive, so it can never be null; it reads as 0 until assigned.
   */
  @Deprecated public int devid;
  @Deprecated public long rideid;
  /**
   * Boxed because the schema allows null; a null here is written as the null branch of the union.
   */
  @Deprecated public Double lat;
  @Deprecated public Double lng;
  @Deprecated public Float alt;
  @Deprecated public Float spd;
  @Deprecated public Float brg;
  @Deprecated public Float ang;
  @Deprecated public Float hepe;
  @Deprecated public Float vepe;
  /**
   * Primitive even though its neighbours are boxed: temp is a required float in the schema, so
   * null cannot be represented.
   */
  @Deprecated public float temp;
  /**
   * The four booleans are required in the schema and default to false in a fresh instance.
   */
  @Deprecated public boolean motion;
  @Deprecated public boolean ignition;
  @Deprecated public boolean mainPower;
  @Deprecated public boolean relayState;
  @Deprecated public long ts;
  /**
   * Leaves every primitive at 0 or false and every boxed field null. Build starts from this state,
   * and so does the instance that readExternal fills.
   */
  public Event() {}
  /**
   * All parameters are boxed. Passing null for any primitive-backed field (devid, rideid, temp,
   * motion, ignition, mainPower, relayState, ts) throws NullPointerException on unboxing, while
   * lat through vepe accept null. No schema validation happens here.
   */
  public Event(Integer devid, Long rideid, Double lat, Double lng, Float alt, Float spd, Float brg, Float ang, Float hepe, Float vepe, Float temp, Boolean motion, Boolean ignition, Boolean mainPower, Boolean relayState, Long ts) {
    this.devid = devid;
    this.rideid = rideid;
    this.lat = lat;
    this.lng = lng;
    this.alt = alt;
    this.spd = spd;
    this.brg = brg;
    this.ang = ang;
    this.hepe = hepe;
    this.vepe = vepe;
    this.temp = temp;
    this.motion = motion;
    this.ignition = ignition;
    this.mainPower = mainPower;
    this.relayState = relayState;
    this.ts = ts;
  }
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  /**
   * Positional read, with the index following schema order. Primitives come back autoboxed: for
   * example, get(0) with devid 7 returns Integer 7. An index outside 0..15 throws
   * AvroRuntimeException.
   */
  public Object get(int field$) {
    switch (field$) {
    case 0: return devid;
    case 1: return rideid;
    case 2: return lat;
    case 3: return lng;
    case 4: return alt;
    case 5: return spd;
    case 6: return brg;
    case 7: return ang;
    case 8: return hepe;
    case 9: return vepe;
    case 10: return temp;
    case 11: return motion;
    case 12: return ignition;
    case 13: return mainPower;
    case 14: return relayState;
    case 15: return ts;
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  /**
   * Positional write, the path Avro's specific reader takes while decoding. The value's runtime
   * type must match the cast: put(10, 1.5d) throws ClassCastException because temp expects Float.
   * Null at any primitive-backed index throws NullPointerException.
   */
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: devid = (Integer)value$; break;
    case 1: rideid = (Long)value$; break;
    case 2: lat = (Double)value$; break;
    case 3: lng = (Double)value$; break;
    case 4: alt = (Float)value$; break;
    case 5: spd = (Float)value$; break;
    case 6: brg = (Float)value$; break;
    case 7: ang = (Float)value$; break;
    case 8: hepe = (Float)value$; break;
    case 9: vepe = (Float)value$; break;
    case 10: temp = (Float)value$; break;
    case 11: motion = (Boolean)value$; break;
    case 12: ignition = (Boolean)value$; break;
    case 13: mainPower = (Boolean)value$; break;
    case 14: relayState = (Boolean)value$; break;
    case 15: ts = (Long)value$; break;
    // Same bad-index rule as get, so readers and writers fail identically on an out-of-range
    // position.
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  /**
   * Autoboxes the primitive, so the result is never null.
   */
  public Integer getDevid() {
    return devid;
  }
  /**
   * Unboxes on assignment, so a null argument throws NullPointerException because devid is a
   * primitive int.
   */
  public void setDevid(Integer value) {
    this.devid = value;
  }
  public Long getRideid() {
    return rideid;
  }
  public void setRideid(Long value) {
    this.rideid = value;
  }
  public Double getLat() {
    return lat;
  }
  /**
   * Stores any Double, including null, with no validation against the schema.
   */
  public void setLat(Double value) {
    this.lat = value;
  }
  public Double getLng() {
    return lng;
  }
  public void setLng(Double value) {
    this.lng = value;
  }
  public Float getAlt() {
    return alt;
  }
  public void setAlt(Float value) {
    this.alt = value;
  }
  public Float getSpd() {
    return spd;
  }
  public void setSpd(Float value) {
    this.spd = value;
  }
  public Float getBrg() {
    return brg;
  }
  public void setBrg(Float value) {
    this.brg = value;
  }
  public Float getAng() {
    return ang;
  }
  public void setAng(Float value) {
    this.ang = value;
  }
  public Float getHepe() {
    return hepe;
  }
  public void setHepe(Float value) {
    this.hepe = value;
  }
  public Float getVepe() {
    return vepe;
  }
  public void setVepe(Float value) {
    this.vepe = value;
  }
  public Float getTemp() {
    return temp;
  }
  /**
   * Unlike the nullable Float setters, this one unboxes into a primitive, so null throws
   * NullPointerException.
   */
  public void setTemp(Float value) {
    this.temp = value;
  }
  public Boolean getMotion() {
    return motion;
  }
  public void setMotion(Boolean value) {
    this.motion = value;
  }
  public Boolean getIgnition() {
    return ignition;
  }
  public void setIgnition(Boolean value) {
    this.ignition = value;
  }
  public Boolean getMainPower() {
    return mainPower;
  }
  public void setMainPower(Boolean value) {
    this.mainPower = value;
  }
  public Boolean getRelayState() {
    return relayState;
  }
  public void setRelayState(Boolean value) {
    this.relayState = value;
  }
  public Long getTs() {
    return ts;
  }
  public void setTs(Long value) {
    this.ts = value;
  }
  /**
   * Starts with no field flagged as set; build resolves any field still unflagged from the schema
   * at build time.
   */
  public static Builder newBuilder() {
    return new Builder();
  }
  /**
   * Copies another builder's values and set-flags, so the copy can then diverge without changing
   * the original.
   */
  public static Builder newBuilder(Builder other) {
    return new Builder(other);
  }
  /**
   * Seeds a builder from an existing record, flagging each field whose value isValidValue accepts.
   */
  public static Builder newBuilder(Event other) {
    return new Builder(other);
  }
  /**
   * Keeps each value alongside a per-index flag in fieldSetFlags. The flag, not the value, decides
   * whether build uses the held value or the schema default.
   */
  public static class Builder extends SpecificRecordBuilderBase<Event>
    implements RecordBuilder<Event> {
    /**
     * Mirror the record's types. The primitives here start at 0 or false, and the getters report
     * those values even while the field is unset.
     */
    private int devid;
    private long rideid;
    private Double lat;
    private Double lng;
    private Float alt;
    private Float spd;
    private Float brg;
    private Float ang;
    private Float hepe;
    private Float vepe;
    private float temp;
    private boolean motion;
    private boolean ignition;
    private boolean mainPower;
    private boolean relayState;
    private long ts;
    /**
     * Private, so builders are obtained only through Event.newBuilder.
     */
    private Builder() {
      super(SCHEMA$);
    }
    private Builder(Builder other) {
      // super(other) carries over the schema and the other builder's flag state before the
      // per-field copies below.
      super(other);
      // Each field is copied through deepCopy with its own field schema only when isValidValue
      // accepts it, and its flag is then set again.
      if (isValidValue(fields()[0], other.devid)) {
        this.devid = data().deepCopy(fields()[0].schema(), other.devid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.rideid)) {
        this.rideid = data().deepCopy(fields()[1].schema(), other.rideid);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.lat)) {
        this.lat = data().deepCopy(fields()[2].schema(), other.lat);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.lng)) {
        this.lng = data().deepCopy(fields()[3].schema(), other.lng);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.alt)) {
        this.alt = data().deepCopy(fields()[4].schema(), other.alt);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.spd)) {
        this.spd = data().deepCopy(fields()[5].schema(), other.spd);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.brg)) {
        this.brg = data().deepCopy(fields()[6].schema(), other.brg);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.ang)) {
        this.ang = data().deepCopy(fields()[7].schema(), other.ang);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.hepe)) {
        this.hepe = data().deepCopy(fields()[8].schema(), other.hepe);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.vepe)) {
        this.vepe = data().deepCopy(fields()[9].schema(), other.vepe);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.temp)) {
        this.temp = data().deepCopy(fields()[10].schema(), other.temp);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.motion)) {
        this.motion = data().deepCopy(fields()[11].schema(), other.motion);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.ignition)) {
        this.ignition = data().deepCopy(fields()[12].schema(), other.ignition);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.mainPower)) {
        this.mainPower = data().deepCopy(fields()[13].schema(), other.mainPower);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.relayState)) {
        this.relayState = data().deepCopy(fields()[14].schema(), other.relayState);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.ts)) {
        this.ts = data().deepCopy(fields()[15].schema(), other.ts);
        fieldSetFlags()[15] = true;
      }
    }
    /**
     * Starts from the schema alone rather than another builder's flags. It then takes the record's
     * sixteen values in index order, flagging each accepted one so build reuses it instead of a
     * default.
     */
    private Builder(Event other) {
            super(SCHEMA$);
      if (isValidValue(fields()[0], other.devid)) {
        this.devid = data().deepCopy(fields()[0].schema(), other.devid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.rideid)) {
        this.rideid = data().deepCopy(fields()[1].schema(), other.rideid);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.lat)) {
        this.lat = data().deepCopy(fields()[2].schema(), other.lat);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.lng)) {
        this.lng = data().deepCopy(fields()[3].schema(), other.lng);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.alt)) {
        this.alt = data().deepCopy(fields()[4].schema(), other.alt);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.spd)) {
        this.spd = data().deepCopy(fields()[5].schema(), other.spd);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.brg)) {
        this.brg = data().deepCopy(fields()[6].schema(), other.brg);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.ang)) {
        this.ang = data().deepCopy(fields()[7].schema(), other.ang);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.hepe)) {
        this.hepe = data().deepCopy(fields()[8].schema(), other.hepe);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.vepe)) {
        this.vepe = data().deepCopy(fields()[9].schema(), other.vepe);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.temp)) {
        this.temp = data().deepCopy(fields()[10].schema(), other.temp);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.motion)) {
        this.motion = data().deepCopy(fields()[11].schema(), other.motion);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.ignition)) {
        this.ignition = data().deepCopy(fields()[12].schema(), other.ignition);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.mainPower)) {
        this.mainPower = data().deepCopy(fields()[13].schema(), other.mainPower);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.relayState)) {
        this.relayState = data().deepCopy(fields()[14].schema(), other.relayState);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.ts)) {
        this.ts = data().deepCopy(fields()[15].schema(), other.ts);
        fieldSetFlags()[15] = true;
      }
    }
    /**
     * Returns the held value autoboxed whether or not hasDevid is true; a fresh builder returns 0.
     */
    public Integer getDevid() {
      return devid;
    }
    /**
     * validate checks the value against the devid schema field before it is stored and flagged.
     * Returning this allows chained setters.
     */
    public Builder setDevid(int value) {
      validate(fields()[0], value);
      this.devid = value;
      fieldSetFlags()[0] = true;
      return this;
    }
    /**
     * Reports only the flag, which is the same test build uses to choose between the held value
     * and the default.
     */
    public boolean hasDevid() {
      return fieldSetFlags()[0];
    }
    /**
     * Drops only the flag. The old int stays in the builder and getDevid still returns it, but
     * build ignores it and resolves devid from the schema.
     */
    public Builder clearDevid() {
      fieldSetFlags()[0] = false;
      return this;
    }
    public Long getRideid() {
      return rideid;
    }
    public Builder setRideid(long value) {
      validate(fields()[1], value);
      this.rideid = value;
      fieldSetFlags()[1] = true;
      return this;
    }
    public boolean hasRideid() {
      return fieldSetFlags()[1];
    }
    public Builder clearRideid() {
      fieldSetFlags()[1] = false;
      return this;
    }
    public Double getLat() {
      return lat;
    }
    /**
     * validate runs first, so a value the union schema rejects leaves both the stored value and
     * its flag unchanged.
     */
    public Builder setLat(Double value) {
      validate(fields()[2], value);
      this.lat = value;
      fieldSetFlags()[2] = true;
      return this;
    }
    public boolean hasLat() {
      return fieldSetFlags()[2];
    }
    /**
     * Unlike the clear methods for primitive fields, clearing a nullable field also nulls the
     * stored value, so getLat returns null afterwards.
     */
    public Builder clearLat() {
      lat = null;
      fieldSetFlags()[2] = false;
      return this;
    }
    public Double getLng() {
      return lng;
    }
    public Builder setLng(Double value) {
      validate(fields()[3], value);
      this.lng = value;
      fieldSetFlags()[3] = true;
      return this;
    }
    public boolean hasLng() {
      return fieldSetFlags()[3];
    }
    public Builder clearLng() {
      lng = null;
      fieldSetFlags()[3] = false;
      return this;
    }
    public Float getAlt() {
      return alt;
    }
    public Builder setAlt(Float value) {
      validate(fields()[4], value);
      this.alt = value;
      fieldSetFlags()[4] = true;
      return this;
    }
    public boolean hasAlt() {
      return fieldSetFlags()[4];
    }
    public Builder clearAlt() {
      alt = null;
      fieldSetFlags()[4] = false;
      return this;
    }
    public Float getSpd() {
      return spd;
    }
    public Builder setSpd(Float value) {
      validate(fields()[5], value);
      this.spd = value;
      fieldSetFlags()[5] = true;
      return this;
    }
    public boolean hasSpd() {
      return fieldSetFlags()[5];
    }
    public Builder clearSpd() {
      spd = null;
      fieldSetFlags()[5] = false;
      return this;
    }
    public Float getBrg() {
      return brg;
    }
    public Builder setBrg(Float value) {
      validate(fields()[6], value);
      this.brg = value;
      fieldSetFlags()[6] = true;
      return this;
    }
    public boolean hasBrg() {
      return fieldSetFlags()[6];
    }
    public Builder clearBrg() {
      brg = null;
      fieldSetFlags()[6] = false;
      return this;
    }
    public Float getAng() {
      return ang;
    }
    public Builder setAng(Float value) {
      validate(fields()[7], value);
      this.ang = value;
      fieldSetFlags()[7] = true;
      return this;
    }
    public boolean hasAng() {
      return fieldSetFlags()[7];
    }
    public Builder clearAng() {
      ang = null;
      fieldSetFlags()[7] = false;
      return this;
    }
    public Float getHepe() {
      return hepe;
    }
    public Builder setHepe(Float value) {
      validate(fields()[8], value);
      this.hepe = value;
      fieldSetFlags()[8] = true;
      return this;
    }
    public boolean hasHepe() {
      return fieldSetFlags()[8];
    }
    public Builder clearHepe() {
      hepe = null;
      fieldSetFlags()[8] = false;
      return this;
    }
    public Float getVepe() {
      return vepe;
    }
    public Builder setVepe(Float value) {
      validate(fields()[9], value);
      this.vepe = value;
      fieldSetFlags()[9] = true;
      return this;
    }
    public boolean hasVepe() {
      return fieldSetFlags()[9];
    }
    public Builder clearVepe() {
      vepe = null;
      fieldSetFlags()[9] = false;
      return this;
    }
    public Float getTemp() {
      return temp;
    }
    /**
     * Takes a primitive, so null can never reach validate for temp.
     */
    public Builder setTemp(float value) {
      validate(fields()[10], value);
      this.temp = value;
      fieldSetFlags()[10] = true;
      return this;
    }
    public boolean hasTemp() {
      return fieldSetFlags()[10];
    }
    /**
     * Resets only the flag; temp keeps its last value in the builder, and getTemp still reports
     * it.
     */
    public Builder clearTemp() {
      fieldSetFlags()[10] = false;
      return this;
    }
    public Boolean getMotion() {
      return motion;
    }
    /**
     * The same pattern covers all four booleans: validate, store, flag, return this.
     */
    public Builder setMotion(boolean value) {
      validate(fields()[11], value);
      this.motion = value;
      fieldSetFlags()[11] = true;
      return this;
    }
    public boolean hasMotion() {
      return fieldSetFlags()[11];
    }
    public Builder clearMotion() {
      fieldSetFlags()[11] = false;
      return this;
    }
    public Boolean getIgnition() {
      return ignition;
    }
    public Builder setIgnition(boolean value) {
      validate(fields()[12], value);
      this.ignition = value;
      fieldSetFlags()[12] = true;
      return this;
    }
    public boolean hasIgnition() {
      return fieldSetFlags()[12];
    }
    public Builder clearIgnition() {
      fieldSetFlags()[12] = false;
      return this;
    }
    public Boolean getMainPower() {
      return mainPower;
    }
    public Builder setMainPower(boolean value) {
      validate(fields()[13], value);
      this.mainPower = value;
      fieldSetFlags()[13] = true;
      return this;
    }
    public boolean hasMainPower() {
      return fieldSetFlags()[13];
    }
    public Builder clearMainPower() {
      fieldSetFlags()[13] = false;
      return this;
    }
    public Boolean getRelayState() {
      return relayState;
    }
    public Builder setRelayState(boolean value) {
      validate(fields()[14], value);
      this.relayState = value;
      fieldSetFlags()[14] = true;
      return this;
    }
    public boolean hasRelayState() {
      return fieldSetFlags()[14];
    }
    public Builder clearRelayState() {
      fieldSetFlags()[14] = false;
      return this;
    }
    public Long getTs() {
      return ts;
    }
    /**
     * Last index in schema order; setting it completes the flags for all sixteen fields.
     */
    public Builder setTs(long value) {
      validate(fields()[15], value);
      this.ts = value;
      fieldSetFlags()[15] = true;
      return this;
    }
    public boolean hasTs() {
      return fieldSetFlags()[15];
    }
    /**
     * Clears only the flag; the long value survives for getTs but is not used by build.
     */
    public Builder clearTs() {
      fieldSetFlags()[15] = false;
      return this;
    }
    @Override
    public Event build() {
      try {
        Event record = new Event();
        // With setDevid(7), the flag is true and record.devid becomes 7. After clearDevid the
        // default path runs instead, and a null default would fail to unbox into the int field.
        record.devid = fieldSetFlags()[0] ? this.devid : (Integer) defaultValue(fields()[0]);
        record.rideid = fieldSetFlags()[1] ? this.rideid : (Long) defaultValue(fields()[1]);
        // For nullable fields, a flagged null from setLat(null) is kept as null rather than
        // replaced by a default.
        record.lat = fieldSetFlags()[2] ? this.lat : (Double) defaultValue(fields()[2]);
        record.lng = fieldSetFlags()[3] ? this.lng : (Double) defaultValue(fields()[3]);
        record.alt = fieldSetFlags()[4] ? this.alt : (Float) defaultValue(fields()[4]);
        record.spd = fieldSetFlags()[5] ? this.spd : (Float) defaultValue(fields()[5]);
        record.brg = fieldSetFlags()[6] ? this.brg : (Float) defaultValue(fields()[6]);
        record.ang = fieldSetFlags()[7] ? this.ang : (Float) defaultValue(fields()[7]);
        record.hepe = fieldSetFlags()[8] ? this.hepe : (Float) defaultValue(fields()[8]);
        record.vepe = fieldSetFlags()[9] ? this.vepe : (Float) defaultValue(fields()[9]);
        record.temp = fieldSetFlags()[10] ? this.temp : (Float) defaultValue(fields()[10]);
        record.motion = fieldSetFlags()[11] ? this.motion : (Boolean) defaultValue(fields()[11]);
        record.ignition = fieldSetFlags()[12] ? this.ignition : (Boolean) defaultValue(fields()[12]);
        record.mainPower = fieldSetFlags()[13] ? this.mainPower : (Boolean) defaultValue(fields()[13]);
        record.relayState = fieldSetFlags()[14] ? this.relayState : (Boolean) defaultValue(fields()[14]);
        record.ts = fieldSetFlags()[15] ? this.ts : (Long) defaultValue(fields()[15]);
        // The record is returned only after all sixteen assignments succeed, so a failure never
        // hands back a partly filled Event.
        return record;
      } catch (Exception e) {
        // Any failure while resolving defaults, such as a cast or unboxing error, surfaces as
        // AvroRuntimeException wrapping the cause.
        throw new AvroRuntimeException(e);
      }
    }
  }
  /**
   * Java serialization hook: encodes this record as Avro binary straight onto the object stream
   * using the shared writer.
   */
  @Override public void writeExternal(ObjectOutput out)
    throws IOException {
    // SpecificData.getEncoder adapts the ObjectOutput so the Avro writer can emit its bytes onto
    // it.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }
  /**
   * Decodes in place into this existing instance through the shared reader, filling its fields in
   * schema order. It expects bytes that writeExternal produced against the same schema.
   */
  @Override public void readExternal(ObjectInput in)
    throws IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }
}
