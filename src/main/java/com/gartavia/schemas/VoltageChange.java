package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class VoltageChange extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 7731743011110227241L;
  /**
   * The record holds a single int with no default. Renaming or retyping it breaks reading data
   * already written.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"VoltageChange\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"voltLvl\",\"type\":\"int\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public int voltLvl;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>. 
   */
  public VoltageChange() {}

  /**
   * All-args constructor.
   * @param voltLvl The new value for voltLvl
   */
  public VoltageChange(java.lang.Integer voltLvl) {
    // Unboxing a null argument throws NullPointerException.
    this.voltLvl = voltLvl;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return voltLvl;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // A null value throws NullPointerException on unboxing, and a non-Integer value throws
    // ClassCastException.
    case 0: voltLvl = (java.lang.Integer)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'voltLvl' field.
   */
  public java.lang.Integer getVoltLvl() {
    return voltLvl;
  }

  /**
   * Sets the value of the 'voltLvl' field.
   * @param value the value to set.
   */
  public void setVoltLvl(java.lang.Integer value) {
    this.voltLvl = value;
  }

  /** Creates a new VoltageChange RecordBuilder */
  public static com.gartavia.schemas.VoltageChange.Builder newBuilder() {
    return new com.gartavia.schemas.VoltageChange.Builder();
  }
  
  /** Creates a new VoltageChange RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.VoltageChange.Builder newBuilder(com.gartavia.schemas.VoltageChange.Builder other) {
    return new com.gartavia.schemas.VoltageChange.Builder(other);
  }
  
  /** Creates a new VoltageChange RecordBuilder by copying an existing VoltageChange instance */
  public static com.gartavia.schemas.VoltageChange.Builder newBuilder(com.gartavia.schemas.VoltageChange other) {
    return new com.gartavia.schemas.VoltageChange.Builder(other);
  }
  
  /**
   * RecordBuilder for VoltageChange instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<VoltageChange>
    implements org.apache.avro.data.RecordBuilder<VoltageChange> {

    private int voltLvl;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.VoltageChange.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.VoltageChange.Builder other) {
      super(other);
      // voltLvl is primitive, so isValidValue always passes and the copy is always flagged as set.
      // If the source builder never set it, the copy holds 0.
      if (isValidValue(fields()[0], other.voltLvl)) {
        this.voltLvl = data().deepCopy(fields()[0].schema(), other.voltLvl);
        fieldSetFlags()[0] = true;
      }
    }
    
    /** Creates a Builder by copying an existing VoltageChange instance */
    private Builder(com.gartavia.schemas.VoltageChange other) {
            super(com.gartavia.schemas.VoltageChange.SCHEMA$);
      if (isValidValue(fields()[0], other.voltLvl)) {
        this.voltLvl = data().deepCopy(fields()[0].schema(), other.voltLvl);
        fieldSetFlags()[0] = true;
      }
    }

    /** Gets the value of the 'voltLvl' field */
    public java.lang.Integer getVoltLvl() {
      return voltLvl;
    }
    
    /** Sets the value of the 'voltLvl' field */
    public com.gartavia.schemas.VoltageChange.Builder setVoltLvl(int value) {
      validate(fields()[0], value);
      this.voltLvl = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'voltLvl' field has been set */
    public boolean hasVoltLvl() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'voltLvl' field */
    public com.gartavia.schemas.VoltageChange.Builder clearVoltLvl() {
      // Only the flag is cleared. build then fails until voltLvl is set again, because the schema
      // has no default.
      fieldSetFlags()[0] = false;
      return this;
    }

    @Override
    public VoltageChange build() {
      try {
        VoltageChange record = new VoltageChange();
        // If voltLvl was never set, defaultValue fails and build throws AvroRuntimeException.
        record.voltLvl = fieldSetFlags()[0] ? this.voltLvl : (java.lang.Integer) defaultValue(fields()[0]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);

  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);

  public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Decoding overwrites voltLvl in place and expects bytes written with this exact schema.
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
