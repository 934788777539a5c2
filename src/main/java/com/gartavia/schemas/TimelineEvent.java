package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class TimelineEvent extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Changing this value makes instances written by Java serialization under the old value
   * unreadable by Java deserialization.
   */
  private static final long serialVersionUID = -8980776017429291401L;
  /**
   * The field order here is the Avro wire order and also the index order used by get and put.
   * Reordering or retyping a field breaks reading data already written under this schema. Only
   * lat, lng and meta are nullable unions, and no field declares a default.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"TimelineEvent\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"vid\",\"type\":\"int\"},{\"name\":\"t\",\"type\":\"int\"},{\"name\":\"wts\",\"type\":\"long\"},{\"name\":\"ts\",\"type\":\"long\"},{\"name\":\"src\",\"type\":\"int\"},{\"name\":\"lat\",\"type\":[\"null\",\"double\"]},{\"name\":\"lng\",\"type\":[\"null\",\"double\"]},{\"name\":\"app\",\"type\":\"boolean\"},{\"name\":\"meta\",\"type\":[\"null\",\"bytes\"]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * With the no-arg constructor the primitive fields start at 0 or false, while lat, lng and meta
   * start as null.
   */
  @Deprecated public int vid;
  @Deprecated public int t;
  @Deprecated public long wts;
  @Deprecated public long ts;
  @Deprecated public int src;
  @Deprecated public java.lang.Double lat;
  @Deprecated public java.lang.Double lng;
  @Deprecated public boolean app;
  @Deprecated public java.nio.ByteBuffer meta;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>. 
   */
  public TimelineEvent() {}

  /**
   * All-args constructor.
   * @param vid The new value for vid
   * @param t The new value for t
   * @param wts The new value for wts
   * @param ts The new value for ts
   * @param src The new value for src
   * @param lat The new value for lat
   * @param lng The new value for lng
   * @param app The new value for app
   * @param meta The new value for meta
   */
  public TimelineEvent(java.lang.Integer vid, java.lang.Integer t, java.lang.Long wts, java.lang.Long ts, java.lang.Integer src, java.lang.Double lat, java.lang.Double lng, java.lang.Boolean app, java.nio.ByteBuffer meta) {
    // Each boxed argument is unboxed into a primitive field, so a null vid, t, wts, ts, src or app
    // throws NullPointerException. Only lat, lng and meta accept null.
    this.vid = vid;
    this.t = t;
    this.wts = wts;
    this.ts = ts;
    this.src = src;
    this.lat = lat;
    this.lng = lng;
    this.app = app;
    this.meta = meta;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Indexes must follow the schema field order, from 0 for vid to 8 for meta.
    switch (field$) {
    case 0: return vid;
    case 1: return t;
    case 2: return wts;
    case 3: return ts;
    case 4: return src;
    case 5: return lat;
    case 6: return lng;
    case 7: return app;
    case 8: return meta;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    // The casts unbox into primitive fields, so a null value at index 0 to 4 or 7 throws
    // NullPointerException. A value of the wrong wrapper type throws ClassCastException.
    switch (field$) {
    case 0: vid = (java.lang.Integer)value$; break;
    case 1: t = (java.lang.Integer)value$; break;
    case 2: wts = (java.lang.Long)value$; break;
    case 3: ts = (java.lang.Long)value$; break;
    case 4: src = (java.lang.Integer)value$; break;
    case 5: lat = (java.lang.Double)value$; break;
    case 6: lng = (java.lang.Double)value$; break;
    case 7: app = (java.lang.Boolean)value$; break;
    case 8: meta = (java.nio.ByteBuffer)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'vid' field.
   */
  public java.lang.Integer getVid() {
    return vid;
  }

  /**
   * Sets the value of the 'vid' field.
   * @param value the value to set.
   */
  public void setVid(java.lang.Integer value) {
    this.vid = value;
  }

  /**
   * Gets the value of the 't' field.
   */
  public java.lang.Integer getT() {
    return t;
  }

  /**
   * Sets the value of the 't' field.
   * @param value the value to set.
   */
  public void setT(java.lang.Integer value) {
    this.t = value;
  }

  /**
   * Gets the value of the 'wts' field.
   */
  public java.lang.Long getWts() {
    return wts;
  }

  /**
   * Sets the value of the 'wts' field.
   * @param value the value to set.
   */
  public void setWts(java.lang.Long value) {
    this.wts = value;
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
    this.ts = value;
  }

  /**
   * Gets the value of the 'src' field.
   */
  public java.lang.Integer getSrc() {
    return src;
  }

  /**
   * Sets the value of the 'src' field.
   * @param value the value to set.
   */
  public void setSrc(java.lang.Integer value) {
    this.src = value;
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
   * Gets the value of the 'app' field.
   */
  public java.lang.Boolean getApp() {
    return app;
  }

  /**
   * Sets the value of the 'app' field.
   * @param value the value to set.
   */
  public void setApp(java.lang.Boolean value) {
    this.app = value;
  }

  /**
   * Gets the value of the 'meta' field.
   */
  public java.nio.ByteBuffer getMeta() {
    return meta;
  }

  /**
   * Sets the value of the 'meta' field.
   * @param value the value to set.
   */
  public void setMeta(java.nio.ByteBuffer value) {
    this.meta = value;
  }

  /** Creates a new TimelineEvent RecordBuilder */
  public static com.gartavia.schemas.TimelineEvent.Builder newBuilder() {
    return new com.gartavia.schemas.TimelineEvent.Builder();
  }
  
  /** Creates a new TimelineEvent RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.TimelineEvent.Builder newBuilder(com.gartavia.schemas.TimelineEvent.Builder other) {
    return new com.gartavia.schemas.TimelineEvent.Builder(other);
  }
  
  /** Creates a new TimelineEvent RecordBuilder by copying an existing TimelineEvent instance */
  public static com.gartavia.schemas.TimelineEvent.Builder newBuilder(com.gartavia.schemas.TimelineEvent other) {
    return new com.gartavia.schemas.TimelineEvent.Builder(other);
  }
  
  /**
   * RecordBuilder for TimelineEvent instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<TimelineEvent>
    implements org.apache.avro.data.RecordBuilder<TimelineEvent> {

    private int vid;
    private int t;
    private long wts;
    private long ts;
    private int src;
    private java.lang.Double lat;
    private java.lang.Double lng;
    private boolean app;
    private java.nio.ByteBuffer meta;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.TimelineEvent.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.TimelineEvent.Builder other) {
      super(other);
      // isValidValue accepts every primitive value, and accepts null for lat, lng and meta because
      // their unions include null. So a copied builder has every field flagged as set, even fields
      // the source never set, which copy as 0, false or null.
      if (isValidValue(fields()[0], other.vid)) {
        // deepCopy with the field schema gives this builder its own value, so later changes to the
        // source's meta buffer do not reach it.
        this.vid = data().deepCopy(fields()[0].schema(), other.vid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.t)) {
        this.t = data().deepCopy(fields()[1].schema(), other.t);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.wts)) {
        this.wts = data().deepCopy(fields()[2].schema(), other.wts);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.ts)) {
        this.ts = data().deepCopy(fields()[3].schema(), other.ts);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.src)) {
        this.src = data().deepCopy(fields()[4].schema(), other.src);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.lat)) {
        this.lat = data().deepCopy(fields()[5].schema(), other.lat);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.lng)) {
        this.lng = data().deepCopy(fields()[6].schema(), other.lng);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.app)) {
        this.app = data().deepCopy(fields()[7].schema(), other.app);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.meta)) {
        this.meta = data().deepCopy(fields()[8].schema(), other.meta);
        fieldSetFlags()[8] = true;
      }
    }
    
    /** Creates a Builder by copying an existing TimelineEvent instance */
    private Builder(com.gartavia.schemas.TimelineEvent other) {
            super(com.gartavia.schemas.TimelineEvent.SCHEMA$);
      // As with the builder copy, every field of the record is flagged as set here, including null
      // lat, lng or meta. A builder made from a record therefore never fails in build for an unset
      // field.
      if (isValidValue(fields()[0], other.vid)) {
        this.vid = data().deepCopy(fields()[0].schema(), other.vid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.t)) {
        this.t = data().deepCopy(fields()[1].schema(), other.t);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.wts)) {
        this.wts = data().deepCopy(fields()[2].schema(), other.wts);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.ts)) {
        this.ts = data().deepCopy(fields()[3].schema(), other.ts);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.src)) {
        this.src = data().deepCopy(fields()[4].schema(), other.src);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.lat)) {
        this.lat = data().deepCopy(fields()[5].schema(), other.lat);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.lng)) {
        this.lng = data().deepCopy(fields()[6].schema(), other.lng);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.app)) {
        this.app = data().deepCopy(fields()[7].schema(), other.app);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.meta)) {
        this.meta = data().deepCopy(fields()[8].schema(), other.meta);
        fieldSetFlags()[8] = true;
      }
    }

    /** Gets the value of the 'vid' field */
    public java.lang.Integer getVid() {
      return vid;
    }
    
    /** Sets the value of the 'vid' field */
    public com.gartavia.schemas.TimelineEvent.Builder setVid(int value) {
      // For primitive parameters validate never fails, because only null can be rejected.
      validate(fields()[0], value);
      this.vid = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'vid' field has been set */
    public boolean hasVid() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'vid' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearVid() {
      // Only the flag is reset and the old value stays in the field, but build ignores it. Because
      // the schema has no default, build then fails until vid is set again.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 't' field */
    public java.lang.Integer getT() {
      return t;
    }
    
    /** Sets the value of the 't' field */
    public com.gartavia.schemas.TimelineEvent.Builder setT(int value) {
      validate(fields()[1], value);
      this.t = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 't' field has been set */
    public boolean hasT() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 't' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearT() {
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'wts' field */
    public java.lang.Long getWts() {
      return wts;
    }
    
    /** Sets the value of the 'wts' field */
    public com.gartavia.schemas.TimelineEvent.Builder setWts(long value) {
      validate(fields()[2], value);
      this.wts = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'wts' field has been set */
    public boolean hasWts() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'wts' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearWts() {
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 'ts' field */
    public java.lang.Long getTs() {
      return ts;
    }
    
    /** Sets the value of the 'ts' field */
    public com.gartavia.schemas.TimelineEvent.Builder setTs(long value) {
      validate(fields()[3], value);
      this.ts = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /** Checks whether the 'ts' field has been set */
    public boolean hasTs() {
      return fieldSetFlags()[3];
    }
    
    /** Clears the value of the 'ts' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearTs() {
      fieldSetFlags()[3] = false;
      return this;
    }

    /** Gets the value of the 'src' field */
    public java.lang.Integer getSrc() {
      return src;
    }
    
    /** Sets the value of the 'src' field */
    public com.gartavia.schemas.TimelineEvent.Builder setSrc(int value) {
      validate(fields()[4], value);
      this.src = value;
      fieldSetFlags()[4] = true;
      return this; 
    }
    
    /** Checks whether the 'src' field has been set */
    public boolean hasSrc() {
      return fieldSetFlags()[4];
    }
    
    /** Clears the value of the 'src' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearSrc() {
      fieldSetFlags()[4] = false;
      return this;
    }

    /** Gets the value of the 'lat' field */
    public java.lang.Double getLat() {
      return lat;
    }
    
    /** Sets the value of the 'lat' field */
    public com.gartavia.schemas.TimelineEvent.Builder setLat(java.lang.Double value) {
      // validate lets null through because lat is a union with null.
      validate(fields()[5], value);
      this.lat = value;
      fieldSetFlags()[5] = true;
      return this; 
    }
    
    /** Checks whether the 'lat' field has been set */
    public boolean hasLat() {
      return fieldSetFlags()[5];
    }
    
    /** Clears the value of the 'lat' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearLat() {
      // Unlike the primitive fields, the nullable fields also drop their stored value when
      // cleared.
      lat = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /** Gets the value of the 'lng' field */
    public java.lang.Double getLng() {
      return lng;
    }
    
    /** Sets the value of the 'lng' field */
    public com.gartavia.schemas.TimelineEvent.Builder setLng(java.lang.Double value) {
      validate(fields()[6], value);
      this.lng = value;
      fieldSetFlags()[6] = true;
      return this; 
    }
    
    /** Checks whether the 'lng' field has been set */
    public boolean hasLng() {
      return fieldSetFlags()[6];
    }
    
    /** Clears the value of the 'lng' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearLng() {
      lng = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /** Gets the value of the 'app' field */
    public java.lang.Boolean getApp() {
      return app;
    }
    
    /** Sets the value of the 'app' field */
    public com.gartavia.schemas.TimelineEvent.Builder setApp(boolean value) {
      validate(fields()[7], value);
      this.app = value;
      fieldSetFlags()[7] = true;
      return this; 
    }
    
    /** Checks whether the 'app' field has been set */
    public boolean hasApp() {
      return fieldSetFlags()[7];
    }
    
    /** Clears the value of the 'app' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearApp() {
      fieldSetFlags()[7] = false;
      return this;
    }

    /** Gets the value of the 'meta' field */
    public java.nio.ByteBuffer getMeta() {
      return meta;
    }
    
    /** Sets the value of the 'meta' field */
    public com.gartavia.schemas.TimelineEvent.Builder setMeta(java.nio.ByteBuffer value) {
      validate(fields()[8], value);
      this.meta = value;
      fieldSetFlags()[8] = true;
      return this; 
    }
    
    /** Checks whether the 'meta' field has been set */
    public boolean hasMeta() {
      return fieldSetFlags()[8];
    }
    
    /** Clears the value of the 'meta' field */
    public com.gartavia.schemas.TimelineEvent.Builder clearMeta() {
      meta = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    @Override
    public TimelineEvent build() {
      // Any field whose flag is clear falls back to defaultValue. That fails because the schema
      // declares no defaults, and the failure is rethrown as AvroRuntimeException, so all nine
      // fields must be set before build.
      try {
        TimelineEvent record = new TimelineEvent();
        record.vid = fieldSetFlags()[0] ? this.vid : (java.lang.Integer) defaultValue(fields()[0]);
        record.t = fieldSetFlags()[1] ? this.t : (java.lang.Integer) defaultValue(fields()[1]);
        record.wts = fieldSetFlags()[2] ? this.wts : (java.lang.Long) defaultValue(fields()[2]);
        record.ts = fieldSetFlags()[3] ? this.ts : (java.lang.Long) defaultValue(fields()[3]);
        record.src = fieldSetFlags()[4] ? this.src : (java.lang.Integer) defaultValue(fields()[4]);
        record.lat = fieldSetFlags()[5] ? this.lat : (java.lang.Double) defaultValue(fields()[5]);
        record.lng = fieldSetFlags()[6] ? this.lng : (java.lang.Double) defaultValue(fields()[6]);
        record.app = fieldSetFlags()[7] ? this.app : (java.lang.Boolean) defaultValue(fields()[7]);
        record.meta = fieldSetFlags()[8] ? this.meta : (java.nio.ByteBuffer) defaultValue(fields()[8]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * The writer and reader both use SCHEMA$ as writer and reader schema, and no schema travels with
   * the bytes. Both ends of Java serialization must therefore share this exact schema.
   */
  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);

  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // The record goes out as Avro binary in schema field order, not as Java field serialization.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);

  public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Decoding fills this instance in place, overwriting every field.
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
