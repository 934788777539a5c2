package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class QRequestHeader extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -2709788132420800579L;
  /**
   * reqId is a plain int and qname a string with no null branch. Field order fixes indices 0 and
   * 1.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"QRequestHeader\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"reqId\",\"type\":\"int\"},{\"name\":\"qname\",\"type\":\"string\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public int reqId;
  /**
   * Declared as CharSequence because decoded values arrive as Avro Utf8 rather than String, so
   * compare through toString().
   */
  @Deprecated public java.lang.CharSequence qname;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public QRequestHeader() {}

  /**
   * All-args constructor.
   */
  public QRequestHeader(java.lang.Integer reqId, java.lang.CharSequence qname) {
    // A null reqId throws NullPointerException on unboxing into the int field.
    this.reqId = reqId;
    this.qname = qname;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return reqId;
    case 1: return qname;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // Case 0 unboxes, so a null throws NullPointerException. Case 1 stores any CharSequence as
    // given.
    case 0: reqId = (java.lang.Integer)value$; break;
    case 1: qname = (java.lang.CharSequence)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'reqId' field.
   */
  public java.lang.Integer getReqId() {
    return reqId;
  }

  /**
   * Sets the value of the 'reqId' field.
   * @param value the value to set.
   */
  public void setReqId(java.lang.Integer value) {
    this.reqId = value;
  }

  /**
   * Gets the value of the 'qname' field.
   */
  public java.lang.CharSequence getQname() {
    return qname;
  }

  /**
   * Sets the value of the 'qname' field.
   * @param value the value to set.
   */
  public void setQname(java.lang.CharSequence value) {
    this.qname = value;
  }

  /** Creates a new QRequestHeader RecordBuilder */
  public static com.gartavia.schemas.QRequestHeader.Builder newBuilder() {
    return new com.gartavia.schemas.QRequestHeader.Builder();
  }
  
  /** Creates a new QRequestHeader RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.QRequestHeader.Builder newBuilder(com.gartavia.schemas.QRequestHeader.Builder other) {
    return new com.gartavia.schemas.QRequestHeader.Builder(other);
  }
  
  /** Creates a new QRequestHeader RecordBuilder by copying an existing QRequestHeader instance */
  public static com.gartavia.schemas.QRequestHeader.Builder newBuilder(com.gartavia.schemas.QRequestHeader other) {
    return new com.gartavia.schemas.QRequestHeader.Builder(other);
  }
  
  /**
   * RecordBuilder for QRequestHeader instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<QRequestHeader>
    implements org.apache.avro.data.RecordBuilder<QRequestHeader> {

    private int reqId;
    private java.lang.CharSequence qname;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.QRequestHeader.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.QRequestHeader.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.reqId)) {
        this.reqId = data().deepCopy(fields()[0].schema(), other.reqId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.qname)) {
        this.qname = data().deepCopy(fields()[1].schema(), other.qname);
        fieldSetFlags()[1] = true;
      }
    }
    
    /** Creates a Builder by copying an existing QRequestHeader instance */
    private Builder(com.gartavia.schemas.QRequestHeader other) {
            super(com.gartavia.schemas.QRequestHeader.SCHEMA$);
      if (isValidValue(fields()[0], other.reqId)) {
        this.reqId = data().deepCopy(fields()[0].schema(), other.reqId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.qname)) {
        this.qname = data().deepCopy(fields()[1].schema(), other.qname);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'reqId' field */
    public java.lang.Integer getReqId() {
      // Never null, and 0 may stand for a value that was never set.
      return reqId;
    }
    
    /** Sets the value of the 'reqId' field */
    public com.gartavia.schemas.QRequestHeader.Builder setReqId(int value) {
      validate(fields()[0], value);
      this.reqId = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'reqId' field has been set */
    public boolean hasReqId() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'reqId' field */
    public com.gartavia.schemas.QRequestHeader.Builder clearReqId() {
      // Only the flag is reset, so reqId keeps its old value and getReqId() still returns it.
      // clearQname, by contrast, also nulls its field.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'qname' field */
    public java.lang.CharSequence getQname() {
      return qname;
    }
    
    /** Sets the value of the 'qname' field */
    public com.gartavia.schemas.QRequestHeader.Builder setQname(java.lang.CharSequence value) {
      // The schema has no null branch, so validate rejects a null qname before anything is stored.
      validate(fields()[1], value);
      this.qname = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'qname' field has been set */
    public boolean hasQname() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'qname' field */
    public com.gartavia.schemas.QRequestHeader.Builder clearQname() {
      qname = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public QRequestHeader build() {
      // A cleared or never-set field falls back to defaultValue, but the schema lists no defaults.
      // Any exception there is rethrown as AvroRuntimeException.
      try {
        QRequestHeader record = new QRequestHeader();
        record.reqId = fieldSetFlags()[0] ? this.reqId : (java.lang.Integer) defaultValue(fields()[0]);
        record.qname = fieldSetFlags()[1] ? this.qname : (java.lang.CharSequence) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);  

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Writes reqId and then qname in Avro binary form, and reading them back needs the same
    // schema.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);  

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Decodes into this instance through put(), and qname comes back as Utf8 even if a String was
    // written.
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
