package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class QRequestEventCount extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -1035719143109072924L;
  /**
   * header is a nested record whose definition matches QRequestHeader's schema. rideid is a union
   * of null and long, so it is the only field here that may be null. Field order fixes indices 0
   * and 1.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"QRequestEventCount\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"header\",\"type\":{\"type\":\"record\",\"name\":\"QRequestHeader\",\"fields\":[{\"name\":\"reqId\",\"type\":\"int\"},{\"name\":\"qname\",\"type\":\"string\"}]}},{\"name\":\"rideid\",\"type\":[\"null\",\"long\"]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public com.gartavia.schemas.QRequestHeader header;
  @Deprecated public java.lang.Long rideid;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public QRequestEventCount() {}

  /**
   * All-args constructor.
   */
  public QRequestEventCount(com.gartavia.schemas.QRequestHeader header, java.lang.Long rideid) {
    // Both arguments are stored as given, although the schema has no null branch for header.
    this.header = header;
    this.rideid = rideid;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return header;
    case 1: return rideid;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: header = (com.gartavia.schemas.QRequestHeader)value$; break;
    case 1: rideid = (java.lang.Long)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'header' field.
   */
  public com.gartavia.schemas.QRequestHeader getHeader() {
    return header;
  }

  /**
   * Sets the value of the 'header' field.
   * @param value the value to set.
   */
  public void setHeader(com.gartavia.schemas.QRequestHeader value) {
    this.header = value;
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
    this.rideid = value;
  }

  /** Creates a new QRequestEventCount RecordBuilder */
  public static com.gartavia.schemas.QRequestEventCount.Builder newBuilder() {
    return new com.gartavia.schemas.QRequestEventCount.Builder();
  }
  
  /** Creates a new QRequestEventCount RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.QRequestEventCount.Builder newBuilder(com.gartavia.schemas.QRequestEventCount.Builder other) {
    return new com.gartavia.schemas.QRequestEventCount.Builder(other);
  }
  
  /** Creates a new QRequestEventCount RecordBuilder by copying an existing QRequestEventCount instance */
  public static com.gartavia.schemas.QRequestEventCount.Builder newBuilder(com.gartavia.schemas.QRequestEventCount other) {
    return new com.gartavia.schemas.QRequestEventCount.Builder(other);
  }
  
  /**
   * RecordBuilder for QRequestEventCount instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<QRequestEventCount>
    implements org.apache.avro.data.RecordBuilder<QRequestEventCount> {

    private com.gartavia.schemas.QRequestHeader header;
    private com.gartavia.schemas.QRequestHeader.Builder headerBuilder;
    private java.lang.Long rideid;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.QRequestEventCount.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.QRequestEventCount.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.header)) {
        this.header = data().deepCopy(fields()[0].schema(), other.header);
        fieldSetFlags()[0] = true;
      }
      // The nested builder is copied rather than shared, so edits through one outer builder do not
      // reach the other.
      if (other.hasHeaderBuilder()) {
        this.headerBuilder = com.gartavia.schemas.QRequestHeader.newBuilder(other.getHeaderBuilder());
      }
      if (isValidValue(fields()[1], other.rideid)) {
        this.rideid = data().deepCopy(fields()[1].schema(), other.rideid);
        fieldSetFlags()[1] = true;
      }
    }
    
    /** Creates a Builder by copying an existing QRequestEventCount instance */
    private Builder(com.gartavia.schemas.QRequestEventCount other) {
            super(com.gartavia.schemas.QRequestEventCount.SCHEMA$);
      if (isValidValue(fields()[0], other.header)) {
        this.header = data().deepCopy(fields()[0].schema(), other.header);
        fieldSetFlags()[0] = true;
      }
      // A record holds only the finished header, so no nested builder is carried over.
      this.headerBuilder = null;
      if (isValidValue(fields()[1], other.rideid)) {
        this.rideid = data().deepCopy(fields()[1].schema(), other.rideid);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'header' field */
    public com.gartavia.schemas.QRequestHeader getHeader() {
      return header;
    }
    
    /** Sets the value of the 'header' field */
    public com.gartavia.schemas.QRequestEventCount.Builder setHeader(com.gartavia.schemas.QRequestHeader value) {
      validate(fields()[0], value);
      // Drops any nested builder, since otherwise build() would prefer it and ignore this value.
      this.headerBuilder = null;
      this.header = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'header' field has been set */
    public boolean hasHeader() {
      return fieldSetFlags()[0];
    }
    
    /** Gets the Builder instance for the 'header' field and creates one if it doesn't exist yet */
    public com.gartavia.schemas.QRequestHeader.Builder getHeaderBuilder() {
      // Created on first call and seeded from header if one is set. Once it exists,
      // setHeaderBuilder has cleared header and flag 0, so hasHeader() is false while build()
      // still takes the header from this builder.
      if (headerBuilder == null) {
        if (hasHeader()) {
          setHeaderBuilder(com.gartavia.schemas.QRequestHeader.newBuilder(header));
        } else {
          setHeaderBuilder(com.gartavia.schemas.QRequestHeader.newBuilder());
        }
      }
      return headerBuilder;
    }
    
    /** Sets the Builder instance for the 'header' field */
    public com.gartavia.schemas.QRequestEventCount.Builder setHeaderBuilder(com.gartavia.schemas.QRequestHeader.Builder value) {
      // clearHeader also nulls headerBuilder, so it has to run before the assignment.
      clearHeader();
      headerBuilder = value;
      return this;
    }
    
    /** Checks whether the 'header' field has an active Builder instance */
    public boolean hasHeaderBuilder() {
      return headerBuilder != null;
    }
    
    /** Clears the value of the 'header' field */
    public com.gartavia.schemas.QRequestEventCount.Builder clearHeader() {
      // Clears both forms of the header, so neither a stale value nor a stale builder reaches
      // build().
      header = null;
      headerBuilder = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'rideid' field */
    public java.lang.Long getRideid() {
      return rideid;
    }
    
    /** Sets the value of the 'rideid' field */
    public com.gartavia.schemas.QRequestEventCount.Builder setRideid(java.lang.Long value) {
      // null is accepted here as the union's null branch and is stored with the flag set like any
      // other value.
      validate(fields()[1], value);
      this.rideid = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'rideid' field has been set */
    public boolean hasRideid() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'rideid' field */
    public com.gartavia.schemas.QRequestEventCount.Builder clearRideid() {
      rideid = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public QRequestEventCount build() {
      try {
        QRequestEventCount record = new QRequestEventCount();
        // A nested builder wins over the header field and its flag. Its build() failures are also
        // rethrown as AvroRuntimeException.
        if (headerBuilder != null) {
          record.header = this.headerBuilder.build();
        } else {
          record.header = fieldSetFlags()[0] ? this.header : (com.gartavia.schemas.QRequestHeader) defaultValue(fields()[0]);
        }
        record.rideid = fieldSetFlags()[1] ? this.rideid : (java.lang.Long) defaultValue(fields()[1]);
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
    // header is written inline as a nested record, followed by rideid with its union branch index.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);  

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
