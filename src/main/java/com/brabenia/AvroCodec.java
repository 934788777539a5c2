/*
 * Turns Avro records into byte arrays that start with a two-byte schema id, and back again. A
 * static block builds a reader and writer for every AV.SCHEMA value once, shared by all instances.
 * Encode writes the id and then the record; Decode reads the id, picks the reader for it and
 * decodes the bytes after it. Each instance keeps its own buffer, encoder and decoder between
 * calls.
 */
package com.brabenia;

import com.gartavia.schemas.AV;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

public class AvroCodec {
  private static final ConcurrentHashMap<Short, AV.SCHEMA> schemaMap =
      new ConcurrentHashMap<Short, AV.SCHEMA>();
  private static final ConcurrentHashMap<Short, SpecificDatumReader<?>> readerMap =
      new ConcurrentHashMap<Short, SpecificDatumReader<?>>();
  private static final ConcurrentHashMap<AV.SCHEMA, SpecificDatumWriter<?>> writerMap =
      new ConcurrentHashMap<AV.SCHEMA, SpecificDatumWriter<?>>();

  private BinaryDecoder decoder = null;
  private ByteArrayOutputStream baos = new ByteArrayOutputStream();
  private BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(baos, null);

  static {
    for (AV.SCHEMA s : AV.SCHEMA.values()) {
      schemaMap.put(s.getId(), s);
      readerMap.put(s.getId(), new SpecificDatumReader<>(s.getSchema()));
      writerMap.put(s, new SpecificDatumWriter<>(s.getSchema()));
    }
  }

  public AvroCodec() {}

  public void Decode(byte[] data, DecodeResult result) throws Exception {

    // data must hold at least two bytes; for example, 0x01 then 0x02 gives id (1 << 8) | 2 = 258.
    short id = (short) Byte.toUnsignedInt(data[0]);
    short id1 = (short) Byte.toUnsignedInt(data[1]);

    id = (short) ((id << 8) | id1);

    SpecificDatumReader<?> reader;
    // An unknown id clears both fields of result and returns without reading.
    if ((reader = readerMap.get(id)) == null) {
      result.obj = null;
      result.schema = null;
      return;
    }
    // Passing the old decoder lets the factory reuse it, and the offset 2 skips the id bytes.
    decoder = DecoderFactory.get().binaryDecoder(data, 2, data.length - 2, decoder);
    result.obj = reader.read(null, decoder);
    result.schema = schemaMap.get(id);
  }

  public <T> byte[] Encode(T msg, AV.SCHEMA schema) throws Exception {
    SpecificDatumWriter<T> writer;

    // A schema with no writer gives null, not an exception.
    if ((writer = (SpecificDatumWriter<T>) writerMap.get(schema)) == null) return null;

    // Clears output left from the previous call, since the same buffer serves every call.
    baos.reset();

    short id = schema.getId();

    // schema id as a two-byte big-endian prefix
    baos.write((byte) (id >> 8));
    baos.write((byte) id);

    writer.write(msg, encoder);

    encoder.flush();
    return baos.toByteArray();
  }

  /**
   * Holds both outputs of Decode; both are null when the id is unknown.
   */
  public static class DecodeResult {
    public Object obj = null;
    public AV.SCHEMA schema = null;
  }
}
