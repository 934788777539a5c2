package com.gartavia.schemas;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.specific.AvroGenerated;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;
import org.apache.avro.specific.SpecificRecordBase;

@AvroGenerated
public class TPEvent extends SpecificRecordBase implements SpecificRecord {
  /**
   * This value stays fixed when the schema changes, so Java serialization won't report a mismatch
   * between the writer's and reader's SCHEMA$.
   */
  private static final long serialVersionUID = 5340868948157843346L;
  /**
   * The field order in this schema fixes the indexes used by get, put, fields() and
   * fieldSetFlags(), and the binary layout written by WRITER$. Adding, reordering or retyping a
   * field means changing every switch and index below in step. READER$ uses this same schema as
   * the writer's schema, so bytes written under an older layout won't read back correctly. Only
   * devid, rideid and ts are required. Every other field is a union of "null" and its type, so
   * null is a legal value there.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"TPEvent\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"devid\",\"type\":\"int\"},{\"name\":\"rideid\",\"type\":\"long\"},{\"name\":\"lat\",\"type\":[\"null\",\"double\"]},{\"name\":\"lng\",\"type\":[\"null\",\"double\"]},{\"name\":\"alt\",\"type\":[\"null\",\"float\"]},{\"name\":\"spd\",\"type\":[\"null\",\"float\"]},{\"name\":\"brg\",\"type\":[\"null\",\"float\"]},{\"name\":\"motion\",\"type\":[\"null\",\"boolean\"]},{\"name\":\"ignition\",\"type\":[\"null\",\"boolean\"]},{\"name\":\"mainPower\",\"type\":[\"null\",\"boolean\"]},{\"name\":\"ts\",\"type\":\"long\"},{\"name\":\"xt\",\"type\":[\"null\",\"bytes\"]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * A record made with the no-arg constructor has devid, rideid and ts at 0 and every other field
   * null.
   */
  @Deprecated public int devid;
  @Deprecated public long rideid;
  @Deprecated public java.lang.Double lat;
  @Deprecated public java.lang.Double lng;
  @Deprecated public java.lang.Float alt;
  @Deprecated public java.lang.Float spd;
  @Deprecated public java.lang.Float brg;
  @Deprecated public java.lang.Boolean motion;
  @Deprecated public java.lang.Boolean ignition;
  @Deprecated public java.lang.Boolean mainPower;
  @Deprecated public long ts;
  @Deprecated public java.nio.ByteBuffer xt;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public TPEvent() {}

