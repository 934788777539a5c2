/*
 * Avro record for one point of a ride recorded on the server, carrying the six fields that SCHEMA$
 * declares. AV sends it as ALB_RES_FILTER, frame id 5. Avro's datum writer and reader reach the
 * fields by position through get and put. writeExternal and readExternal move the record through
 * Java object streams using the shared WRITER$ and READER$, which are both built on SCHEMA$.
 */
package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class ALBEvent extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 4183940612637214705L;
  /**
   * One point of a ride recorded on the server. A ts of 0 marks the end of ride rideid.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"ALBEvent\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"rideid\",\"type\":\"long\"},{\"name\":\"ts\",\"type\":\"long\"},{\"name\":\"lat\",\"type\":\"double\"},{\"name\":\"lng\",\"type\":\"double\"},{\"name\":\"spd\",\"type\":\"float\"},{\"name\":\"hepe\",\"type\":\"float\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * The fields are public primitives, and their order 0 to 5 must match both SCHEMA$ and the
   * get/put switches; reordering one without the others mixes up values.
   */
  @Deprecated public long rideid;
  @Deprecated public long ts;
  @Deprecated public double lat;
  @Deprecated public double lng;
  @Deprecated public float spd;
  @Deprecated public float hepe;

  public ALBEvent() {}

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Returns the field boxed, for example a Long for ts, and any index outside 0 to 5 throws
    // AvroRuntimeException.
    switch (field$) {
    case 0: return rideid;
    case 1: return ts;
    case 2: return lat;
    case 3: return lng;
    case 4: return spd;
    case 5: return hepe;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // Each value is cast and then unboxed into a primitive, so a null value throws
    // NullPointerException and a value of another boxed type throws ClassCastException.
    case 0: rideid = (java.lang.Long)value$; break;
    case 1: ts = (java.lang.Long)value$; break;
    case 2: lat = (java.lang.Double)value$; break;
    case 3: lng = (java.lang.Double)value$; break;
    case 4: spd = (java.lang.Float)value$; break;
    case 5: hepe = (java.lang.Float)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * One writer serves every instance, because it holds only the schema, not a record.
   */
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
    // Decodes into this same object, overwriting all six fields in schema order.
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }
}
