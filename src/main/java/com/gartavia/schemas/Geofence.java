/*
 * Avro record for the meta of a geofence event, an int tid and a boolean igf, which AV sends as
 * A_REQ_GEOFENCE, frame id 9. Avro's writer and reader reach the two fields by position through
 * get and put, and getTid and getIgf return them boxed. writeExternal and readExternal encode and
 * decode the record through Java object streams with the static WRITER$ and READER$ built on
 * SCHEMA$.
 */
package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class Geofence extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 2871164079518823410L;
  /**
   * Meta of a geofence event: tid is the geofence's id, igf is true when the vehicle moved in and
   * false when it moved out.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Geofence\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"tid\",\"type\":\"int\"},{\"name\":\"igf\",\"type\":\"boolean\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Position 0 in SCHEMA$ and in the get/put switches; igf is position 1.
   */
  @Deprecated public int tid;
  @Deprecated public boolean igf;

  public Geofence() {}

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return tid;
    case 1: return igf;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  public void put(int field$, java.lang.Object value$) {
    // Casting and then unboxing means a null value throws NullPointerException, and an index other
    // than 0 or 1 throws AvroRuntimeException.
    switch (field$) {
    case 0: tid = (java.lang.Integer)value$; break;
    case 1: igf = (java.lang.Boolean)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * The value is boxed on each call, so the result is never null.
   */
  public java.lang.Integer getTid() {
    return tid;
  }

  public java.lang.Boolean getIgf() {
    return igf;
  }

  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);

  public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Writes Avro binary, which has no field names, so the reading side must use the same schema
    // to get tid and igf back.
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);

  public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }
}