  /**
   * All-args constructor.
   */
  public TPEvent(java.lang.Integer devid, java.lang.Long rideid, java.lang.Double lat, java.lang.Double lng, java.lang.Float alt, java.lang.Float spd, java.lang.Float brg, java.lang.Boolean motion, java.lang.Boolean ignition, java.lang.Boolean mainPower, java.lang.Long ts, java.nio.ByteBuffer xt) {
    // devid, rideid and ts are primitives, so passing null for any of them throws
    // NullPointerException on unboxing. The other arguments, including the xt buffer, are stored
    // as given.
    this.devid = devid;
    this.rideid = rideid;
    this.lat = lat;
    this.lng = lng;
    this.alt = alt;
    this.spd = spd;
    this.brg = brg;
    this.motion = motion;
    this.ignition = ignition;
    this.mainPower = mainPower;
    this.ts = ts;
    this.xt = xt;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    // Indexes 0 to 11 follow the field order in SCHEMA$; any other index throws.
    case 0: return devid;
    case 1: return rideid;
    case 2: return lat;
    case 3: return lng;
    case 4: return alt;
    case 5: return spd;
    case 6: return brg;
    case 7: return motion;
    case 8: return ignition;
    case 9: return mainPower;
    case 10: return ts;
    case 11: return xt;
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The casts follow the schema types, so a value of another class throws ClassCastException.
    // Null for cases 0, 1 or 10 throws NullPointerException when unboxed into the primitive field.
    case 0: devid = (java.lang.Integer)value$; break;
    case 1: rideid = (java.lang.Long)value$; break;
    case 2: lat = (java.lang.Double)value$; break;
    case 3: lng = (java.lang.Double)value$; break;
    case 4: alt = (java.lang.Float)value$; break;
    case 5: spd = (java.lang.Float)value$; break;
    case 6: brg = (java.lang.Float)value$; break;
    case 7: motion = (java.lang.Boolean)value$; break;
    case 8: ignition = (java.lang.Boolean)value$; break;
    case 9: mainPower = (java.lang.Boolean)value$; break;
    case 10: ts = (java.lang.Long)value$; break;
    case 11: xt = (java.nio.ByteBuffer)value$; break;
    default: throw new AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'devid' field.
   */
  public java.lang.Integer getDevid() {
    return devid;
  }

  /**
   * Sets the value of the 'devid' field.
   * @param value the value to set.
   */
  public void setDevid(java.lang.Integer value) {
    // Passing null throws NullPointerException, since devid is a primitive int.
    this.devid = value;
  }

  /**
   * Gets the value of the 'rideid' field.
   */
  public java.lang.Long getRideid() {
    return rideid;
  }

  /**
   * Sets the value of the 'rideid' field.
   * @param value the value to set.
   */
  public void setRideid(java.lang.Long value) {
    // Passing null throws NullPointerException, since rideid is a primitive long.
    this.rideid = value;
  }

  /**
   * Gets the value of the 'lat' field.
   */
  public java.lang.Double getLat() {
    return lat;
  }

  /**
   * Sets the value of the 'lat' field.
   * @param value the value to set.
   */
  public void setLat(java.lang.Double value) {
    // Null is a legal value here: the schema makes lat a union with "null".
    this.lat = value;
  }

  /**
   * Gets the value of the 'lng' field.
   */
  public java.lang.Double getLng() {
    return lng;
  }

  /**
   * Sets the value of the 'lng' field.
   * @param value the value to set.
   */
  public void setLng(java.lang.Double value) {
    this.lng = value;
  }

  /**
   * Gets the value of the 'alt' field.
   */
  public java.lang.Float getAlt() {
    return alt;
  }

  /**
   * Sets the value of the 'alt' field.
   * @param value the value to set.
   */
  public void setAlt(java.lang.Float value) {
    this.alt = value;
  }

  /**
   * Gets the value of the 'spd' field.
   */
  public java.lang.Float getSpd() {
    return spd;
  }

  /**
   * Sets the value of the 'spd' field.
   * @param value the value to set.
   */
  public void setSpd(java.lang.Float value) {
    this.spd = value;
  }

  /**
   * Gets the value of the 'brg' field.
   */
  public java.lang.Float getBrg() {
    return brg;
  }

  /**
   * Sets the value of the 'brg' field.
   * @param value the value to set.
   */
  public void setBrg(java.lang.Float value) {
    this.brg = value;
  }

  /**
   * Gets the value of the 'motion' field.
   */
  public java.lang.Boolean getMotion() {
    return motion;
  }

  /**
   * Sets the value of the 'motion' field.
   * @param value the value to set.
   */
  public void setMotion(java.lang.Boolean value) {
    this.motion = value;
  }

  /**
   * Gets the value of the 'ignition' field.
   */
  public java.lang.Boolean getIgnition() {
    return ignition;
  }

  /**
   * Sets the value of the 'ignition' field.
   * @param value the value to set.
   */
  public void setIgnition(java.lang.Boolean value) {
    this.ignition = value;
  }

  /**
   * Gets the value of the 'mainPower' field.
   */
  public java.lang.Boolean getMainPower() {
    return mainPower;
  }

  /**
   * Sets the value of the 'mainPower' field.
   * @param value the value to set.
   */
  public void setMainPower(java.lang.Boolean value) {
    this.mainPower = value;
  }

  /**
   * Gets the value of the 'ts' field.
   */
  public java.lang.Long getTs() {
    return ts;
  }

  /**
   * Sets the value of the 'ts' field.
   * @param value the value to set.
   */
  public void setTs(java.lang.Long value) {
    // Passing null throws NullPointerException, since ts is a primitive long.
    this.ts = value;
  }

  /**
   * Gets the value of the 'xt' field.
   */
  public java.nio.ByteBuffer getXt() {
    return xt;
  }

  /**
   * Sets the value of the 'xt' field.
   * @param value the value to set.
   */
  public void setXt(java.nio.ByteBuffer value) {
    // The buffer is stored by reference, so later writes to it through the caller's reference show
    // in this record.
    this.xt = value;
  }

  /**
   * Creates a new TPEvent RecordBuilder.
   * @return A new TPEvent RecordBuilder
   */
  public static com.gartavia.schemas.TPEvent.Builder newBuilder() {
    // All flags start false. Since the schema has no defaults, every field must be set before
    // build() succeeds.
    return new com.gartavia.schemas.TPEvent.Builder();
  }

  /**
   * Creates a new TPEvent RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new TPEvent RecordBuilder
   */
  public static com.gartavia.schemas.TPEvent.Builder newBuilder(com.gartavia.schemas.TPEvent.Builder other) {
    return new com.gartavia.schemas.TPEvent.Builder(other);
  }

  /**
   * Creates a new TPEvent RecordBuilder by copying an existing TPEvent instance.
   * @param other The existing instance to copy.
   * @return A new TPEvent RecordBuilder
   */
  public static com.gartavia.schemas.TPEvent.Builder newBuilder(com.gartavia.schemas.TPEvent other) {
    return new com.gartavia.schemas.TPEvent.Builder(other);
  }

  /**
   * RecordBuilder for TPEvent instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<TPEvent>
    implements org.apache.avro.data.RecordBuilder<TPEvent> {

    private int devid;
    private long rideid;
    private java.lang.Double lat;
    private java.lang.Double lng;
    private java.lang.Float alt;
    private java.lang.Float spd;
    private java.lang.Float brg;
    private java.lang.Boolean motion;
    private java.lang.Boolean ignition;
    private java.lang.Boolean mainPower;
    private long ts;
    private java.nio.ByteBuffer xt;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.TPEvent.SCHEMA$);
    }

    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.TPEvent.Builder other) {
      // The base constructor takes other's schema and flags. The checks below then set a flag for
      // every field whose value passes isValidValue, whatever other's flag was.
      super(other);
      // isValidValue accepts null for a field whose union includes "null". So nullable fields are
      // copied and flagged even when they hold null, and the three primitives, never null, always
      // pass. deepCopy gives this builder its own values, so the two builders don't share the xt
      // ByteBuffer.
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
      if (isValidValue(fields()[7], other.motion)) {
        this.motion = data().deepCopy(fields()[7].schema(), other.motion);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.ignition)) {
        this.ignition = data().deepCopy(fields()[8].schema(), other.ignition);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.mainPower)) {
        this.mainPower = data().deepCopy(fields()[9].schema(), other.mainPower);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.ts)) {
        this.ts = data().deepCopy(fields()[10].schema(), other.ts);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.xt)) {
        this.xt = data().deepCopy(fields()[11].schema(), other.xt);
        fieldSetFlags()[11] = true;
      }
    }

    /** Creates a Builder by copying an existing TPEvent instance */
    private Builder(com.gartavia.schemas.TPEvent other) {
            // This starts from the schema rather than from another builder, so every flag begins
            // false and only the checks below set them.
            super(com.gartavia.schemas.TPEvent.SCHEMA$);
      // Same checks as the builder copy. Null nullable fields are copied and flagged, and xt is
      // deep-copied, so later changes to the record's buffer don't reach this builder. A null
      // other throws NullPointerException here.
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
      if (isValidValue(fields()[7], other.motion)) {
        this.motion = data().deepCopy(fields()[7].schema(), other.motion);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.ignition)) {
        this.ignition = data().deepCopy(fields()[8].schema(), other.ignition);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.mainPower)) {
        this.mainPower = data().deepCopy(fields()[9].schema(), other.mainPower);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.ts)) {
        this.ts = data().deepCopy(fields()[10].schema(), other.ts);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.xt)) {
        this.xt = data().deepCopy(fields()[11].schema(), other.xt);
        fieldSetFlags()[11] = true;
      }
    }

    /**
      * Gets the value of the 'devid' field.
      * @return The value.
      */
    public java.lang.Integer getDevid() {
      return devid;
    }

    /**
      * Sets the value of the 'devid' field.
      * @param value The value of 'devid'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setDevid(int value) {
      // The flag, not the value, decides whether build() uses devid. Since an int is never null,
      // validate has nothing to reject.
      validate(fields()[0], value);
      this.devid = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'devid' field has been set.
      * @return True if the 'devid' field has been set, false otherwise.
      */
    public boolean hasDevid() {
      // True only after a setter call, or after a copy that flagged the field. clearDevid makes it
      // false again.
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'devid' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearDevid() {
      // devid is a primitive, so it can't be nulled. Only the flag changes, and getDevid keeps
      // returning the previous value.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'rideid' field.
      * @return The value.
      */
    public java.lang.Long getRideid() {
      return rideid;
    }

    /**
      * Sets the value of the 'rideid' field.
      * @param value The value of 'rideid'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setRideid(long value) {
      validate(fields()[1], value);
      this.rideid = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'rideid' field has been set.
      * @return True if the 'rideid' field has been set, false otherwise.
      */
    public boolean hasRideid() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'rideid' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearRideid() {
      // Only the flag changes, because rideid is a primitive. build() will then fail for want of a
      // default.
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'lat' field.
      * @return The value.
      */
    public java.lang.Double getLat() {
      return lat;
    }

    /**
      * Sets the value of the 'lat' field.
      * @param value The value of 'lat'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setLat(java.lang.Double value) {
      // validate lets null through because lat's union includes "null". Storing null still sets
      // the flag, so build() uses null rather than looking for a default.
      validate(fields()[2], value);
      this.lat = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'lat' field has been set.
      * @return True if the 'lat' field has been set, false otherwise.
      */
    public boolean hasLat() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'lat' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearLat() {
      // Clearing resets both the value and the flag, so build() looks for a default the schema
      // doesn't declare. This isn't the same as setLat(null).
      lat = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'lng' field.
      * @return The value.
      */
    public java.lang.Double getLng() {
      return lng;
    }

    /**
      * Sets the value of the 'lng' field.
      * @param value The value of 'lng'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setLng(java.lang.Double value) {
      validate(fields()[3], value);
      this.lng = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'lng' field has been set.
      * @return True if the 'lng' field has been set, false otherwise.
      */
    public boolean hasLng() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'lng' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearLng() {
      lng = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'alt' field.
      * @return The value.
      */
    public java.lang.Float getAlt() {
      return alt;
    }

    /**
      * Sets the value of the 'alt' field.
      * @param value The value of 'alt'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setAlt(java.lang.Float value) {
      validate(fields()[4], value);
      this.alt = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'alt' field has been set.
      * @return True if the 'alt' field has been set, false otherwise.
      */
    public boolean hasAlt() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'alt' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearAlt() {
      alt = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'spd' field.
      * @return The value.
      */
    public java.lang.Float getSpd() {
      return spd;
    }

    /**
      * Sets the value of the 'spd' field.
      * @param value The value of 'spd'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setSpd(java.lang.Float value) {
      validate(fields()[5], value);
      this.spd = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /**
      * Checks whether the 'spd' field has been set.
      * @return True if the 'spd' field has been set, false otherwise.
      */
    public boolean hasSpd() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'spd' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearSpd() {
      spd = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /**
      * Gets the value of the 'brg' field.
      * @return The value.
      */
    public java.lang.Float getBrg() {
      return brg;
    }

    /**
      * Sets the value of the 'brg' field.
      * @param value The value of 'brg'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setBrg(java.lang.Float value) {
      validate(fields()[6], value);
      this.brg = value;
      fieldSetFlags()[6] = true;
      return this;
    }

    /**
      * Checks whether the 'brg' field has been set.
      * @return True if the 'brg' field has been set, false otherwise.
      */
    public boolean hasBrg() {
      return fieldSetFlags()[6];
    }


    /**
      * Clears the value of the 'brg' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearBrg() {
      brg = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /**
      * Gets the value of the 'motion' field.
      * @return The value.
      */
    public java.lang.Boolean getMotion() {
      return motion;
    }

    /**
      * Sets the value of the 'motion' field.
      * @param value The value of 'motion'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setMotion(java.lang.Boolean value) {
      validate(fields()[7], value);
      this.motion = value;
      fieldSetFlags()[7] = true;
      return this;
    }

    /**
      * Checks whether the 'motion' field has been set.
      * @return True if the 'motion' field has been set, false otherwise.
      */
    public boolean hasMotion() {
      return fieldSetFlags()[7];
    }


    /**
      * Clears the value of the 'motion' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearMotion() {
      motion = null;
      fieldSetFlags()[7] = false;
      return this;
    }

    /**
      * Gets the value of the 'ignition' field.
      * @return The value.
      */
    public java.lang.Boolean getIgnition() {
      return ignition;
    }

    /**
      * Sets the value of the 'ignition' field.
      * @param value The value of 'ignition'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setIgnition(java.lang.Boolean value) {
      validate(fields()[8], value);
      this.ignition = value;
      fieldSetFlags()[8] = true;
      return this;
    }

    /**
      * Checks whether the 'ignition' field has been set.
      * @return True if the 'ignition' field has been set, false otherwise.
      */
    public boolean hasIgnition() {
      return fieldSetFlags()[8];
    }


    /**
      * Clears the value of the 'ignition' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearIgnition() {
      ignition = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    /**
      * Gets the value of the 'mainPower' field.
      * @return The value.
      */
    public java.lang.Boolean getMainPower() {
      return mainPower;
    }

    /**
      * Sets the value of the 'mainPower' field.
      * @param value The value of 'mainPower'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setMainPower(java.lang.Boolean value) {
      validate(fields()[9], value);
      this.mainPower = value;
      fieldSetFlags()[9] = true;
      return this;
    }

    /**
      * Checks whether the 'mainPower' field has been set.
      * @return True if the 'mainPower' field has been set, false otherwise.
      */
    public boolean hasMainPower() {
      return fieldSetFlags()[9];
    }


    /**
      * Clears the value of the 'mainPower' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearMainPower() {
      mainPower = null;
      fieldSetFlags()[9] = false;
      return this;
    }

    /**
      * Gets the value of the 'ts' field.
      * @return The value.
      */
    public java.lang.Long getTs() {
      return ts;
    }

    /**
      * Sets the value of the 'ts' field.
      * @param value The value of 'ts'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setTs(long value) {
      validate(fields()[10], value);
      this.ts = value;
      fieldSetFlags()[10] = true;
      return this;
    }

    /**
      * Checks whether the 'ts' field has been set.
      * @return True if the 'ts' field has been set, false otherwise.
      */
    public boolean hasTs() {
      return fieldSetFlags()[10];
    }


    /**
      * Clears the value of the 'ts' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearTs() {
      // As in clearDevid and clearRideid, only the flag is dropped. ts is a primitive and keeps
      // its old value, which getTs still returns, but build() ignores it and looks for a schema
      // default that doesn't exist.
      fieldSetFlags()[10] = false;
      return this;
    }

    /**
      * Gets the value of the 'xt' field.
      * @return The value.
      */
    public java.nio.ByteBuffer getXt() {
      return xt;
    }

    /**
      * Sets the value of the 'xt' field.
      * @param value The value of 'xt'.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder setXt(java.nio.ByteBuffer value) {
      validate(fields()[11], value);
      // The buffer is kept by reference, and build() passes the same reference into the record.
      // Changes made to it after this call show in the built record.
      this.xt = value;
      fieldSetFlags()[11] = true;
      return this;
    }

    /**
      * Checks whether the 'xt' field has been set.
      * @return True if the 'xt' field has been set, false otherwise.
      */
    public boolean hasXt() {
      return fieldSetFlags()[11];
    }


    /**
      * Clears the value of the 'xt' field.
      * @return This builder.
      */
    public com.gartavia.schemas.TPEvent.Builder clearXt() {
      xt = null;
      fieldSetFlags()[11] = false;
      return this;
    }

    @Override
    public TPEvent build() {
      // A fresh record is filled on each call, so one builder can build several independent
      // records, though they share any xt buffer that was set.
      try {
        TPEvent record = new TPEvent();
        // Each field takes the builder's value only when its flag is set; otherwise it asks the
        // schema for a default. SCHEMA$ declares no "default" for any field, so a field never set,
        // or cleared, makes defaultValue fail instead of supplying a value. To build a record with
        // a nullable field empty, call its setter with null rather than leaving it unset or
        // clearing it.
        record.devid = fieldSetFlags()[0] ? this.devid : (java.lang.Integer) defaultValue(fields()[0]);
        record.rideid = fieldSetFlags()[1] ? this.rideid : (java.lang.Long) defaultValue(fields()[1]);
        record.lat = fieldSetFlags()[2] ? this.lat : (java.lang.Double) defaultValue(fields()[2]);
        record.lng = fieldSetFlags()[3] ? this.lng : (java.lang.Double) defaultValue(fields()[3]);
        record.alt = fieldSetFlags()[4] ? this.alt : (java.lang.Float) defaultValue(fields()[4]);
        record.spd = fieldSetFlags()[5] ? this.spd : (java.lang.Float) defaultValue(fields()[5]);
        record.brg = fieldSetFlags()[6] ? this.brg : (java.lang.Float) defaultValue(fields()[6]);
        record.motion = fieldSetFlags()[7] ? this.motion : (java.lang.Boolean) defaultValue(fields()[7]);
        record.ignition = fieldSetFlags()[8] ? this.ignition : (java.lang.Boolean) defaultValue(fields()[8]);
        record.mainPower = fieldSetFlags()[9] ? this.mainPower : (java.lang.Boolean) defaultValue(fields()[9]);
        record.ts = fieldSetFlags()[10] ? this.ts : (java.lang.Long) defaultValue(fields()[10]);
        record.xt = fieldSetFlags()[11] ? this.xt : (java.nio.ByteBuffer) defaultValue(fields()[11]);
        return record;
      } catch (Exception e) {
        // Any failure while filling the record, including a missing default, surfaces here as an
        // AvroRuntimeException with the original exception as its cause.
        throw new AvroRuntimeException(e);
      }
    }
  }

  /**
   * One writer built from SCHEMA$ is shared by every instance. It encodes fields in schema order,
   * reading them through get.
   */
  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);  

  /**
   * Encodes this record in Avro binary with SCHEMA$ straight into the ObjectOutput. No schema is
   * written with the data, so the reader must use the same SCHEMA$.
   */
  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  /**
   * One reader built from SCHEMA$ is shared by every instance. It fills fields in schema order
   * through put.
   */
  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);  

  /**
   * Decodes into this instance in place. The input must come from writeExternal under the same
   * SCHEMA$, because the stream carries no schema and the reader applies no resolution.
   */
  public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
