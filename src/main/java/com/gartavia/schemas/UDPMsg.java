package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class UDPMsg extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -2626593251835136343L;
  /**
   * Both fields are single-branch unions of nested records, IPEndPoint (ip string, port int) and
   * ByteArray (buff bytes), so their Java type is Object. Neither union allows null, and neither
   * field has a default.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"UDPMsg\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"ep\",\"type\":[{\"type\":\"record\",\"name\":\"IPEndPoint\",\"fields\":[{\"name\":\"ip\",\"type\":\"string\"},{\"name\":\"port\",\"type\":\"int\"}]}]},{\"name\":\"payload\",\"type\":[{\"type\":\"record\",\"name\":\"ByteArray\",\"fields\":[{\"name\":\"buff\",\"type\":\"bytes\"}]}]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Nothing in this class checks the runtime type of these fields. A value that does not match the
   * nested record schema fails only when it is written.
   */
  @Deprecated public java.lang.Object ep;
  @Deprecated public java.lang.Object payload;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>. 
   */
  public UDPMsg() {}

  /**
   * All-args constructor.
   * @param ep The new value for ep
   * @param payload The new value for payload
   */
  public UDPMsg(java.lang.Object ep, java.lang.Object payload) {
    // No check is made here, so null or a wrong type is accepted and fails only at write time.
    this.ep = ep;
    this.payload = payload;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return ep;
    case 1: return payload;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The Object cast accepts any value, so put never rejects a value by type.
    case 0: ep = (java.lang.Object)value$; break;
    case 1: payload = (java.lang.Object)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'ep' field.
   */
  public java.lang.Object getEp() {
    return ep;
  }

  /**
   * Sets the value of the 'ep' field.
   * @param value the value to set.
   */
  public void setEp(java.lang.Object value) {
    this.ep = value;
  }

  /**
   * Gets the value of the 'payload' field.
   */
  public java.lang.Object getPayload() {
    return payload;
  }

  /**
   * Sets the value of the 'payload' field.
   * @param value the value to set.
   */
  public void setPayload(java.lang.Object value) {
    this.payload = value;
  }

  /** Creates a new UDPMsg RecordBuilder */
  public static com.gartavia.schemas.UDPMsg.Builder newBuilder() {
    return new com.gartavia.schemas.UDPMsg.Builder();
  }
  
  /** Creates a new UDPMsg RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.UDPMsg.Builder newBuilder(com.gartavia.schemas.UDPMsg.Builder other) {
    return new com.gartavia.schemas.UDPMsg.Builder(other);
  }
  
  /** Creates a new UDPMsg RecordBuilder by copying an existing UDPMsg instance */
  public static com.gartavia.schemas.UDPMsg.Builder newBuilder(com.gartavia.schemas.UDPMsg other) {
    return new com.gartavia.schemas.UDPMsg.Builder(other);
  }
  
  /**
   * RecordBuilder for UDPMsg instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<UDPMsg>
    implements org.apache.avro.data.RecordBuilder<UDPMsg> {

    private java.lang.Object ep;
    private java.lang.Object payload;

    /** Creates a new Builder */
    private Builder() {
      super(com.gartavia.schemas.UDPMsg.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.UDPMsg.Builder other) {
      super(other);
      // Neither union includes null, so a null field in the source is not copied and stays unset.
      if (isValidValue(fields()[0], other.ep)) {
        this.ep = data().deepCopy(fields()[0].schema(), other.ep);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.payload)) {
        this.payload = data().deepCopy(fields()[1].schema(), other.payload);
        fieldSetFlags()[1] = true;
      }
    }
    
    /** Creates a Builder by copying an existing UDPMsg instance */
    private Builder(com.gartavia.schemas.UDPMsg other) {
            super(com.gartavia.schemas.UDPMsg.SCHEMA$);
      if (isValidValue(fields()[0], other.ep)) {
        this.ep = data().deepCopy(fields()[0].schema(), other.ep);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.payload)) {
        this.payload = data().deepCopy(fields()[1].schema(), other.payload);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'ep' field */
    public java.lang.Object getEp() {
      return ep;
    }
    
    /** Sets the value of the 'ep' field */
    public com.gartavia.schemas.UDPMsg.Builder setEp(java.lang.Object value) {
      // validate throws on null here because neither union has a null branch.
      validate(fields()[0], value);
      this.ep = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'ep' field has been set */
    public boolean hasEp() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'ep' field */
    public com.gartavia.schemas.UDPMsg.Builder clearEp() {
      // After clearing, build fails until the field is set again, since it has no default.
      ep = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'payload' field */
    public java.lang.Object getPayload() {
      return payload;
    }
    
    /** Sets the value of the 'payload' field */
    public com.gartavia.schemas.UDPMsg.Builder setPayload(java.lang.Object value) {
      validate(fields()[1], value);
      this.payload = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'payload' field has been set */
    public boolean hasPayload() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'payload' field */
    public com.gartavia.schemas.UDPMsg.Builder clearPayload() {
      payload = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public UDPMsg build() {
      // An unset ep or payload has no default, so build throws AvroRuntimeException.
      try {
        UDPMsg record = new UDPMsg();
        record.ep = fieldSetFlags()[0] ? this.ep : (java.lang.Object) defaultValue(fields()[0]);
        record.payload = fieldSetFlags()[1] ? this.payload : (java.lang.Object) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);

  /**
   * Only Avro binary is written, with no schema, so the reading side must use the same SCHEMA$.
   */
  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);

  public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
