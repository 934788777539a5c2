package com.gartavia.schemas;

import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class SafeParking extends org.apache.avro.specific.SpecificRecordBase
		implements org.apache.avro.specific.SpecificRecord {
	private static final long serialVersionUID = 5258267768446945917L;
	/**
	 * The field order here sets the indexes 0 to 7 used by get, put, fields() and fieldSetFlags().
	 * Reordering the schema without updating every index would swap values between fields. Only
	 * gfIds, ets and tGf are unions with null; the other five must always hold a value.
	 */
	public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser()
			.parse("{\"type\":\"record\",\"name\":\"SafeParking\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"tId\",\"type\":\"int\"},{\"name\":\"notifTypes\",\"type\":\"string\"},{\"name\":\"gfIds\",\"type\":[\"null\",\"string\"]},{\"name\":\"sts\",\"type\":\"long\"},{\"name\":\"ets\",\"type\":[\"null\",\"long\"]},{\"name\":\"spTyp\",\"type\":\"int\"},{\"name\":\"ignition\",\"type\":\"boolean\"},{\"name\":\"tGf\",\"type\":[\"null\",\"int\"]}]}");

	public static org.apache.avro.Schema getClassSchema() {
		return SCHEMA$;
	}

	private static final DatumWriter WRITER$ = new SpecificDatumWriter<>(
			SCHEMA$);
	private static final DatumReader READER$ = new SpecificDatumReader<>(
			SCHEMA$);

	/**
	 * Fields that are a plain int, long or boolean in the schema are Java primitives. Fields that
	 * are unions with null use wrapper types so they can hold null.
	 */
	@Deprecated
	public int tId;
	@Deprecated
	public CharSequence notifTypes;
	@Deprecated
	public CharSequence gfIds;
	@Deprecated
	public long sts;
	@Deprecated
	public Long ets;
	@Deprecated
	public int spTyp;
	@Deprecated
	public boolean ignition;
	@Deprecated
	public Integer tGf;

	public SafeParking() {
	}

	/**
	 * tId, sts, spTyp and ignition are unboxed into primitives, so a null argument for any of them
	 * throws NullPointerException. gfIds, ets and tGf accept null.
	 */
	public SafeParking(Integer tId, CharSequence notifTypes, CharSequence gfIds,
			Long sts, Long ets, Integer spTyp, Boolean ignition, Integer tGf) {
		this.tId = tId;
		this.notifTypes = notifTypes;
		this.gfIds = gfIds;
		this.sts = sts;
		this.ets = ets;
		this.spTyp = spTyp;
		this.ignition = ignition;
		this.tGf = tGf;
	}

	public org.apache.avro.Schema getSchema() {
		return SCHEMA$;
	}

	// Used by DatumWriter. Applications should not call.
	public Object get(int field$) {
		// Primitive fields come back boxed. The index must match the field's position in SCHEMA$.
		switch (field$) {
			case 0:
				return tId;
			case 1:
				return notifTypes;
			case 2:
				return gfIds;
			case 3:
				return sts;
			case 4:
				return ets;
			case 5:
				return spTyp;
			case 6:
				return ignition;
			case 7:
				return tGf;
			default:
				throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	// Used by DatumReader. Applications should not call.
	@SuppressWarnings(value = "unchecked")
	public void put(int field$, Object value$) {
		// Called while decoding, with the index of each field in schema order. A null for a
		// primitive field throws on unboxing.
		switch (field$) {
			case 0:
				tId = (Integer) value$;
				break;
			case 1:
				// Strings decoded by Avro arrive as a CharSequence that need not be a String, so
				// callers should use toString() before comparing.
				notifTypes = (CharSequence) value$;
				break;
			case 2:
				gfIds = (CharSequence) value$;
				break;
			case 3:
				sts = (Long) value$;
				break;
			case 4:
				ets = (Long) value$;
				break;
			case 5:
				spTyp = (Integer) value$;
				break;
			case 6:
				ignition = (Boolean) value$;
				break;
			case 7:
				tGf = (Integer) value$;
				break;
			default:
				throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	/**
	 * Gets the value of the 'tId' field.
	 */
	public Integer getTId() {
		return tId;
	}

	/**
	 * Sets the value of the 'tId' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setTId(Integer value) {
		this.tId = value;
	}

	/**
	 * Gets the value of the 'notifTypes' field.
	 */
	public CharSequence getNotifTypes() {
		return notifTypes;
	}

	/**
	 * Sets the value of the 'notifTypes' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setNotifTypes(CharSequence value) {
		this.notifTypes = value;
	}

	/**
	 * Gets the value of the 'gfIds' field.
	 */
	public CharSequence getGfIds() {
		return gfIds;
	}

	/**
	 * Sets the value of the 'gfIds' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setGfIds(CharSequence value) {
		this.gfIds = value;
	}

	/**
	 * Gets the value of the 'sts' field.
	 */
	public Long getSts() {
		return sts;
	}

	/**
	 * Sets the value of the 'sts' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSts(Long value) {
		this.sts = value;
	}

	/**
	 * Gets the value of the 'ets' field.
	 */
	public Long getEts() {
		return ets;
	}

	/**
	 * Sets the value of the 'ets' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setEts(Long value) {
		this.ets = value;
	}

	/**
	 * Gets the value of the 'spTyp' field.
	 */
	public Integer getSpTyp() {
		return spTyp;
	}

	/**
	 * Sets the value of the 'spTyp' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSpTyp(Integer value) {
		this.spTyp = value;
	}

	/**
	 * Gets the value of the 'ignition' field.
	 */
	public Boolean getIgnition() {
		return ignition;
	}

	/**
	 * Sets the value of the 'ignition' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setIgnition(Boolean value) {
		this.ignition = value;
	}

	/**
	 * Gets the value of the 'tGf' field.
	 */
	public Integer getTGf() {
		return tGf;
	}

	/**
	 * Sets the value of the 'tGf' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setTGf(Integer value) {
		this.tGf = value;
	}

	/** Creates a new SafeParking RecordBuilder */
	public static com.gartavia.schemas.SafeParking.Builder newBuilder() {
		return new com.gartavia.schemas.SafeParking.Builder();
	}

	/**
	 * Creates a new SafeParking RecordBuilder by copying an existing Builder
	 * 
	 * @param other
	 *            The existing builder to copy.
	 */
	public static com.gartavia.schemas.SafeParking.Builder newBuilder(
			com.gartavia.schemas.SafeParking.Builder other) {
		return new com.gartavia.schemas.SafeParking.Builder(other);
	}

	/**
	 * Creates a new SafeParking RecordBuilder by copying an existing SafeParking
	 * instance
	 * 
	 * @param other
	 *            The existing instance to copy.
	 */
	public static com.gartavia.schemas.SafeParking.Builder newBuilder(
			com.gartavia.schemas.SafeParking other) {
		return new com.gartavia.schemas.SafeParking.Builder(other);
	}

	/**
	 * RecordBuilder for SafeParking instances.
	 */
	public static class Builder extends
			org.apache.avro.specific.SpecificRecordBuilderBase<SafeParking>
			implements org.apache.avro.data.RecordBuilder<SafeParking> {

		private int tId;
		private CharSequence notifTypes;
		private CharSequence gfIds;
		private long sts;
		private Long ets;
		private int spTyp;
		private boolean ignition;
		private Integer tGf;

		/** Creates a new Builder */
		private Builder() {
			super(com.gartavia.schemas.SafeParking.SCHEMA$);
		}

		/**
		 * Creates a Builder by copying an existing Builder
		 * 
		 * @param other
		 *            The existing Builder to copy.
		 */
		private Builder(com.gartavia.schemas.SafeParking.Builder other) {
			super(other);
			// A value is copied and flagged only if it is valid for its field's schema. For
			// example, a null notifTypes is not valid for a plain string and is skipped.
			if (isValidValue(fields()[0], other.tId)) {
				this.tId = data().deepCopy(fields()[0].schema(), other.tId);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.notifTypes)) {
				this.notifTypes = data().deepCopy(fields()[1].schema(),
						other.notifTypes);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.gfIds)) {
				this.gfIds = data().deepCopy(fields()[2].schema(), other.gfIds);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.sts)) {
				this.sts = data().deepCopy(fields()[3].schema(), other.sts);
				fieldSetFlags()[3] = true;
			}
			if (isValidValue(fields()[4], other.ets)) {
				this.ets = data().deepCopy(fields()[4].schema(), other.ets);
				fieldSetFlags()[4] = true;
			}
			if (isValidValue(fields()[5], other.spTyp)) {
				this.spTyp = data().deepCopy(fields()[5].schema(), other.spTyp);
				fieldSetFlags()[5] = true;
			}
			if (isValidValue(fields()[6], other.ignition)) {
				this.ignition = data().deepCopy(fields()[6].schema(), other.ignition);
				fieldSetFlags()[6] = true;
			}
			if (isValidValue(fields()[7], other.tGf)) {
				this.tGf = data().deepCopy(fields()[7].schema(), other.tGf);
				fieldSetFlags()[7] = true;
			}
		}

		/**
		 * Creates a Builder by copying an existing SafeParking instance
		 * 
		 * @param other
		 *            The existing instance to copy.
		 */
		private Builder(com.gartavia.schemas.SafeParking other) {
			super(com.gartavia.schemas.SafeParking.SCHEMA$);
			// Every field holding a schema-valid value is copied and flagged, so a builder made
			// from a fully populated record can be built without further setters.
			if (isValidValue(fields()[0], other.tId)) {
				this.tId = data().deepCopy(fields()[0].schema(), other.tId);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.notifTypes)) {
				this.notifTypes = data().deepCopy(fields()[1].schema(),
						other.notifTypes);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.gfIds)) {
				this.gfIds = data().deepCopy(fields()[2].schema(), other.gfIds);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.sts)) {
				this.sts = data().deepCopy(fields()[3].schema(), other.sts);
				fieldSetFlags()[3] = true;
			}
			if (isValidValue(fields()[4], other.ets)) {
				this.ets = data().deepCopy(fields()[4].schema(), other.ets);
				fieldSetFlags()[4] = true;
			}
			if (isValidValue(fields()[5], other.spTyp)) {
				this.spTyp = data().deepCopy(fields()[5].schema(), other.spTyp);
				fieldSetFlags()[5] = true;
			}
			if (isValidValue(fields()[6], other.ignition)) {
				this.ignition = data().deepCopy(fields()[6].schema(), other.ignition);
				fieldSetFlags()[6] = true;
			}
			if (isValidValue(fields()[7], other.tGf)) {
				this.tGf = data().deepCopy(fields()[7].schema(), other.tGf);
				fieldSetFlags()[7] = true;
			}
		}

		/** Gets the value of the 'tId' field */
		public Integer getTId() {
			return tId;
		}

		/** Sets the value of the 'tId' field */
		public com.gartavia.schemas.SafeParking.Builder setTId(int value) {
			validate(fields()[0], value);
			this.tId = value;
			fieldSetFlags()[0] = true;
			return this;
		}

		/** Checks whether the 'tId' field has been set */
		public boolean hasTId() {
			return fieldSetFlags()[0];
		}

		/** Clears the value of the 'tId' field */
		public com.gartavia.schemas.SafeParking.Builder clearTId() {
			fieldSetFlags()[0] = false;
			return this;
		}

		/** Gets the value of the 'notifTypes' field */
		public CharSequence getNotifTypes() {
			return notifTypes;
		}

		/** Sets the value of the 'notifTypes' field */
		public com.gartavia.schemas.SafeParking.Builder setNotifTypes(CharSequence value) {
			// validate rejects null here because notifTypes is a plain string, not a union with
			// null.
			validate(fields()[1], value);
			this.notifTypes = value;
			fieldSetFlags()[1] = true;
			return this;
		}

		/** Checks whether the 'notifTypes' field has been set */
		public boolean hasNotifTypes() {
			return fieldSetFlags()[1];
		}

		/** Clears the value of the 'notifTypes' field */
		public com.gartavia.schemas.SafeParking.Builder clearNotifTypes() {
			// Object fields are nulled on clear. Primitive fields such as sts keep their last
			// value, which build() ignores once the flag is false.
			notifTypes = null;
			fieldSetFlags()[1] = false;
			return this;
		}

		/** Gets the value of the 'gfIds' field */
		public CharSequence getGfIds() {
			return gfIds;
		}

		/** Sets the value of the 'gfIds' field */
		public com.gartavia.schemas.SafeParking.Builder setGfIds(CharSequence value) {
			validate(fields()[2], value);
			this.gfIds = value;
			fieldSetFlags()[2] = true;
			return this;
		}

		/** Checks whether the 'gfIds' field has been set */
		public boolean hasGfIds() {
			return fieldSetFlags()[2];
		}

		/** Clears the value of the 'gfIds' field */
		public com.gartavia.schemas.SafeParking.Builder clearGfIds() {
			gfIds = null;
			fieldSetFlags()[2] = false;
			return this;
		}

		/** Gets the value of the 'sts' field */
		public Long getSts() {
			return sts;
		}

		/** Sets the value of the 'sts' field */
		public com.gartavia.schemas.SafeParking.Builder setSts(long value) {
			validate(fields()[3], value);
			this.sts = value;
			fieldSetFlags()[3] = true;
			return this;
		}

		/** Checks whether the 'sts' field has been set */
		public boolean hasSts() {
			return fieldSetFlags()[3];
		}

		/** Clears the value of the 'sts' field */
		public com.gartavia.schemas.SafeParking.Builder clearSts() {
			fieldSetFlags()[3] = false;
			return this;
		}

		/** Gets the value of the 'ets' field */
		public Long getEts() {
			return ets;
		}

		/** Sets the value of the 'ets' field */
		public com.gartavia.schemas.SafeParking.Builder setEts(Long value) {
			// null is accepted because ets is a union with null. Setting null marks the field as
			// set, which differs from clearEts.
			validate(fields()[4], value);
			this.ets = value;
			fieldSetFlags()[4] = true;
			return this;
		}

		/** Checks whether the 'ets' field has been set */
		public boolean hasEts() {
			return fieldSetFlags()[4];
		}

		/** Clears the value of the 'ets' field */
		public com.gartavia.schemas.SafeParking.Builder clearEts() {
			ets = null;
			fieldSetFlags()[4] = false;
			return this;
		}

		/** Gets the value of the 'spTyp' field */
		public Integer getSpTyp() {
			return spTyp;
		}

		/** Sets the value of the 'spTyp' field */
		public com.gartavia.schemas.SafeParking.Builder setSpTyp(int value) {
			validate(fields()[5], value);
			this.spTyp = value;
			fieldSetFlags()[5] = true;
			return this;
		}

		/** Checks whether the 'spTyp' field has been set */
		public boolean hasSpTyp() {
			return fieldSetFlags()[5];
		}

		/** Clears the value of the 'spTyp' field */
		public com.gartavia.schemas.SafeParking.Builder clearSpTyp() {
			fieldSetFlags()[5] = false;
			return this;
		}

		/** Gets the value of the 'ignition' field */
		public Boolean getIgnition() {
			return ignition;
		}

		/** Sets the value of the 'ignition' field */
		public com.gartavia.schemas.SafeParking.Builder setIgnition(boolean value) {
			validate(fields()[6], value);
			this.ignition = value;
			fieldSetFlags()[6] = true;
			return this;
		}

		/** Checks whether the 'ignition' field has been set */
		public boolean hasIgnition() {
			return fieldSetFlags()[6];
		}

		/** Clears the value of the 'ignition' field */
		public com.gartavia.schemas.SafeParking.Builder clearIgnition() {
			fieldSetFlags()[6] = false;
			return this;
		}

		/** Gets the value of the 'tGf' field */
		public Integer getTGf() {
			return tGf;
		}

		/** Sets the value of the 'tGf' field */
		public com.gartavia.schemas.SafeParking.Builder setTGf(Integer value) {
			validate(fields()[7], value);
			this.tGf = value;
			fieldSetFlags()[7] = true;
			return this;
		}

		/** Checks whether the 'tGf' field has been set */
		public boolean hasTGf() {
			return fieldSetFlags()[7];
		}

		/** Clears the value of the 'tGf' field */
		public com.gartavia.schemas.SafeParking.Builder clearTGf() {
			tGf = null;
			fieldSetFlags()[7] = false;
			return this;
		}

		@Override
		public SafeParking build() {
			// No field in SCHEMA$ declares a default, so every field must be set before build(),
			// including the nullable ones. An unset field fails in defaultValue and is rethrown as
			// AvroRuntimeException. To get a null, pass it explicitly to setGfIds, setEts or
			// setTGf.
			try {
				SafeParking record = new SafeParking();
				record.tId = fieldSetFlags()[0] ? this.tId
						: (Integer) defaultValue(fields()[0]);
				record.notifTypes = fieldSetFlags()[1] ? this.notifTypes
						: (CharSequence) defaultValue(fields()[1]);
				record.gfIds = fieldSetFlags()[2] ? this.gfIds
						: (CharSequence) defaultValue(fields()[2]);
				record.sts = fieldSetFlags()[3] ? this.sts
						: (Long) defaultValue(fields()[3]);
				record.ets = fieldSetFlags()[4] ? this.ets
						: (Long) defaultValue(fields()[4]);
				record.spTyp = fieldSetFlags()[5] ? this.spTyp
						: (Integer) defaultValue(fields()[5]);
				record.ignition = fieldSetFlags()[6] ? this.ignition
						: (Boolean) defaultValue(fields()[6]);
				record.tGf = fieldSetFlags()[7] ? this.tGf
						: (Integer) defaultValue(fields()[7]);
				return record;
			} catch (Exception e) {
				throw new org.apache.avro.AvroRuntimeException(e);
			}
		}
	}

	/**
	 * Writes Avro binary with SCHEMA$ instead of default Java serialization. The stream carries no
	 * schema, so writer and reader must use the same field order.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		WRITER$.write(this, SpecificData.getEncoder(out));
	}

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException {
		READER$.read(this, SpecificData.getDecoder(in));
	}

}
