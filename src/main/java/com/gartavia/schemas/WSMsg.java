/*
 * Avro record for one phone location sent to the server, which AV sends as ALB_IN_MSG, frame id 7.
 * It has the same fields as ALBEvent minus rideid. Code fills it through the boxed setters, and
 * Avro's writer then reads the fields by position through get, where ts is index 0 and hepe is
 * index 4. writeExternal and readExternal encode and decode the record on Java object streams with
 * the static WRITER$ and READER$, which share SCHEMA$.
 */
package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class WSMsg extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -6021174396458917235L;
  /**
   * One phone location sent to the server: ts in milliseconds, speed in m/s, hepe the horizontal
   * accuracy in metres.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"WSMsg\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"ts\",\"type\":\"long\"},{\"name\":\"lat\",\"type\":\"double\"},{\"name\":\"lng\",\"type\":\"double\"},{\"name\":\"spd\",\"type\":\"float\"},{\"name\":\"hepe\",\"type\":\"float\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Primitive fields default to 0 and 0.0, so a record sent with a setter skipped carries zero
   * rather than no value.
   */
  @Deprecated public long ts;
  @Deprecated public double lat;
  @Deprecated public double lng;
  @Deprecated public float spd;
  @Deprecated public float hepe;

  public WSMsg() {}

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Indexes follow the SCHEMA$ field order: 0 ts, 1 lat, 2 lng, 3 spd, 4 hepe.
    switch (field$) {
    case 0: return ts;
    case 1: return lat;
    case 2: return lng;
    case 3: return spd;
    case 4: return hepe;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: ts = (java.lang.Long)value$; break;
    case 1: lat = (java.lang.Double)value$; break;
    case 2: lng = (java.lang.Double)value$; break;
    case 3: spd = (java.lang.Float)value$; break;
    case 4: hepe = (java.lang.Float)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * The setters take boxed values and unbox them into primitives, so passing null throws
   * NullPointerException instead of clearing the field.
   */
  public void setTs(java.lang.Long value) {
    this.ts = value;
  }

  public void setLat(java.lang.Double value) {
    this.lat = value;
  }

  public void setLng(java.lang.Double value) {
    this.lng = value;
  }

  public void setSpd(java.lang.Float value) {
    this.spd = value;
  }

  public void setHepe(java.lang.Float value) {
    this.hepe = value;
  }

  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);

  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // The output holds only the values in field order, for example a long ts, then two doubles and
    // two floats, with no schema attached.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);

  public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }
}
