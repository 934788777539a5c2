package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class EQ_OP extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 3127945714573958883L;
  /**
   * Field order here fixes the indices 0 to 5 used by get, put and every fieldSetFlags slot.
   * Reordering or inserting a field means updating all of them together. op and qnm are plain
   * strings and may not be null; cnt, buf, str and obj are unions with null.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"EQ_OP\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"op\",\"type\":\"string\"},{\"name\":\"qnm\",\"type\":\"string\"},{\"name\":\"cnt\",\"type\":[\"null\",\"int\"]},{\"name\":\"buf\",\"type\":[\"null\",\"bytes\"]},{\"name\":\"str\",\"type\":[\"null\",\"string\"]},{\"name\":\"obj\",\"type\":[\"null\",\"string\"]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public java.lang.CharSequence op;
  @Deprecated public java.lang.CharSequence qnm;
  @Deprecated public java.lang.Integer cnt;
  @Deprecated public java.nio.ByteBuffer buf;
  @Deprecated public java.lang.CharSequence str;
  @Deprecated public java.lang.CharSequence obj;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use {@link \#newBuilder()}.
   */
  public EQ_OP() {}

  /**
   * All-args constructor.
   */
  public EQ_OP(java.lang.CharSequence op, java.lang.CharSequence qnm, java.lang.Integer cnt, java.nio.ByteBuffer buf, java.lang.CharSequence str, java.lang.CharSequence obj) {
    // No validation here or in the record setters: a null op or qnm is accepted and fails only
    // when the record is written.
    this.op = op;
    this.qnm = qnm;
    this.cnt = cnt;
    this.buf = buf;
    this.str = str;
    this.obj = obj;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    // The index must match the field order in SCHEMA$; anything outside 0 to 5 throws.
    switch (field$) {
    case 0: return op;
    case 1: return qnm;
    case 2: return cnt;
    case 3: return buf;
    case 4: return str;
    case 5: return obj;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: op = (java.lang.CharSequence)value$; break;
    case 1: qnm = (java.lang.CharSequence)value$; break;
    // A value of the wrong type fails here with ClassCastException; field$ must follow the field
    // order in SCHEMA$.
    case 2: cnt = (java.lang.Integer)value$; break;
    case 3: buf = (java.nio.ByteBuffer)value$; break;
    case 4: str = (java.lang.CharSequence)value$; break;
    case 5: obj = (java.lang.CharSequence)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'op' field.
   */
  public java.lang.CharSequence getOp() {
    return op;
  }

  /**
   * Sets the value of the 'op' field.
   * @param value the value to set.
   */
  public void setOp(java.lang.CharSequence value) {
    this.op = value;
  }

  /**
   * Gets the value of the 'qnm' field.
   */
  public java.lang.CharSequence getQnm() {
    return qnm;
  }

  /**
   * Sets the value of the 'qnm' field.
   * @param value the value to set.
   */
  public void setQnm(java.lang.CharSequence value) {
    this.qnm = value;
  }

  /**
   * Gets the value of the 'cnt' field.
   */
  public java.lang.Integer getCnt() {
    return cnt;
  }

  /**
   * Sets the value of the 'cnt' field.
   * @param value the value to set.
   */
  public void setCnt(java.lang.Integer value) {
    this.cnt = value;
  }

  /**
   * Gets the value of the 'buf' field.
   */
  public java.nio.ByteBuffer getBuf() {
    // Returns the stored buffer itself, so its position and limit are shared with the record and
    // with whoever set it.
    return buf;
  }

  /**
   * Sets the value of the 'buf' field.
   * @param value the value to set.
   */
  public void setBuf(java.nio.ByteBuffer value) {
    this.buf = value;
  }

  /**
   * Gets the value of the 'str' field.
   */
  public java.lang.CharSequence getStr() {
    return str;
  }

  /**
   * Sets the value of the 'str' field.
   * @param value the value to set.
   */
  public void setStr(java.lang.CharSequence value) {
    this.str = value;
  }

  /**
   * Gets the value of the 'obj' field.
   */
  public java.lang.CharSequence getObj() {
    return obj;
  }

  /**
   * Sets the value of the 'obj' field.
   * @param value the value to set.
   */
  public void setObj(java.lang.CharSequence value) {
    this.obj = value;
  }

  /**
   * Creates a new EQ_OP RecordBuilder.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Creates a new EQ_OP RecordBuilder by copying an existing Builder.
   */
  public static Builder newBuilder(Builder other) {
    return new Builder(other);
  }

  /**
   * Creates a new EQ_OP RecordBuilder by copying an existing EQ_OP instance.
   */
  public static Builder newBuilder(EQ_OP other) {
    return new Builder(other);
  }

  /**
   * RecordBuilder for EQ_OP instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<EQ_OP>
    implements org.apache.avro.data.RecordBuilder<EQ_OP> {

    private java.lang.CharSequence op;
    private java.lang.CharSequence qnm;
    private java.lang.Integer cnt;
    private java.nio.ByteBuffer buf;
    private java.lang.CharSequence str;
    private java.lang.CharSequence obj;

    /** Creates a new Builder */
    private Builder() {
      super(EQ_OP.SCHEMA$);
    }

    /** Creates a Builder by copying an existing Builder */
    private Builder(Builder other) {
      // The superclass copy brings over the other builder's set flags; the checks below then copy
      // only the values the schema accepts.
      super(other);
      if (isValidValue(fields()[0], other.op)) {
        this.op = data().deepCopy(fields()[0].schema(), other.op);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.qnm)) {
        this.qnm = data().deepCopy(fields()[1].schema(), other.qnm);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.cnt)) {
        this.cnt = data().deepCopy(fields()[2].schema(), other.cnt);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.buf)) {
        this.buf = data().deepCopy(fields()[3].schema(), other.buf);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.str)) {
        this.str = data().deepCopy(fields()[4].schema(), other.str);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.obj)) {
        this.obj = data().deepCopy(fields()[5].schema(), other.obj);
        fieldSetFlags()[5] = true;
      }
    }

    /** Creates a Builder by copying an existing EQ_OP instance */
    private Builder(EQ_OP other) {
            super(EQ_OP.SCHEMA$);
      // A field that fails isValidValue is skipped and stays unset. For example, a null op on a
      // record made with the no-argument constructor is not copied, so build() on this builder
      // fails until op is set.
      if (isValidValue(fields()[0], other.op)) {
        // deepCopy gives the builder its own string and byte data, so later changes to the source
        // record do not reach the copy.
        this.op = data().deepCopy(fields()[0].schema(), other.op);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.qnm)) {
        this.qnm = data().deepCopy(fields()[1].schema(), other.qnm);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.cnt)) {
        this.cnt = data().deepCopy(fields()[2].schema(), other.cnt);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.buf)) {
        this.buf = data().deepCopy(fields()[3].schema(), other.buf);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.str)) {
        this.str = data().deepCopy(fields()[4].schema(), other.str);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.obj)) {
        this.obj = data().deepCopy(fields()[5].schema(), other.obj);
        fieldSetFlags()[5] = true;
      }
    }

    /** Gets the value of the 'op' field */
    public java.lang.CharSequence getOp() {
      return op;
    }

    /** Sets the value of the 'op' field */
    public Builder setOp(java.lang.CharSequence value) {
      // validate rejects a value the field schema does not accept, so null is refused for op and
      // qnm but allowed for the four union fields.
      validate(fields()[0], value);
      this.op = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /** Checks whether the 'op' field has been set */
    public boolean hasOp() {
      return fieldSetFlags()[0];
    }

    /** Clears the value of the 'op' field */
    public Builder clearOp() {
      // Clearing also drops the set flag, so build() then needs a default, which this schema
      // lacks.
      op = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'qnm' field */
    public java.lang.CharSequence getQnm() {
      return qnm;
    }

    /** Sets the value of the 'qnm' field */
    public Builder setQnm(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.qnm = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /** Checks whether the 'qnm' field has been set */
    public boolean hasQnm() {
      return fieldSetFlags()[1];
    }

    /** Clears the value of the 'qnm' field */
    public Builder clearQnm() {
      qnm = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'cnt' field */
    public java.lang.Integer getCnt() {
      return cnt;
    }

    /** Sets the value of the 'cnt' field */
    public Builder setCnt(java.lang.Integer value) {
      validate(fields()[2], value);
      this.cnt = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /** Checks whether the 'cnt' field has been set */
    public boolean hasCnt() {
      return fieldSetFlags()[2];
    }

    /** Clears the value of the 'cnt' field */
    public Builder clearCnt() {
      cnt = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 'buf' field */
    public java.nio.ByteBuffer getBuf() {
      return buf;
    }

    /** Sets the value of the 'buf' field */
    public Builder setBuf(java.nio.ByteBuffer value) {
      validate(fields()[3], value);
      this.buf = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /** Checks whether the 'buf' field has been set */
    public boolean hasBuf() {
      return fieldSetFlags()[3];
    }

    /** Clears the value of the 'buf' field */
    public Builder clearBuf() {
      buf = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /** Gets the value of the 'str' field */
    public java.lang.CharSequence getStr() {
      return str;
    }

    /** Sets the value of the 'str' field */
    public Builder setStr(java.lang.CharSequence value) {
      validate(fields()[4], value);
      this.str = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /** Checks whether the 'str' field has been set */
    public boolean hasStr() {
      return fieldSetFlags()[4];
    }

    /** Clears the value of the 'str' field */
    public Builder clearStr() {
      str = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /** Gets the value of the 'obj' field */
    public java.lang.CharSequence getObj() {
      return obj;
    }

    /** Sets the value of the 'obj' field */
    public Builder setObj(java.lang.CharSequence value) {
      validate(fields()[5], value);
      this.obj = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /** Checks whether the 'obj' field has been set */
    public boolean hasObj() {
      return fieldSetFlags()[5];
    }

    /** Clears the value of the 'obj' field */
    public Builder clearObj() {
      obj = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    @Override
    public EQ_OP build() {
      try {
        // The record starts with all fields null; each is then filled from the builder or, if
        // unset, from the field default.
        EQ_OP record = new EQ_OP();
        // The schema declares no default for any field. So a field never set on this builder, even
        // a nullable one, makes defaultValue fail, and the catch below rethrows that as
        // AvroRuntimeException. To store null, call setCnt(null) and the like.
        record.op = fieldSetFlags()[0] ? this.op : (java.lang.CharSequence) defaultValue(fields()[0]);
        record.qnm = fieldSetFlags()[1] ? this.qnm : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.cnt = fieldSetFlags()[2] ? this.cnt : (java.lang.Integer) defaultValue(fields()[2]);
        record.buf = fieldSetFlags()[3] ? this.buf : (java.nio.ByteBuffer) defaultValue(fields()[3]);
        record.str = fieldSetFlags()[4] ? this.str : (java.lang.CharSequence) defaultValue(fields()[4]);
        record.obj = fieldSetFlags()[5] ? this.obj : (java.lang.CharSequence) defaultValue(fields()[5]);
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
    // Writes Avro binary laid out by SCHEMA$ with no schema attached, so the reading side must use
    // the same field layout.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Reads into this instance, replacing every field.
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
