package com.gartavia.schemas;

import org.apache.avro.specific.SpecificData;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class QueryAdvanced extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Used by Java serialization. The stream content itself comes from writeExternal, so a schema
   * change matters more to compatibility than this number does.
   */
  private static final long serialVersionUID = -2913464123481715854L;
  /**
   * Field order in this schema fixes every positional index used below (basic=0, latFr=1 …
   * relayState=22). get, put, fieldSetFlags() and fields()[n] all rely on it, so reordering,
   * inserting or removing a field here means renumbering every switch and array index in the same
   * change.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"QueryAdvanced\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"basic\",\"type\":{\"type\":\"record\",\"name\":\"QueryBasic\",\"fields\":[{\"name\":\"devid\",\"type\":[\"null\",\"int\"]},{\"name\":\"rideid\",\"type\":[\"null\",\"long\"]},{\"name\":\"count\",\"type\":[\"null\",\"int\"]},{\"name\":\"offset\",\"type\":[\"null\",\"int\"]},{\"name\":\"tsFr\",\"type\":[\"null\",\"long\"]},{\"name\":\"tsTo\",\"type\":[\"null\",\"long\"]}]}},{\"name\":\"latFr\",\"type\":[\"null\",\"double\"]},{\"name\":\"latTo\",\"type\":[\"null\",\"double\"]},{\"name\":\"lngFr\",\"type\":[\"null\",\"double\"]},{\"name\":\"lngTo\",\"type\":[\"null\",\"double\"]},{\"name\":\"altFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"altTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"spdFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"spdTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"brgFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"brgTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"angFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"angTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"hepeFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"hepeTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"vepeFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"vepeTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"tempFr\",\"type\":[\"null\",\"float\"]},{\"name\":\"tempTo\",\"type\":[\"null\",\"float\"]},{\"name\":\"motion\",\"type\":[\"null\",\"boolean\"]},{\"name\":\"ignition\",\"type\":[\"null\",\"boolean\"]},{\"name\":\"mainPower\",\"type\":[\"null\",\"boolean\"]},{\"name\":\"relayState\",\"type\":[\"null\",\"boolean\"]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Public for Avro's generated-code conventions. Assigning these directly skips the null check
   * that the Builder's setters apply, so 'basic' can end up null this way.
   */
  @Deprecated public com.gartavia.schemas.QueryBasic basic;
  /**
   * The lat/lng fields are doubles and the remaining Fr/To pairs are floats, matching the schema's
   * double and float types. put() casts to exactly these boxed types.
   */
  @Deprecated public java.lang.Double latFr;
  @Deprecated public java.lang.Double latTo;
  @Deprecated public java.lang.Double lngFr;
  @Deprecated public java.lang.Double lngTo;
  @Deprecated public java.lang.Float altFr;
  @Deprecated public java.lang.Float altTo;
  @Deprecated public java.lang.Float spdFr;
  @Deprecated public java.lang.Float spdTo;
  @Deprecated public java.lang.Float brgFr;
  @Deprecated public java.lang.Float brgTo;
  @Deprecated public java.lang.Float angFr;
  @Deprecated public java.lang.Float angTo;
  @Deprecated public java.lang.Float hepeFr;
  @Deprecated public java.lang.Float hepeTo;
  @Deprecated public java.lang.Float vepeFr;
  @Deprecated public java.lang.Float vepeTo;
  @Deprecated public java.lang.Float tempFr;
  @Deprecated public java.lang.Float tempTo;
  /**
   * Boxed Boolean lets null stand apart from false, matching the null-or-boolean union.
   */
  @Deprecated public java.lang.Boolean motion;
  @Deprecated public java.lang.Boolean ignition;
  @Deprecated public java.lang.Boolean mainPower;
  @Deprecated public java.lang.Boolean relayState;

  /**
   * Default constructor.
   */
  public QueryAdvanced() {}

  /**
   * All-args constructor.
   */
  public QueryAdvanced(com.gartavia.schemas.QueryBasic basic, java.lang.Double latFr, java.lang.Double latTo, java.lang.Double lngFr, java.lang.Double lngTo, java.lang.Float altFr, java.lang.Float altTo, java.lang.Float spdFr, java.lang.Float spdTo, java.lang.Float brgFr, java.lang.Float brgTo, java.lang.Float angFr, java.lang.Float angTo, java.lang.Float hepeFr, java.lang.Float hepeTo, java.lang.Float vepeFr, java.lang.Float vepeTo, java.lang.Float tempFr, java.lang.Float tempTo, java.lang.Boolean motion, java.lang.Boolean ignition, java.lang.Boolean mainPower, java.lang.Boolean relayState) {
    // Values are stored without validation, so this constructor accepts a null 'basic' that the
    // Builder's setBasic() would reject.
    this.basic = basic;
    this.latFr = latFr;
    this.latTo = latTo;
    this.lngFr = lngFr;
    this.lngTo = lngTo;
    this.altFr = altFr;
    this.altTo = altTo;
    this.spdFr = spdFr;
    this.spdTo = spdTo;
    this.brgFr = brgFr;
    this.brgTo = brgTo;
    this.angFr = angFr;
    this.angTo = angTo;
    this.hepeFr = hepeFr;
    this.hepeTo = hepeTo;
    this.vepeFr = vepeFr;
    this.vepeTo = vepeTo;
    this.tempFr = tempFr;
    this.tempTo = tempTo;
    this.motion = motion;
    this.ignition = ignition;
    this.mainPower = mainPower;
    this.relayState = relayState;
  }

  /**
   * Instances report the same schema object as getClassSchema(), so generic and specific Avro code
   * see identical field positions.
   */
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Indices follow schema field order; any index outside 0..22 reaches the default branch.
    switch (field$) {
    case 0: return basic;
    case 1: return latFr;
    case 2: return latTo;
    case 3: return lngFr;
    case 4: return lngTo;
    case 5: return altFr;
    case 6: return altTo;
    case 7: return spdFr;
    case 8: return spdTo;
    case 9: return brgFr;
    case 10: return brgTo;
    case 11: return angFr;
    case 12: return angTo;
    case 13: return hepeFr;
    case 14: return hepeTo;
    case 15: return vepeFr;
    case 16: return vepeTo;
    case 17: return tempFr;
    case 18: return tempTo;
    case 19: return motion;
    case 20: return ignition;
    case 21: return mainPower;
    case 22: return relayState;
    // An out-of-range index is a programming error in the caller or a schema mismatch, so it
    // throws instead of returning null.
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    // The cast must match the field's Java type. A value of another type, such as a Float for
    // latFr, throws ClassCastException here.
    switch (field$) {
    // The value is stored as given, without copying or validation, so a null 'basic' can get in
    // through this path.
    case 0: basic = (com.gartavia.schemas.QueryBasic)value$; break;
    case 1: latFr = (java.lang.Double)value$; break;
    case 2: latTo = (java.lang.Double)value$; break;
    case 3: lngFr = (java.lang.Double)value$; break;
    case 4: lngTo = (java.lang.Double)value$; break;
    case 5: altFr = (java.lang.Float)value$; break;
    case 6: altTo = (java.lang.Float)value$; break;
    case 7: spdFr = (java.lang.Float)value$; break;
    case 8: spdTo = (java.lang.Float)value$; break;
    case 9: brgFr = (java.lang.Float)value$; break;
    case 10: brgTo = (java.lang.Float)value$; break;
    case 11: angFr = (java.lang.Float)value$; break;
    case 12: angTo = (java.lang.Float)value$; break;
    case 13: hepeFr = (java.lang.Float)value$; break;
    case 14: hepeTo = (java.lang.Float)value$; break;
    case 15: vepeFr = (java.lang.Float)value$; break;
    case 16: vepeTo = (java.lang.Float)value$; break;
    case 17: tempFr = (java.lang.Float)value$; break;
    case 18: tempTo = (java.lang.Float)value$; break;
    case 19: motion = (java.lang.Boolean)value$; break;
    case 20: ignition = (java.lang.Boolean)value$; break;
    case 21: mainPower = (java.lang.Boolean)value$; break;
    case 22: relayState = (java.lang.Boolean)value$; break;
    // Unknown indices throw rather than being ignored, so a reader built against a different field
    // layout fails fast.
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'basic' field.
   */
  public com.gartavia.schemas.QueryBasic getBasic() {
    return basic;
  }

  /**
   * Sets the value of the 'basic' field.
   * @param value the value to set.
   */
  public void setBasic(com.gartavia.schemas.QueryBasic value) {
    this.basic = value;
  }

  /**
   * Gets the value of the 'latFr' field.
   */
  public java.lang.Double getLatFr() {
    return latFr;
  }

  /**
   * Sets the value of the 'latFr' field.
   * @param value the value to set.
   */
  public void setLatFr(java.lang.Double value) {
    this.latFr = value;
  }

  /**
   * Gets the value of the 'latTo' field.
   */
  public java.lang.Double getLatTo() {
    return latTo;
  }

  /**
   * Sets the value of the 'latTo' field.
   * @param value the value to set.
   */
  public void setLatTo(java.lang.Double value) {
    this.latTo = value;
  }

  /**
   * Gets the value of the 'lngFr' field.
   */
  public java.lang.Double getLngFr() {
    return lngFr;
  }

  /**
   * Sets the value of the 'lngFr' field.
   * @param value the value to set.
   */
  public void setLngFr(java.lang.Double value) {
    this.lngFr = value;
  }

  /**
   * Gets the value of the 'lngTo' field.
   */
  public java.lang.Double getLngTo() {
    return lngTo;
  }

  /**
   * Sets the value of the 'lngTo' field.
   * @param value the value to set.
   */
  public void setLngTo(java.lang.Double value) {
    this.lngTo = value;
  }

  /**
   * Gets the value of the 'altFr' field.
   */
  public java.lang.Float getAltFr() {
    return altFr;
  }

  /**
   * Sets the value of the 'altFr' field.
   * @param value the value to set.
   */
  public void setAltFr(java.lang.Float value) {
    this.altFr = value;
  }

  /**
   * Gets the value of the 'altTo' field.
   */
  public java.lang.Float getAltTo() {
    return altTo;
  }

  /**
   * Sets the value of the 'altTo' field.
   * @param value the value to set.
   */
  public void setAltTo(java.lang.Float value) {
    this.altTo = value;
  }

  /**
   * Gets the value of the 'spdFr' field.
   */
  public java.lang.Float getSpdFr() {
    return spdFr;
  }

  /**
   * Sets the value of the 'spdFr' field.
   * @param value the value to set.
   */
  public void setSpdFr(java.lang.Float value) {
    this.spdFr = value;
  }

  /**
   * Gets the value of the 'spdTo' field.
   */
  public java.lang.Float getSpdTo() {
    return spdTo;
  }

  /**
   * Sets the value of the 'spdTo' field.
   * @param value the value to set.
   */
  public void setSpdTo(java.lang.Float value) {
    this.spdTo = value;
  }

  /**
   * Gets the value of the 'brgFr' field.
   */
  public java.lang.Float getBrgFr() {
    return brgFr;
  }

  /**
   * Sets the value of the 'brgFr' field.
   * @param value the value to set.
   */
  public void setBrgFr(java.lang.Float value) {
    this.brgFr = value;
  }

  /**
   * Gets the value of the 'brgTo' field.
   */
  public java.lang.Float getBrgTo() {
    return brgTo;
  }

  /**
   * Sets the value of the 'brgTo' field.
   * @param value the value to set.
   */
  public void setBrgTo(java.lang.Float value) {
    this.brgTo = value;
  }

  /**
   * Gets the value of the 'angFr' field.
   */
  public java.lang.Float getAngFr() {
    return angFr;
  }

  /**
   * Sets the value of the 'angFr' field.
   * @param value the value to set.
   */
  public void setAngFr(java.lang.Float value) {
    this.angFr = value;
  }

  /**
   * Gets the value of the 'angTo' field.
   */
  public java.lang.Float getAngTo() {
    return angTo;
  }

  /**
   * Sets the value of the 'angTo' field.
   * @param value the value to set.
   */
  public void setAngTo(java.lang.Float value) {
    this.angTo = value;
  }

  /**
   * Gets the value of the 'hepeFr' field.
   */
  public java.lang.Float getHepeFr() {
    return hepeFr;
  }

  /**
   * Sets the value of the 'hepeFr' field.
   * @param value the value to set.
   */
  public void setHepeFr(java.lang.Float value) {
    this.hepeFr = value;
  }

  /**
   * Gets the value of the 'hepeTo' field.
   */
  public java.lang.Float getHepeTo() {
    return hepeTo;
  }

  /**
   * Sets the value of the 'hepeTo' field.
   * @param value the value to set.
   */
  public void setHepeTo(java.lang.Float value) {
    this.hepeTo = value;
  }

  /**
   * Gets the value of the 'vepeFr' field.
   */
  public java.lang.Float getVepeFr() {
    return vepeFr;
  }

  /**
   * Sets the value of the 'vepeFr' field.
   * @param value the value to set.
   */
  public void setVepeFr(java.lang.Float value) {
    this.vepeFr = value;
  }

  /**
   * Gets the value of the 'vepeTo' field.
   */
  public java.lang.Float getVepeTo() {
    return vepeTo;
  }

  /**
   * Sets the value of the 'vepeTo' field.
   * @param value the value to set.
   */
  public void setVepeTo(java.lang.Float value) {
    this.vepeTo = value;
  }

  /**
   * Gets the value of the 'tempFr' field.
   */
  public java.lang.Float getTempFr() {
    return tempFr;
  }

  /**
   * Sets the value of the 'tempFr' field.
   * @param value the value to set.
   */
  public void setTempFr(java.lang.Float value) {
    this.tempFr = value;
  }

  /**
   * Gets the value of the 'tempTo' field.
   */
  public java.lang.Float getTempTo() {
    return tempTo;
  }

  /**
   * Sets the value of the 'tempTo' field.
   * @param value the value to set.
   */
  public void setTempTo(java.lang.Float value) {
    this.tempTo = value;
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
   * Gets the value of the 'relayState' field.
   */
  public java.lang.Boolean getRelayState() {
    return relayState;
  }

  /**
   * Sets the value of the 'relayState' field.
   * @param value the value to set.
   */
  public void setRelayState(java.lang.Boolean value) {
    this.relayState = value;
  }

  /** Creates a new QueryAdvanced RecordBuilder */
  public static com.gartavia.schemas.QueryAdvanced.Builder newBuilder() {
    // A fresh builder has no fields set, so every field needs a setter call before build()
    // succeeds.
    return new com.gartavia.schemas.QueryAdvanced.Builder();
  }
  
  /** Creates a new QueryAdvanced RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.QueryAdvanced.Builder newBuilder(com.gartavia.schemas.QueryAdvanced.Builder other) {
    // Copies the other builder's values and set flags, so fields left unset there remain unset
    // here.
    return new com.gartavia.schemas.QueryAdvanced.Builder(other);
  }
  
  /** Creates a new QueryAdvanced RecordBuilder by copying an existing QueryAdvanced instance */
  public static com.gartavia.schemas.QueryAdvanced.Builder newBuilder(com.gartavia.schemas.QueryAdvanced other) {
    // Copies the record's values. Nullable fields come across as set, even when null.
    return new com.gartavia.schemas.QueryAdvanced.Builder(other);
  }
  
  /**
   * RecordBuilder for QueryAdvanced instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<QueryAdvanced>
    implements org.apache.avro.data.RecordBuilder<QueryAdvanced> {

    /**
     * At most one of 'basic' and 'basicBuilder' normally holds content. When a builder is present,
     * build() uses it.
     */
    private com.gartavia.schemas.QueryBasic basic;
    private com.gartavia.schemas.QueryBasic.Builder basicBuilder;
    private java.lang.Double latFr;
    private java.lang.Double latTo;
    private java.lang.Double lngFr;
    private java.lang.Double lngTo;
    private java.lang.Float altFr;
    private java.lang.Float altTo;
    private java.lang.Float spdFr;
    private java.lang.Float spdTo;
    private java.lang.Float brgFr;
    private java.lang.Float brgTo;
    private java.lang.Float angFr;
    private java.lang.Float angTo;
    private java.lang.Float hepeFr;
    private java.lang.Float hepeTo;
    private java.lang.Float vepeFr;
    private java.lang.Float vepeTo;
    private java.lang.Float tempFr;
    private java.lang.Float tempTo;
    private java.lang.Boolean motion;
    private java.lang.Boolean ignition;
    private java.lang.Boolean mainPower;
    private java.lang.Boolean relayState;

    /** Creates a new Builder */
    private Builder() {
      // Field positions and validation in this builder all come from SCHEMA$.
      super(com.gartavia.schemas.QueryAdvanced.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.gartavia.schemas.QueryAdvanced.Builder other) {
      // The superclass copies the schema and set flags. The checks below then deep-copy each value
      // that is valid for its field.
      super(other);
      // isValidValue() is false for a null 'basic', since its schema does not allow null. In that
      // case the set flag stays as super(other) left it.
      if (isValidValue(fields()[0], other.basic)) {
        // Deep copy keeps the new builder independent of nested state held by the source.
        this.basic = data().deepCopy(fields()[0].schema(), other.basic);
        fieldSetFlags()[0] = true;
      }
      // Checked through hasBasicBuilder() because getBasicBuilder() would create a builder on the
      // source as a side effect.
      if (other.hasBasicBuilder()) {
        // A new nested builder is copied from the source's builder, so later edits to either side
        // do not affect the other.
        this.basicBuilder = com.gartavia.schemas.QueryBasic.newBuilder(other.getBasicBuilder());
      }
      // Nullable fields are always valid, null included, so each one is copied and marked set even
      // when the source holds null.
      if (isValidValue(fields()[1], other.latFr)) {
        this.latFr = data().deepCopy(fields()[1].schema(), other.latFr);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.latTo)) {
        this.latTo = data().deepCopy(fields()[2].schema(), other.latTo);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.lngFr)) {
        this.lngFr = data().deepCopy(fields()[3].schema(), other.lngFr);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.lngTo)) {
        this.lngTo = data().deepCopy(fields()[4].schema(), other.lngTo);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.altFr)) {
        this.altFr = data().deepCopy(fields()[5].schema(), other.altFr);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.altTo)) {
        this.altTo = data().deepCopy(fields()[6].schema(), other.altTo);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.spdFr)) {
        this.spdFr = data().deepCopy(fields()[7].schema(), other.spdFr);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.spdTo)) {
        this.spdTo = data().deepCopy(fields()[8].schema(), other.spdTo);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.brgFr)) {
        this.brgFr = data().deepCopy(fields()[9].schema(), other.brgFr);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.brgTo)) {
        this.brgTo = data().deepCopy(fields()[10].schema(), other.brgTo);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.angFr)) {
        this.angFr = data().deepCopy(fields()[11].schema(), other.angFr);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.angTo)) {
        this.angTo = data().deepCopy(fields()[12].schema(), other.angTo);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.hepeFr)) {
        this.hepeFr = data().deepCopy(fields()[13].schema(), other.hepeFr);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.hepeTo)) {
        this.hepeTo = data().deepCopy(fields()[14].schema(), other.hepeTo);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.vepeFr)) {
        this.vepeFr = data().deepCopy(fields()[15].schema(), other.vepeFr);
        fieldSetFlags()[15] = true;
      }
      if (isValidValue(fields()[16], other.vepeTo)) {
        this.vepeTo = data().deepCopy(fields()[16].schema(), other.vepeTo);
        fieldSetFlags()[16] = true;
      }
      if (isValidValue(fields()[17], other.tempFr)) {
        this.tempFr = data().deepCopy(fields()[17].schema(), other.tempFr);
        fieldSetFlags()[17] = true;
      }
      if (isValidValue(fields()[18], other.tempTo)) {
        this.tempTo = data().deepCopy(fields()[18].schema(), other.tempTo);
        fieldSetFlags()[18] = true;
      }
      if (isValidValue(fields()[19], other.motion)) {
        this.motion = data().deepCopy(fields()[19].schema(), other.motion);
        fieldSetFlags()[19] = true;
      }
      if (isValidValue(fields()[20], other.ignition)) {
        this.ignition = data().deepCopy(fields()[20].schema(), other.ignition);
        fieldSetFlags()[20] = true;
      }
      if (isValidValue(fields()[21], other.mainPower)) {
        this.mainPower = data().deepCopy(fields()[21].schema(), other.mainPower);
        fieldSetFlags()[21] = true;
      }
      if (isValidValue(fields()[22], other.relayState)) {
        this.relayState = data().deepCopy(fields()[22].schema(), other.relayState);
        fieldSetFlags()[22] = true;
      }
    }
    
    /** Creates a Builder by copying an existing QueryAdvanced instance */
    private Builder(com.gartavia.schemas.QueryAdvanced other) {
            super(com.gartavia.schemas.QueryAdvanced.SCHEMA$);
      // A record built by this class always has a non-null 'basic' unless its public field was
      // assigned null directly. A null there leaves this flag false, and the new builder cannot
      // build until 'basic' is supplied.
      if (isValidValue(fields()[0], other.basic)) {
        this.basic = data().deepCopy(fields()[0].schema(), other.basic);
        fieldSetFlags()[0] = true;
      }
      // Copying from a record never yields a nested builder; getBasicBuilder() creates one from
      // the copied value on demand.
      this.basicBuilder = null;
      // Because every nullable field is marked set even when null, a builder copied from a record
      // can build again without setting anything more.
      if (isValidValue(fields()[1], other.latFr)) {
        this.latFr = data().deepCopy(fields()[1].schema(), other.latFr);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.latTo)) {
        this.latTo = data().deepCopy(fields()[2].schema(), other.latTo);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.lngFr)) {
        this.lngFr = data().deepCopy(fields()[3].schema(), other.lngFr);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.lngTo)) {
        this.lngTo = data().deepCopy(fields()[4].schema(), other.lngTo);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.altFr)) {
        this.altFr = data().deepCopy(fields()[5].schema(), other.altFr);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.altTo)) {
        this.altTo = data().deepCopy(fields()[6].schema(), other.altTo);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.spdFr)) {
        this.spdFr = data().deepCopy(fields()[7].schema(), other.spdFr);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.spdTo)) {
        this.spdTo = data().deepCopy(fields()[8].schema(), other.spdTo);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.brgFr)) {
        this.brgFr = data().deepCopy(fields()[9].schema(), other.brgFr);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.brgTo)) {
        this.brgTo = data().deepCopy(fields()[10].schema(), other.brgTo);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.angFr)) {
        this.angFr = data().deepCopy(fields()[11].schema(), other.angFr);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.angTo)) {
        this.angTo = data().deepCopy(fields()[12].schema(), other.angTo);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.hepeFr)) {
        this.hepeFr = data().deepCopy(fields()[13].schema(), other.hepeFr);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.hepeTo)) {
        this.hepeTo = data().deepCopy(fields()[14].schema(), other.hepeTo);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.vepeFr)) {
        this.vepeFr = data().deepCopy(fields()[15].schema(), other.vepeFr);
        fieldSetFlags()[15] = true;
      }
      if (isValidValue(fields()[16], other.vepeTo)) {
        this.vepeTo = data().deepCopy(fields()[16].schema(), other.vepeTo);
        fieldSetFlags()[16] = true;
      }
      if (isValidValue(fields()[17], other.tempFr)) {
        this.tempFr = data().deepCopy(fields()[17].schema(), other.tempFr);
        fieldSetFlags()[17] = true;
      }
      if (isValidValue(fields()[18], other.tempTo)) {
        this.tempTo = data().deepCopy(fields()[18].schema(), other.tempTo);
        fieldSetFlags()[18] = true;
      }
      if (isValidValue(fields()[19], other.motion)) {
        this.motion = data().deepCopy(fields()[19].schema(), other.motion);
        fieldSetFlags()[19] = true;
      }
      if (isValidValue(fields()[20], other.ignition)) {
        this.ignition = data().deepCopy(fields()[20].schema(), other.ignition);
        fieldSetFlags()[20] = true;
      }
      if (isValidValue(fields()[21], other.mainPower)) {
        this.mainPower = data().deepCopy(fields()[21].schema(), other.mainPower);
        fieldSetFlags()[21] = true;
      }
      if (isValidValue(fields()[22], other.relayState)) {
        this.relayState = data().deepCopy(fields()[22].schema(), other.relayState);
        fieldSetFlags()[22] = true;
      }
    }

    /** Gets the value of the 'basic' field */
    public com.gartavia.schemas.QueryBasic getBasic() {
      return basic;
    }
    
    /** Sets the value of the 'basic' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setBasic(com.gartavia.schemas.QueryBasic value) {
      // validate() rejects null for 'basic' because its schema is not a union with null. It
      // happens before any state changes, so a rejected call leaves the builder as it was.
      validate(fields()[0], value);
      // Dropping any nested builder is needed because build() prefers the builder. Without this
      // line, the value set here would be silently overridden.
      this.basicBuilder = null;
      this.basic = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'basic' field has been set */
    public boolean hasBasic() {
      return fieldSetFlags()[0];
    }
    
    /** Gets the Builder instance for the 'basic' field and creates one if it doesn't exist yet. */
    public com.gartavia.schemas.QueryBasic.Builder getBasicBuilder() {
      // A builder is created at most once and then reused, so repeated calls edit the same nested
      // builder.
      if (basicBuilder == null) {
        if (hasBasic()) {
          // Starting the nested builder from the current value keeps fields already set on
          // 'basic'. setBasicBuilder() then clears 'basic' and its flag, so hasBasic() turns false
          // even though the content now lives in the builder.
          setBasicBuilder(com.gartavia.schemas.QueryBasic.newBuilder(basic));
        } else {
          // With neither a value nor a builder, an empty nested builder is started. Its own fields
          // still have to be set before build().
          setBasicBuilder(com.gartavia.schemas.QueryBasic.newBuilder());
        }
      }
      return basicBuilder;
    }
    
    /** Sets the Builder instance for the 'basic' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setBasicBuilder(com.gartavia.schemas.QueryBasic.Builder value) {
      // Clearing first keeps 'basic' and the builder from both holding content. A stale 'basic'
      // would otherwise be ignored at build time without notice.
      clearBasic();
      basicBuilder = value;
      return this;
    }
    
    /** Checks whether the 'basic' field has an active Builder instance */
    public boolean hasBasicBuilder() {
      // True after getBasicBuilder() or setBasicBuilder(), until setBasic() or clearBasic()
      // discards the builder.
      return basicBuilder != null;
    }
    
    /** Clears the value of the 'basic' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearBasic() {
      basic = null;
      basicBuilder = null;
      // All three pieces of 'basic' state are reset together, so hasBasic() and hasBasicBuilder()
      // both report false afterwards.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'latFr' field */
    public java.lang.Double getLatFr() {
      return latFr;
    }
    
    /** Sets the value of the 'latFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setLatFr(java.lang.Double value) {
      // Null passes validation for this and the remaining fields because each is a union with
      // null.
      validate(fields()[1], value);
      this.latFr = value;
      // The flag, not the value, tells build() whether to use this field or fall back to the
      // schema default. Null still counts as set.
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'latFr' field has been set */
    public boolean hasLatFr() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'latFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearLatFr() {
      latFr = null;
      // Resetting the flag makes build() look for a schema default, and there is none for this
      // field.
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'latTo' field */
    public java.lang.Double getLatTo() {
      return latTo;
    }
    
    /** Sets the value of the 'latTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setLatTo(java.lang.Double value) {
      validate(fields()[2], value);
      this.latTo = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'latTo' field has been set */
    public boolean hasLatTo() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'latTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearLatTo() {
      latTo = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 'lngFr' field */
    public java.lang.Double getLngFr() {
      return lngFr;
    }
    
    /** Sets the value of the 'lngFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setLngFr(java.lang.Double value) {
      validate(fields()[3], value);
      this.lngFr = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /** Checks whether the 'lngFr' field has been set */
    public boolean hasLngFr() {
      return fieldSetFlags()[3];
    }
    
    /** Clears the value of the 'lngFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearLngFr() {
      lngFr = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /** Gets the value of the 'lngTo' field */
    public java.lang.Double getLngTo() {
      return lngTo;
    }
    
    /** Sets the value of the 'lngTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setLngTo(java.lang.Double value) {
      validate(fields()[4], value);
      this.lngTo = value;
      fieldSetFlags()[4] = true;
      return this; 
    }
    
    /** Checks whether the 'lngTo' field has been set */
    public boolean hasLngTo() {
      return fieldSetFlags()[4];
    }
    
    /** Clears the value of the 'lngTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearLngTo() {
      lngTo = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /** Gets the value of the 'altFr' field */
    public java.lang.Float getAltFr() {
      return altFr;
    }
    
    /** Sets the value of the 'altFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setAltFr(java.lang.Float value) {
      validate(fields()[5], value);
      this.altFr = value;
      fieldSetFlags()[5] = true;
      return this; 
    }
    
    /** Checks whether the 'altFr' field has been set */
    public boolean hasAltFr() {
      return fieldSetFlags()[5];
    }
    
    /** Clears the value of the 'altFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearAltFr() {
      altFr = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /** Gets the value of the 'altTo' field */
    public java.lang.Float getAltTo() {
      return altTo;
    }
    
    /** Sets the value of the 'altTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setAltTo(java.lang.Float value) {
      validate(fields()[6], value);
      this.altTo = value;
      fieldSetFlags()[6] = true;
      return this; 
    }
    
    /** Checks whether the 'altTo' field has been set */
    public boolean hasAltTo() {
      return fieldSetFlags()[6];
    }
    
    /** Clears the value of the 'altTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearAltTo() {
      altTo = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /** Gets the value of the 'spdFr' field */
    public java.lang.Float getSpdFr() {
      return spdFr;
    }
    
    /** Sets the value of the 'spdFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setSpdFr(java.lang.Float value) {
      validate(fields()[7], value);
      this.spdFr = value;
      fieldSetFlags()[7] = true;
      return this; 
    }
    
    /** Checks whether the 'spdFr' field has been set */
    public boolean hasSpdFr() {
      return fieldSetFlags()[7];
    }
    
    /** Clears the value of the 'spdFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearSpdFr() {
      spdFr = null;
      fieldSetFlags()[7] = false;
      return this;
    }

    /** Gets the value of the 'spdTo' field */
    public java.lang.Float getSpdTo() {
      return spdTo;
    }
    
    /** Sets the value of the 'spdTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setSpdTo(java.lang.Float value) {
      validate(fields()[8], value);
      this.spdTo = value;
      fieldSetFlags()[8] = true;
      return this; 
    }
    
    /** Checks whether the 'spdTo' field has been set */
    public boolean hasSpdTo() {
      return fieldSetFlags()[8];
    }
    
    /** Clears the value of the 'spdTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearSpdTo() {
      spdTo = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    /** Gets the value of the 'brgFr' field */
    public java.lang.Float getBrgFr() {
      return brgFr;
    }
    
    /** Sets the value of the 'brgFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setBrgFr(java.lang.Float value) {
      validate(fields()[9], value);
      this.brgFr = value;
      fieldSetFlags()[9] = true;
      return this; 
    }
    
    /** Checks whether the 'brgFr' field has been set */
    public boolean hasBrgFr() {
      return fieldSetFlags()[9];
    }
    
    /** Clears the value of the 'brgFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearBrgFr() {
      brgFr = null;
      fieldSetFlags()[9] = false;
      return this;
    }

    /** Gets the value of the 'brgTo' field */
    public java.lang.Float getBrgTo() {
      return brgTo;
    }
    
    /** Sets the value of the 'brgTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setBrgTo(java.lang.Float value) {
      validate(fields()[10], value);
      this.brgTo = value;
      fieldSetFlags()[10] = true;
      return this; 
    }
    
    /** Checks whether the 'brgTo' field has been set */
    public boolean hasBrgTo() {
      return fieldSetFlags()[10];
    }
    
    /** Clears the value of the 'brgTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearBrgTo() {
      brgTo = null;
      fieldSetFlags()[10] = false;
      return this;
    }

    /** Gets the value of the 'angFr' field */
    public java.lang.Float getAngFr() {
      return angFr;
    }
    
    /** Sets the value of the 'angFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setAngFr(java.lang.Float value) {
      validate(fields()[11], value);
      this.angFr = value;
      fieldSetFlags()[11] = true;
      return this; 
    }
    
    /** Checks whether the 'angFr' field has been set */
    public boolean hasAngFr() {
      return fieldSetFlags()[11];
    }
    
    /** Clears the value of the 'angFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearAngFr() {
      angFr = null;
      fieldSetFlags()[11] = false;
      return this;
    }

    /** Gets the value of the 'angTo' field */
    public java.lang.Float getAngTo() {
      return angTo;
    }
    
    /** Sets the value of the 'angTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setAngTo(java.lang.Float value) {
      validate(fields()[12], value);
      this.angTo = value;
      fieldSetFlags()[12] = true;
      return this; 
    }
    
    /** Checks whether the 'angTo' field has been set */
    public boolean hasAngTo() {
      return fieldSetFlags()[12];
    }
    
    /** Clears the value of the 'angTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearAngTo() {
      angTo = null;
      fieldSetFlags()[12] = false;
      return this;
    }

    /** Gets the value of the 'hepeFr' field */
    public java.lang.Float getHepeFr() {
      return hepeFr;
    }
    
    /** Sets the value of the 'hepeFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setHepeFr(java.lang.Float value) {
      validate(fields()[13], value);
      this.hepeFr = value;
      fieldSetFlags()[13] = true;
      return this; 
    }
    
    /** Checks whether the 'hepeFr' field has been set */
    public boolean hasHepeFr() {
      return fieldSetFlags()[13];
    }
    
    /** Clears the value of the 'hepeFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearHepeFr() {
      hepeFr = null;
      fieldSetFlags()[13] = false;
      return this;
    }

    /** Gets the value of the 'hepeTo' field */
    public java.lang.Float getHepeTo() {
      return hepeTo;
    }
    
    /** Sets the value of the 'hepeTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setHepeTo(java.lang.Float value) {
      validate(fields()[14], value);
      this.hepeTo = value;
      fieldSetFlags()[14] = true;
      return this; 
    }
    
    /** Checks whether the 'hepeTo' field has been set */
    public boolean hasHepeTo() {
      return fieldSetFlags()[14];
    }
    
    /** Clears the value of the 'hepeTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearHepeTo() {
      hepeTo = null;
      fieldSetFlags()[14] = false;
      return this;
    }

    /** Gets the value of the 'vepeFr' field */
    public java.lang.Float getVepeFr() {
      return vepeFr;
    }
    
    /** Sets the value of the 'vepeFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setVepeFr(java.lang.Float value) {
      validate(fields()[15], value);
      this.vepeFr = value;
      fieldSetFlags()[15] = true;
      return this; 
    }
    
    /** Checks whether the 'vepeFr' field has been set */
    public boolean hasVepeFr() {
      return fieldSetFlags()[15];
    }
    
    /** Clears the value of the 'vepeFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearVepeFr() {
      vepeFr = null;
      fieldSetFlags()[15] = false;
      return this;
    }

    /** Gets the value of the 'vepeTo' field */
    public java.lang.Float getVepeTo() {
      return vepeTo;
    }
    
    /** Sets the value of the 'vepeTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setVepeTo(java.lang.Float value) {
      validate(fields()[16], value);
      this.vepeTo = value;
      fieldSetFlags()[16] = true;
      return this; 
    }
    
    /** Checks whether the 'vepeTo' field has been set */
    public boolean hasVepeTo() {
      return fieldSetFlags()[16];
    }
    
    /** Clears the value of the 'vepeTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearVepeTo() {
      vepeTo = null;
      fieldSetFlags()[16] = false;
      return this;
    }

    /** Gets the value of the 'tempFr' field */
    public java.lang.Float getTempFr() {
      return tempFr;
    }
    
    /** Sets the value of the 'tempFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setTempFr(java.lang.Float value) {
      validate(fields()[17], value);
      this.tempFr = value;
      fieldSetFlags()[17] = true;
      return this; 
    }
    
    /** Checks whether the 'tempFr' field has been set */
    public boolean hasTempFr() {
      return fieldSetFlags()[17];
    }
    
    /** Clears the value of the 'tempFr' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearTempFr() {
      tempFr = null;
      fieldSetFlags()[17] = false;
      return this;
    }

    /** Gets the value of the 'tempTo' field */
    public java.lang.Float getTempTo() {
      return tempTo;
    }
    
    /** Sets the value of the 'tempTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setTempTo(java.lang.Float value) {
      validate(fields()[18], value);
      this.tempTo = value;
      fieldSetFlags()[18] = true;
      return this; 
    }
    
    /** Checks whether the 'tempTo' field has been set */
    public boolean hasTempTo() {
      return fieldSetFlags()[18];
    }
    
    /** Clears the value of the 'tempTo' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearTempTo() {
      tempTo = null;
      fieldSetFlags()[18] = false;
      return this;
    }

    /** Gets the value of the 'motion' field */
    public java.lang.Boolean getMotion() {
      return motion;
    }
    
    /** Sets the value of the 'motion' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setMotion(java.lang.Boolean value) {
      validate(fields()[19], value);
      this.motion = value;
      fieldSetFlags()[19] = true;
      return this; 
    }
    
    /** Checks whether the 'motion' field has been set */
    public boolean hasMotion() {
      return fieldSetFlags()[19];
    }
    
    /** Clears the value of the 'motion' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearMotion() {
      motion = null;
      fieldSetFlags()[19] = false;
      return this;
    }

    /** Gets the value of the 'ignition' field */
    public java.lang.Boolean getIgnition() {
      return ignition;
    }
    
    /** Sets the value of the 'ignition' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setIgnition(java.lang.Boolean value) {
      validate(fields()[20], value);
      this.ignition = value;
      fieldSetFlags()[20] = true;
      return this; 
    }
    
    /** Checks whether the 'ignition' field has been set */
    public boolean hasIgnition() {
      return fieldSetFlags()[20];
    }
    
    /** Clears the value of the 'ignition' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearIgnition() {
      ignition = null;
      fieldSetFlags()[20] = false;
      return this;
    }

    /** Gets the value of the 'mainPower' field */
    public java.lang.Boolean getMainPower() {
      return mainPower;
    }
    
    /** Sets the value of the 'mainPower' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setMainPower(java.lang.Boolean value) {
      validate(fields()[21], value);
      this.mainPower = value;
      fieldSetFlags()[21] = true;
      return this; 
    }
    
    /** Checks whether the 'mainPower' field has been set */
    public boolean hasMainPower() {
      return fieldSetFlags()[21];
    }
    
    /** Clears the value of the 'mainPower' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearMainPower() {
      mainPower = null;
      fieldSetFlags()[21] = false;
      return this;
    }

    /** Gets the value of the 'relayState' field */
    public java.lang.Boolean getRelayState() {
      return relayState;
    }
    
    /** Sets the value of the 'relayState' field */
    public com.gartavia.schemas.QueryAdvanced.Builder setRelayState(java.lang.Boolean value) {
      validate(fields()[22], value);
      this.relayState = value;
      fieldSetFlags()[22] = true;
      return this; 
    }
    
    /** Checks whether the 'relayState' field has been set */
    public boolean hasRelayState() {
      return fieldSetFlags()[22];
    }
    
    /** Clears the value of the 'relayState' field */
    public com.gartavia.schemas.QueryAdvanced.Builder clearRelayState() {
      relayState = null;
      fieldSetFlags()[22] = false;
      return this;
    }

    @Override
    public QueryAdvanced build() {
      // The whole assembly is guarded so that a failure in any field is reported the same way.
      try {
        QueryAdvanced record = new QueryAdvanced();
        // The nested builder wins over a directly set 'basic'. setBasic() and setBasicBuilder()
        // each discard the other, so normally only one of them is present.
        if (basicBuilder != null) {
          // The nested builder is built here, so any failure in it surfaces from this build()
          // wrapped in AvroRuntimeException.
          record.basic = this.basicBuilder.build();
        } else {
          // With no default in the schema, defaultValue() has nothing to return for an unset
          // field, and build() fails. In practice every field must be set explicitly, with null
          // allowed for the nullable ones, before build() succeeds.
          record.basic = fieldSetFlags()[0] ? this.basic : (com.gartavia.schemas.QueryBasic) defaultValue(fields()[0]);
        }
        // A nullable field set to null keeps its set flag, so the record gets null here. A field
        // that was cleared or never set falls back to defaultValue() and fails the build.
        record.latFr = fieldSetFlags()[1] ? this.latFr : (java.lang.Double) defaultValue(fields()[1]);
        record.latTo = fieldSetFlags()[2] ? this.latTo : (java.lang.Double) defaultValue(fields()[2]);
        record.lngFr = fieldSetFlags()[3] ? this.lngFr : (java.lang.Double) defaultValue(fields()[3]);
        record.lngTo = fieldSetFlags()[4] ? this.lngTo : (java.lang.Double) defaultValue(fields()[4]);
        record.altFr = fieldSetFlags()[5] ? this.altFr : (java.lang.Float) defaultValue(fields()[5]);
        record.altTo = fieldSetFlags()[6] ? this.altTo : (java.lang.Float) defaultValue(fields()[6]);
        record.spdFr = fieldSetFlags()[7] ? this.spdFr : (java.lang.Float) defaultValue(fields()[7]);
        record.spdTo = fieldSetFlags()[8] ? this.spdTo : (java.lang.Float) defaultValue(fields()[8]);
        record.brgFr = fieldSetFlags()[9] ? this.brgFr : (java.lang.Float) defaultValue(fields()[9]);
        record.brgTo = fieldSetFlags()[10] ? this.brgTo : (java.lang.Float) defaultValue(fields()[10]);
        record.angFr = fieldSetFlags()[11] ? this.angFr : (java.lang.Float) defaultValue(fields()[11]);
        record.angTo = fieldSetFlags()[12] ? this.angTo : (java.lang.Float) defaultValue(fields()[12]);
        record.hepeFr = fieldSetFlags()[13] ? this.hepeFr : (java.lang.Float) defaultValue(fields()[13]);
        record.hepeTo = fieldSetFlags()[14] ? this.hepeTo : (java.lang.Float) defaultValue(fields()[14]);
        record.vepeFr = fieldSetFlags()[15] ? this.vepeFr : (java.lang.Float) defaultValue(fields()[15]);
        record.vepeTo = fieldSetFlags()[16] ? this.vepeTo : (java.lang.Float) defaultValue(fields()[16]);
        record.tempFr = fieldSetFlags()[17] ? this.tempFr : (java.lang.Float) defaultValue(fields()[17]);
        record.tempTo = fieldSetFlags()[18] ? this.tempTo : (java.lang.Float) defaultValue(fields()[18]);
        record.motion = fieldSetFlags()[19] ? this.motion : (java.lang.Boolean) defaultValue(fields()[19]);
        record.ignition = fieldSetFlags()[20] ? this.ignition : (java.lang.Boolean) defaultValue(fields()[20]);
        record.mainPower = fieldSetFlags()[21] ? this.mainPower : (java.lang.Boolean) defaultValue(fields()[21]);
        record.relayState = fieldSetFlags()[22] ? this.relayState : (java.lang.Boolean) defaultValue(fields()[22]);
        // Each build() returns a new record. The builder keeps its state and can be built again.
        return record;
      } catch (Exception e) {
        // Every failure, including a missing field, reaches callers as one unchecked
        // AvroRuntimeException with the original exception as its cause.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * A single writer bound to SCHEMA$ is shared by every instance for Java serialization.
   */
  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);  

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // The record is written in Avro binary form against SCHEMA$, not by default Java field
    // serialization. The output holds field values only, so readExternal must use the same schema.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  /**
   * This reader pairs with WRITER$ and expects data written with the same SCHEMA$.
   */
  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);  

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Reads into this instance in place, overwriting every field from the stream in schema order.
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
