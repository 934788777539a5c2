package com.gartavia.schemas;

import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class SMSStatus extends org.apache.avro.specific.SpecificRecordBase
		implements org.apache.avro.specific.SpecificRecord {
	private static final long serialVersionUID = 2776261711490229884L;
	/**
	 * The schema string fixes the field order, so index 0 in get, put, fields() and
	 * fieldSetFlags() is always 'status'. Adding a field here needs matching cases in both
	 * switches and in the Builder.
	 */
	public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser()
			.parse("{\"type\":\"record\",\"name\":\"SMSStatus\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"status\",\"type\":\"int\"}]}");

	public static org.apache.avro.Schema getClassSchema() {
		return SCHEMA$;
	}

	private static final DatumWriter WRITER$ = new SpecificDatumWriter<>(
			SCHEMA$);
	private static final DatumReader READER$ = new SpecificDatumReader<>(
			SCHEMA$);

	@Deprecated
	public int status;

	public SMSStatus() {
	}

	/**
	 * 'status' is a plain Avro int, not a union with null. Passing null throws
	 * NullPointerException when it is unboxed into the primitive field.
	 */
	public SMSStatus(Integer status) {
		this.status = status;
	}

	public org.apache.avro.Schema getSchema() {
		return SCHEMA$;
	}

	// Used by DatumWriter. Applications should not call.
	public Object get(int field$) {
		// Indexes follow the field order in SCHEMA$. Any other index is rejected with an exception
		// rather than ignored.
		switch (field$) {
			case 0:
				return status;
			default:
				throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	// Used by DatumReader. Applications should not call.
	@SuppressWarnings(value = "unchecked")
	public void put(int field$, Object value$) {
		switch (field$) {
			case 0:
				// A null value fails here on unboxing, because the field is a primitive int.
				status = (Integer) value$;
				break;
			default:
				throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	/**
	 * Gets the value of the 'status' field.
	 */
	public Integer getStatus() {
		return status;
	}

	/**
	 * Sets the value of the 'status' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setStatus(Integer value) {
		this.status = value;
	}

	/** Creates a new SMSStatus RecordBuilder */
	public static com.gartavia.schemas.SMSStatus.Builder newBuilder() {
		return new com.gartavia.schemas.SMSStatus.Builder();
	}

	/**
	 * Creates a new SMSStatus RecordBuilder by copying an existing Builder
	 * 
	 * @param other
	 *            The existing builder to copy.
	 */
	public static com.gartavia.schemas.SMSStatus.Builder newBuilder(
			com.gartavia.schemas.SMSStatus.Builder other) {
		return new com.gartavia.schemas.SMSStatus.Builder(other);
	}

	/**
	 * Creates a new SMSStatus RecordBuilder by copying an existing SMSStatus
	 * instance
	 * 
	 * @param other
	 *            The existing instance to copy.
	 */
	public static com.gartavia.schemas.SMSStatus.Builder newBuilder(
			com.gartavia.schemas.SMSStatus other) {
		return new com.gartavia.schemas.SMSStatus.Builder(other);
	}

	/**
	 * RecordBuilder for SMSStatus instances.
	 */
	public static class Builder extends
			org.apache.avro.specific.SpecificRecordBuilderBase<SMSStatus>
			implements org.apache.avro.data.RecordBuilder<SMSStatus> {

		private int status;

		/** Creates a new Builder */
		private Builder() {
			super(com.gartavia.schemas.SMSStatus.SCHEMA$);
		}

		/**
		 * Creates a Builder by copying an existing Builder
		 * 
		 * @param other
		 *            The existing Builder to copy.
		 */
		private Builder(com.gartavia.schemas.SMSStatus.Builder other) {
			super(other);
			// super(other) has already copied the set flags. The value is copied only when it is
			// valid for the field's schema.
			if (isValidValue(fields()[0], other.status)) {
				this.status = data().deepCopy(fields()[0].schema(), other.status);
				fieldSetFlags()[0] = true;
			}
		}

		/**
		 * Creates a Builder by copying an existing SMSStatus instance
		 * 
		 * @param other
		 *            The existing instance to copy.
		 */
		private Builder(com.gartavia.schemas.SMSStatus other) {
			super(com.gartavia.schemas.SMSStatus.SCHEMA$);
			if (isValidValue(fields()[0], other.status)) {
				this.status = data().deepCopy(fields()[0].schema(), other.status);
				fieldSetFlags()[0] = true;
			}
		}

		/** Gets the value of the 'status' field */
		public Integer getStatus() {
			return status;
		}

		/** Sets the value of the 'status' field */
		public com.gartavia.schemas.SMSStatus.Builder setStatus(int value) {
			validate(fields()[0], value);
			this.status = value;
			fieldSetFlags()[0] = true;
			return this;
		}

		/** Checks whether the 'status' field has been set */
		public boolean hasStatus() {
			return fieldSetFlags()[0];
		}

		/** Clears the value of the 'status' field */
		public com.gartavia.schemas.SMSStatus.Builder clearStatus() {
			// The primitive value stays in the builder. With the flag cleared, build() ignores it
			// and asks the schema for a default instead.
			fieldSetFlags()[0] = false;
			return this;
		}

		@Override
		public SMSStatus build() {
			// The schema gives 'status' no default, so building without setStatus fails in
			// defaultValue. Any such failure surfaces as AvroRuntimeException.
			try {
				SMSStatus record = new SMSStatus();
				record.status = fieldSetFlags()[0] ? this.status
						: (Integer) defaultValue(fields()[0]);
				return record;
			} catch (Exception e) {
				throw new org.apache.avro.AvroRuntimeException(e);
			}
		}
	}

	/**
	 * Encodes the record in Avro binary with SCHEMA$ rather than Java field serialization.
	 * readExternal must decode with the same schema.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		WRITER$.write(this, SpecificData.getEncoder(out));
	}

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException {
		READER$.read(this, SpecificData.getDecoder(in));
	}

}
