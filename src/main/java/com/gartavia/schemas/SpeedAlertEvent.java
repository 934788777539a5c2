package com.gartavia.schemas;

import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class SpeedAlertEvent extends org.apache.avro.specific.SpecificRecordBase
		implements org.apache.avro.specific.SpecificRecord {
	private static final long serialVersionUID = -1263718630749524467L;
	/**
	 * spd and thresh are unions with null and map to Integer. tid is a plain int and maps to a
	 * primitive. Positions 0 to 2 are the indexes used by get, put and the builder's flags.
	 */
	public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser()
			.parse("{\"type\":\"record\",\"name\":\"SpeedAlertEvent\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"spd\",\"type\":[\"null\",\"int\"]},{\"name\":\"thresh\",\"type\":[\"null\",\"int\"]},{\"name\":\"tid\",\"type\":\"int\"}]}");

	public static org.apache.avro.Schema getClassSchema() {
		return SCHEMA$;
	}

	private static final DatumWriter WRITER$ = new SpecificDatumWriter<>(
			SCHEMA$);
	private static final DatumReader READER$ = new SpecificDatumReader<>(
			SCHEMA$);

	@Deprecated
	public Integer spd;
	@Deprecated
	public Integer thresh;
	@Deprecated
	public int tid;

	public SpeedAlertEvent() {
	}

	/**
	 * A null tid throws NullPointerException on unboxing. spd and thresh may be null.
	 */
	public SpeedAlertEvent(Integer spd, Integer thresh, Integer tid) {
		this.spd = spd;
		this.thresh = thresh;
		this.tid = tid;
	}

	public org.apache.avro.Schema getSchema() {
		return SCHEMA$;
	}

	// Used by DatumWriter. Applications should not call.
	public Object get(int field$) {
		// The order must match SCHEMA$: 0 is spd, 1 is thresh, 2 is tid.
		switch (field$) {
			case 0:
				return spd;
			case 1:
				return thresh;
			case 2:
				return tid;
			default:
				throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	// Used by DatumReader. Applications should not call.
	@SuppressWarnings(value = "unchecked")
	public void put(int field$, Object value$) {
		switch (field$) {
			case 0:
				spd = (Integer) value$;
				break;
			case 1:
				thresh = (Integer) value$;
				break;
			case 2:
				// A null decoded value for tid cannot be stored in the primitive field and throws
				// on unboxing.
				tid = (Integer) value$;
				break;
			default:
				throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	/**
	 * Gets the value of the 'spd' field.
	 */
	public Integer getSpd() {
		return spd;
	}

	/**
	 * Sets the value of the 'spd' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSpd(Integer value) {
		this.spd = value;
	}

	/**
	 * Gets the value of the 'thresh' field.
	 */
	public Integer getThresh() {
		return thresh;
	}

	/**
	 * Sets the value of the 'thresh' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setThresh(Integer value) {
		this.thresh = value;
	}

	/**
	 * Gets the value of the 'tid' field.
	 */
	public Integer getTid() {
		return tid;
	}

	/**
	 * Sets the value of the 'tid' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setTid(Integer value) {
		this.tid = value;
	}

	/** Creates a new SpeedAlertEvent RecordBuilder */
	public static com.gartavia.schemas.SpeedAlertEvent.Builder newBuilder() {
		return new com.gartavia.schemas.SpeedAlertEvent.Builder();
	}

	/**
	 * Creates a new SpeedAlertEvent RecordBuilder by copying an existing Builder
	 * 
	 * @param other
	 *            The existing builder to copy.
	 */
	public static com.gartavia.schemas.SpeedAlertEvent.Builder newBuilder(
			com.gartavia.schemas.SpeedAlertEvent.Builder other) {
		return new com.gartavia.schemas.SpeedAlertEvent.Builder(other);
	}

	/**
	 * Creates a new SpeedAlertEvent RecordBuilder by copying an existing
	 * SpeedAlertEvent instance
	 * 
	 * @param other
	 *            The existing instance to copy.
	 */
	public static com.gartavia.schemas.SpeedAlertEvent.Builder newBuilder(
			com.gartavia.schemas.SpeedAlertEvent other) {
		return new com.gartavia.schemas.SpeedAlertEvent.Builder(other);
	}

	/**
	 * RecordBuilder for SpeedAlertEvent instances.
	 */
	public static class Builder extends
			org.apache.avro.specific.SpecificRecordBuilderBase<SpeedAlertEvent>
			implements org.apache.avro.data.RecordBuilder<SpeedAlertEvent> {

		private Integer spd;
		private Integer thresh;
		private int tid;

		/** Creates a new Builder */
		private Builder() {
			super(com.gartavia.schemas.SpeedAlertEvent.SCHEMA$);
		}

		/**
		 * Creates a Builder by copying an existing Builder
		 * 
		 * @param other
		 *            The existing Builder to copy.
		 */
		private Builder(com.gartavia.schemas.SpeedAlertEvent.Builder other) {
			super(other);
			// Values are copied only if valid for their field's schema. A null spd or thresh is
			// valid, since both unions include null, so a null is copied and flagged as set.
			if (isValidValue(fields()[0], other.spd)) {
				this.spd = data().deepCopy(fields()[0].schema(), other.spd);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.thresh)) {
				this.thresh = data().deepCopy(fields()[1].schema(), other.thresh);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.tid)) {
				this.tid = data().deepCopy(fields()[2].schema(), other.tid);
				fieldSetFlags()[2] = true;
			}
		}

		/**
		 * Creates a Builder by copying an existing SpeedAlertEvent instance
		 * 
		 * @param other
		 *            The existing instance to copy.
		 */
		private Builder(com.gartavia.schemas.SpeedAlertEvent other) {
			super(com.gartavia.schemas.SpeedAlertEvent.SCHEMA$);
			if (isValidValue(fields()[0], other.spd)) {
				this.spd = data().deepCopy(fields()[0].schema(), other.spd);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.thresh)) {
				this.thresh = data().deepCopy(fields()[1].schema(), other.thresh);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.tid)) {
				this.tid = data().deepCopy(fields()[2].schema(), other.tid);
				fieldSetFlags()[2] = true;
			}
		}

		/** Gets the value of the 'spd' field */
		public Integer getSpd() {
			return spd;
		}

		/** Sets the value of the 'spd' field */
		public com.gartavia.schemas.SpeedAlertEvent.Builder setSpd(Integer value) {
			validate(fields()[0], value);
			this.spd = value;
			fieldSetFlags()[0] = true;
			return this;
		}

		/** Checks whether the 'spd' field has been set */
		public boolean hasSpd() {
			return fieldSetFlags()[0];
		}

		/** Clears the value of the 'spd' field */
		public com.gartavia.schemas.SpeedAlertEvent.Builder clearSpd() {
			// Clearing nulls the value and drops the flag. build() then falls back to the schema
			// default, even though null would also be a legal value.
			spd = null;
			fieldSetFlags()[0] = false;
			return this;
		}

		/** Gets the value of the 'thresh' field */
		public Integer getThresh() {
			return thresh;
		}

		/** Sets the value of the 'thresh' field */
		public com.gartavia.schemas.SpeedAlertEvent.Builder setThresh(Integer value) {
			validate(fields()[1], value);
			this.thresh = value;
			fieldSetFlags()[1] = true;
			return this;
		}

		/** Checks whether the 'thresh' field has been set */
		public boolean hasThresh() {
			return fieldSetFlags()[1];
		}

		/** Clears the value of the 'thresh' field */
		public com.gartavia.schemas.SpeedAlertEvent.Builder clearThresh() {
			thresh = null;
			fieldSetFlags()[1] = false;
			return this;
		}

		/** Gets the value of the 'tid' field */
		public Integer getTid() {
			return tid;
		}

		/** Sets the value of the 'tid' field */
		public com.gartavia.schemas.SpeedAlertEvent.Builder setTid(int value) {
			validate(fields()[2], value);
			this.tid = value;
			fieldSetFlags()[2] = true;
			return this;
		}

		/** Checks whether the 'tid' field has been set */
		public boolean hasTid() {
			return fieldSetFlags()[2];
		}

		/** Clears the value of the 'tid' field */
		public com.gartavia.schemas.SpeedAlertEvent.Builder clearTid() {
			// tid keeps its old primitive value. With the flag false, build() ignores it.
			fieldSetFlags()[2] = false;
			return this;
		}

		@Override
		public SpeedAlertEvent build() {
			// The schema has no defaults, so spd, thresh and tid must all be set before build(),
			// even if only to null. Otherwise defaultValue fails and the error is rethrown as
			// AvroRuntimeException.
			try {
				SpeedAlertEvent record = new SpeedAlertEvent();
				record.spd = fieldSetFlags()[0] ? this.spd
						: (Integer) defaultValue(fields()[0]);
				record.thresh = fieldSetFlags()[1] ? this.thresh
						: (Integer) defaultValue(fields()[1]);
				record.tid = fieldSetFlags()[2] ? this.tid
						: (Integer) defaultValue(fields()[2]);
				return record;
			} catch (Exception e) {
				throw new org.apache.avro.AvroRuntimeException(e);
			}
		}
	}

	/**
	 * Avro binary encoding with SCHEMA$. readExternal must use the same field order to decode what
	 * this writes.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		WRITER$.write(this, SpecificData.getEncoder(out));
	}

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException {
		READER$.read(this, SpecificData.getDecoder(in));
	}

}
