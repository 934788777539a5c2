package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class QueryBasic extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -3390487527711032356L;
  /**
   * The basic part of QueryAdvanced; the same record as the one nested in QueryAdvanced.SCHEMA$.
   */
  public static final org.apache.avro.Schema SCHEMA$ = QueryAdvanced.SCHEMA$.getField("basic").schema();
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public java.lang.Integer devid;
  @Deprecated public java.lang.Long rideid;
  @Deprecated public java.lang.Integer count;
  @Deprecated public java.lang.Integer offset;
  @Deprecated public java.lang.Long tsFr;
  @Deprecated public java.lang.Long tsTo;

  public QueryBasic() {}

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return devid;
    case 1: return rideid;
    case 2: return count;
    case 3: return offset;
    case 4: return tsFr;
    case 5: return tsTo;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: devid = (java.lang.Integer)value$; break;
    case 1: rideid = (java.lang.Long)value$; break;
    case 2: count = (java.lang.Integer)value$; break;
    case 3: offset = (java.lang.Integer)value$; break;
    case 4: tsFr = (java.lang.Long)value$; break;
    case 5: tsTo = (java.lang.Long)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /** Creates a new QueryBasic RecordBuilder */
  public static com.gartavia.schemas.QueryBasic.Builder newBuilder() {
    return new com.gartavia.schemas.QueryBasic.Builder();
  }

  /** Creates a new QueryBasic RecordBuilder by copying an existing Builder */
  public static com.gartavia.schemas.QueryBasic.Builder newBuilder(com.gartavia.schemas.QueryBasic.Builder other) {
    return new com.gartavia.schemas.QueryBasic.Builder(other);
  }

  /** Creates a new QueryBasic RecordBuilder by copying an existing QueryBasic instance */
  public static com.gartavia.schemas.QueryBasic.Builder newBuilder(com.gartavia.schemas.QueryBasic other) {
    return new com.gartavia.schemas.QueryBasic.Builder(other);
  }

  /**
   * RecordBuilder for QueryBasic instances. It holds the values in a record of its own; every field
   * is nullable, so a value copied from a record or builder counts as set, even when null.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<QueryBasic>
    implements org.apache.avro.data.RecordBuilder<QueryBasic> {

    private final QueryBasic values = new QueryBasic();

    private Builder() {
      super(com.gartavia.schemas.QueryBasic.SCHEMA$);
    }

    private Builder(com.gartavia.schemas.QueryBasic.Builder other) {
      super(other);
      copy(other.values);
    }

    private Builder(com.gartavia.schemas.QueryBasic other) {
      super(com.gartavia.schemas.QueryBasic.SCHEMA$);
      copy(other);
      java.util.Arrays.fill(fieldSetFlags(), true);
    }

    private void copy(QueryBasic from) {
      for (int i = 0; i < fields().length; i++) {
        values.put(i, data().deepCopy(fields()[i].schema(), from.get(i)));
      }
    }

    @Override
    public QueryBasic build() {
      try {
        QueryBasic record = new QueryBasic();
        // A field never set takes what defaultValue() gives for it.
        for (int i = 0; i < fields().length; i++) {
          record.put(i, fieldSetFlags()[i] ? values.get(i) : defaultValue(fields()[i]));
        }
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
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }
}
