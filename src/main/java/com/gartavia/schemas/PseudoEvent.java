package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class PseudoEvent extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Changing this value stops Java serialization streams written with the old value from loading.
   */
  private static final long serialVersionUID = -2168031565912004937L;
  /**
   * The field order in this schema fixes indices 0 to 4, which get, put, the builder flags and the
   * fields() lookups all use. Reordering or inserting a field changes the binary layout, and every
   * index below must move with it.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"PseudoEvent\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"vid\",\"type\":\"int\"},{\"name\":\"tsFr\",\"type\":\"long\"},{\"name\":\"tsTo\",\"type\":\"long\"},{\"name\":\"t\",\"type\":\"int\"},{\"name\":\"wts\",\"type\":\"long\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public int vid;
  @Deprecated public long tsFr;
  @Deprecated public long tsTo;
  @Deprecated public int t;
  @Deprecated public long wts;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public PseudoEvent() {}

  /**
   * All-args constructor.
   */
  public PseudoEvent(java.lang.Integer vid, java.lang.Long tsFr, java.lang.Long tsTo, java.lang.Integer t, java.lang.Long wts) {
    // The parameters are boxed but the fields are primitive, so passing null for any argument
    // throws NullPointerException on unboxing.
    this.vid = vid;
    this.tsFr = tsFr;
    this.tsTo = tsTo;
    this.t = t;
    this.wts = wts;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Cases follow schema field order, and an index outside 0 to 4 throws AvroRuntimeException.
    switch (field$) {
    case 0: return vid;
    case 1: return tsFr;
    case 2: return tsTo;
    case 3: return t;
    case 4: return wts;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // Each value is cast to its boxed type and unboxed. A null or a value of another type throws
    // NullPointerException or ClassCastException before the field is assigned.
    case 0: vid = (java.lang.Integer)value$; break;
    case 1: tsFr = (java.lang.Long)value$; break;
    case 2: tsTo = (java.lang.Long)value$; break;
    case 3: t = (java.lang.Integer)value$; break;
    case 4: wts = (java.lang.Long)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'vid' field.
   */
  public java.lang.Integer getVid() {
    // Boxes a primitive, so it is never null, and 0 can mean either a real zero or a field never
    // set.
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
   * Gets the value of the 'tsFr' field.
   */
  public java.lang.Long getTsFr() {
    return tsFr;
  }

  /**
   * Sets the value of the 'tsFr' field.
   * @param value the value to set.
   */
  public void setTsFr(java.lang.Long value) {
    this.tsFr = value;
  }

  /**
   * Gets the value of the 'tsTo' field.
   */
  public java.lang.Long getTsTo() {
    return tsTo;
  }

  /**
   * Sets the value of the 'tsTo' field.
   * @param value the value to set.
   */
  public void setTsTo(java.lang.Long value) {
    this.tsTo = value;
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

  /** Creates a new PseudoEvent RecordBuilder */
  public static com.gartavia.schemas.PseudoEvent.Builder newBuilder() {
    return new com.gartavia.schemas.PseudoEvent.Builder();
  }
  
  /** Creates a new PseudoEvent RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.PseudoEvent.Builder newBuilder(com.gartavia.schemas.PseudoEvent.Builder other) {
    return new com.gartavia.schemas.PseudoEvent.Builder(other);
  }
  
  /** Creates a new PseudoEvent RecordBuilder by copying an existing PseudoEvent instance */
  public static com.gartavia.schemas.PseudoEvent.Builder newBuilder(com.gartavia.schemas.PseudoEvent other) {
    return new com.gartavia.schemas.PseudoEvent.Builder(other);
  }
  
  /**
   * RecordBuilder for PseudoEvent instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<PseudoEvent>
    implements org.apache.avro.data.RecordBuilder<PseudoEvent> {

    /**
     * These primitive slots hold 0 until set. Only fieldSetFlags(), not the value, tells whether a
     * field was set.
     */
    private int vid;
    private long tsFr;
    private long tsTo;
    private int t;
    private long wts;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.PseudoEvent.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.PseudoEvent.Builder other) {
      super(other);
      // A value is copied only where isValidValue accepts it. Each copied field is marked set so
      // build() uses it instead of the schema default.
      if (isValidValue(fields()[0], other.vid)) {
        this.vid = data().deepCopy(fields()[0].schema(), other.vid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.tsFr)) {
        this.tsFr = data().deepCopy(fields()[1].schema(), other.tsFr);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.tsTo)) {
        this.tsTo = data().deepCopy(fields()[2].schema(), other.tsTo);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.t)) {
        this.t = data().deepCopy(fields()[3].schema(), other.t);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.wts)) {
        this.wts = data().deepCopy(fields()[4].schema(), other.wts);
        fieldSetFlags()[4] = true;
      }
    }
    
    /** Creates a Builder by copying an existing PseudoEvent instance */
    private Builder(com.gartavia.schemas.PseudoEvent other) {
            // A record carries no set flags, so this starts from a fresh base on SCHEMA$ instead
            // of copying builder state.
            super(com.gartavia.schemas.PseudoEvent.SCHEMA$);
      if (isValidValue(fields()[0], other.vid)) {
        this.vid = data().deepCopy(fields()[0].schema(), other.vid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.tsFr)) {
        this.tsFr = data().deepCopy(fields()[1].schema(), other.tsFr);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.tsTo)) {
        this.tsTo = data().deepCopy(fields()[2].schema(), other.tsTo);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.t)) {
        this.t = data().deepCopy(fields()[3].schema(), other.t);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.wts)) {
        this.wts = data().deepCopy(fields()[4].schema(), other.wts);
        fieldSetFlags()[4] = true;
      }
    }

    /** Gets the value of the 'vid' field */
    public java.lang.Integer getVid() {
      return vid;
    }
    
    /** Sets the value of the 'vid' field */
    public com.gartavia.schemas.PseudoEvent.Builder setVid(int value) {
      // Validation runs before assignment, so a rejected value leaves both the field and its flag
      // unchanged.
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
    public com.gartavia.schemas.PseudoEvent.Builder clearVid() {
      // Only the flag is reset. The old value stays and getVid() still returns it, but build()
      // ignores it.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'tsFr' field */
    public java.lang.Long getTsFr() {
      return tsFr;
    }
    
    /** Sets the value of the 'tsFr' field */
    public com.gartavia.schemas.PseudoEvent.Builder setTsFr(long value) {
      validate(fields()[1], value);
      this.tsFr = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'tsFr' field has been set */
    public boolean hasTsFr() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'tsFr' field */
    public com.gartavia.schemas.PseudoEvent.Builder clearTsFr() {
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'tsTo' field */
    public java.lang.Long getTsTo() {
      return tsTo;
    }
    
    /** Sets the value of the 'tsTo' field */
    public com.gartavia.schemas.PseudoEvent.Builder setTsTo(long value) {
      validate(fields()[2], value);
      this.tsTo = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'tsTo' field has been set */
    public boolean hasTsTo() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'tsTo' field */
    public com.gartavia.schemas.PseudoEvent.Builder clearTsTo() {
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 't' field */
    public java.lang.Integer getT() {
      return t;
    }
    
    /** Sets the value of the 't' field */
    public com.gartavia.schemas.PseudoEvent.Builder setT(int value) {
      validate(fields()[3], value);
      this.t = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /** Checks whether the 't' field has been set */
    public boolean hasT() {
      return fieldSetFlags()[3];
    }
    
    /** Clears the value of the 't' field */
    public com.gartavia.schemas.PseudoEvent.Builder clearT() {
      fieldSetFlags()[3] = false;
      return this;
    }

    /** Gets the value of the 'wts' field */
    public java.lang.Long getWts() {
      return wts;
    }
    
    /** Sets the value of the 'wts' field */
    public com.gartavia.schemas.PseudoEvent.Builder setWts(long value) {
      validate(fields()[4], value);
      this.wts = value;
      fieldSetFlags()[4] = true;
      return this; 
    }
    
    /** Checks whether the 'wts' field has been set */
    public boolean hasWts() {
      return fieldSetFlags()[4];
    }
    
    /** Clears the value of the 'wts' field */
    public com.gartavia.schemas.PseudoEvent.Builder clearWts() {
      fieldSetFlags()[4] = false;
      return this;
    }

    @Override
    public PseudoEvent build() {
      // The schema declares no defaults, so every field should be set before build(). Any
      // exception while resolving a default is rethrown as AvroRuntimeException.
      try {
        PseudoEvent record = new PseudoEvent();
        record.vid = fieldSetFlags()[0] ? this.vid : (java.lang.Integer) defaultValue(fields()[0]);
        record.tsFr = fieldSetFlags()[1] ? this.tsFr : (java.lang.Long) defaultValue(fields()[1]);
        record.tsTo = fieldSetFlags()[2] ? this.tsTo : (java.lang.Long) defaultValue(fields()[2]);
        record.t = fieldSetFlags()[3] ? this.t : (java.lang.Integer) defaultValue(fields()[3]);
        record.wts = fieldSetFlags()[4] ? this.wts : (java.lang.Long) defaultValue(fields()[4]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * One writer bound to SCHEMA$ is shared by all instances. It reads fields back through get(), so
   * its indices must match those cases.
   */
  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);  

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Writes the fields in Avro binary form in schema order instead of Java field serialization,
    // and a reader needs the same schema to decode them.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);  

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Decodes into this instance through put(), overwriting every field. The stream must have been
    // written with this schema.
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
