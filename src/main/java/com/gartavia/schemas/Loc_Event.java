package com.gartavia.schemas;

@org.apache.avro.specific.AvroGenerated
public class Loc_Event extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Java serialization checks this value, so changing it makes previously serialized instances
   * fail to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = 1520558264808497263L;
  /**
   * The field order in this schema fixes every field's index. get, put, fields()[i] and
   * fieldSetFlags()[i] all count vid as 0 through ts as 14, so reordering or inserting a field
   * here moves values into the wrong slots unless every switch and array index is renumbered too.
   * Fields typed as a union with null map to boxed Java fields that may hold null. Plain int,
   * float, boolean and long fields map to primitives that cannot. No field declares a default.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Loc_Event\",\"namespace\":\"com.gartavia.schemas\",\"fields\":[{\"name\":\"vid\",\"type\":\"int\"},{\"name\":\"lat\",\"type\":[\"null\",\"double\"]},{\"name\":\"lng\",\"type\":[\"null\",\"double\"]},{\"name\":\"alt\",\"type\":[\"null\",\"float\"]},{\"name\":\"spd\",\"type\":[\"null\",\"float\"]},{\"name\":\"brg\",\"type\":[\"null\",\"float\"]},{\"name\":\"ang\",\"type\":[\"null\",\"float\"]},{\"name\":\"hepe\",\"type\":[\"null\",\"float\"]},{\"name\":\"vepe\",\"type\":[\"null\",\"float\"]},{\"name\":\"temp\",\"type\":\"float\"},{\"name\":\"motion\",\"type\":\"boolean\"},{\"name\":\"ignition\",\"type\":\"boolean\"},{\"name\":\"mainPower\",\"type\":\"boolean\"},{\"name\":\"relayState\",\"type\":\"boolean\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

	public static org.apache.avro.Schema getClassSchema() {
		return SCHEMA$;
	}

	/**
	 * vid, temp, motion, ignition, mainPower, relayState and ts are primitives, so a record from
	 * the no-argument constructor holds 0 or false in them. The union fields start as null.
	 */
	@Deprecated
	public int vid;
	@Deprecated
	public Double lat;
	@Deprecated
	public Double lng;
	@Deprecated
	public Float alt;
	@Deprecated
	public Float spd;
	@Deprecated
	public Float brg;
	@Deprecated
	public Float ang;
	@Deprecated
	public Float hepe;
	@Deprecated
	public Float vepe;
	@Deprecated
	public float temp;
	@Deprecated
	public boolean motion;
	@Deprecated
	public boolean ignition;
	@Deprecated
	public boolean mainPower;
	@Deprecated
	public boolean relayState;
	@Deprecated
	public long ts;

	/**
	 * Default constructor. Note that this does not initialize fields to their
	 * default values from the schema. If that is desired then one should use
	 * <code>newBuilder()</code>.
	 */
	public Loc_Event() {
	}

	/**
	 * All-args constructor.
	 * 
	 * @param vid
	 * @param lat
	 * @param lng
	 * @param alt
	 * @param spd
	 * @param brg
	 * @param ang
	 * @param hepe
	 * @param vepe
	 * @param temp
	 * @param motion
	 * @param ignition
	 * @param mainPower
	 * @param relayState
	 * @param ts
	 */
	public Loc_Event(java.lang.Integer vid, java.lang.Double lat, java.lang.Double lng, java.lang.Float alt,
			java.lang.Float spd, java.lang.Float brg, java.lang.Float ang, java.lang.Float hepe, java.lang.Float vepe,
			java.lang.Float temp, java.lang.Boolean motion, java.lang.Boolean ignition, java.lang.Boolean mainPower,
			java.lang.Boolean relayState, java.lang.Long ts) {
		// The parameters are boxed, but vid, temp, motion, ignition, mainPower, relayState and ts
		// are unboxed on assignment. Passing null for any of them throws NullPointerException;
		// only lat, lng, alt, spd, brg, ang, hepe and vepe accept null.
		this.vid = vid;
		this.lat = lat;
		this.lng = lng;
		this.alt = alt;
		this.spd = spd;
		this.brg = brg;
		this.ang = ang;
		this.hepe = hepe;
		this.vepe = vepe;
		this.temp = temp;
		this.motion = motion;
		this.ignition = ignition;
		this.mainPower = mainPower;
		this.relayState = relayState;
		this.ts = ts;
	}

	public org.apache.avro.Schema getSchema() {
		return SCHEMA$;
	}

	// Used by DatumWriter. Applications should not call.
	public java.lang.Object get(int field$) {
		// Indices follow the schema's field order. Primitive fields come back autoboxed, so
		// indices 0 and 9 to 14 never return null. Any index outside 0 to 14 throws.
		switch (field$) {
		case 0:
			return vid;
		case 1:
			return lat;
		case 2:
			return lng;
		case 3:
			return alt;
		case 4:
			return spd;
		case 5:
			return brg;
		case 6:
			return ang;
		case 7:
			return hepe;
		case 8:
			return vepe;
		case 9:
			return temp;
		case 10:
			return motion;
		case 11:
			return ignition;
		case 12:
			return mainPower;
		case 13:
			return relayState;
		case 14:
			return ts;
		default:
			throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	// Used by DatumReader. Applications should not call.
	@SuppressWarnings(value = "unchecked")
	public void put(int field$, java.lang.Object value$) {
		// Each value must already be the boxed type of its schema field, or the cast throws
		// ClassCastException. Null is accepted only for indices 1 to 8; for 0 and 9 to 14 the
		// unboxing throws NullPointerException.
		switch (field$) {
		case 0:
			vid = (java.lang.Integer) value$;
			break;
		case 1:
			lat = (java.lang.Double) value$;
			break;
		case 2:
			lng = (java.lang.Double) value$;
			break;
		case 3:
			alt = (java.lang.Float) value$;
			break;
		case 4:
			spd = (java.lang.Float) value$;
			break;
		case 5:
			brg = (java.lang.Float) value$;
			break;
		case 6:
			ang = (java.lang.Float) value$;
			break;
		case 7:
			hepe = (java.lang.Float) value$;
			break;
		case 8:
			vepe = (java.lang.Float) value$;
			break;
		case 9:
			temp = (java.lang.Float) value$;
			break;
		case 10:
			motion = (java.lang.Boolean) value$;
			break;
		case 11:
			ignition = (java.lang.Boolean) value$;
			break;
		case 12:
			mainPower = (java.lang.Boolean) value$;
			break;
		case 13:
			relayState = (java.lang.Boolean) value$;
			break;
		case 14:
			ts = (java.lang.Long) value$;
			break;
		default:
			throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	/**
	 * Gets the value of the 'vid' field.
	 * 
	 * @return The value of the 'vid' field.
	 */
	public java.lang.Integer getVid() {
		// Autoboxed from the primitive field, so never null.
		return vid;
	}

	/**
	 * Sets the value of the 'vid' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setVid(java.lang.Integer value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.vid = value;
	}

	/**
	 * Gets the value of the 'lat' field.
	 * 
	 * @return The value of the 'lat' field.
	 */
	public java.lang.Double getLat() {
		// Null means no value, which the schema's union with null allows.
		return lat;
	}

	/**
	 * Sets the value of the 'lat' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setLat(java.lang.Double value) {
		this.lat = value;
	}

	/**
	 * Gets the value of the 'lng' field.
	 * 
	 * @return The value of the 'lng' field.
	 */
	public java.lang.Double getLng() {
		return lng;
	}

	/**
	 * Sets the value of the 'lng' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setLng(java.lang.Double value) {
		this.lng = value;
	}

	/**
	 * Gets the value of the 'alt' field.
	 * 
	 * @return The value of the 'alt' field.
	 */
	public java.lang.Float getAlt() {
		return alt;
	}

	/**
	 * Sets the value of the 'alt' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setAlt(java.lang.Float value) {
		this.alt = value;
	}

	/**
	 * Gets the value of the 'spd' field.
	 * 
	 * @return The value of the 'spd' field.
	 */
	public java.lang.Float getSpd() {
		return spd;
	}

	/**
	 * Sets the value of the 'spd' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSpd(java.lang.Float value) {
		this.spd = value;
	}

	/**
	 * Gets the value of the 'brg' field.
	 * 
	 * @return The value of the 'brg' field.
	 */
	public java.lang.Float getBrg() {
		return brg;
	}

	/**
	 * Sets the value of the 'brg' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setBrg(java.lang.Float value) {
		this.brg = value;
	}

	/**
	 * Gets the value of the 'ang' field.
	 * 
	 * @return The value of the 'ang' field.
	 */
	public java.lang.Float getAng() {
		return ang;
	}

	/**
	 * Sets the value of the 'ang' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setAng(java.lang.Float value) {
		this.ang = value;
	}

	/**
	 * Gets the value of the 'hepe' field.
	 * 
	 * @return The value of the 'hepe' field.
	 */
	public java.lang.Float getHepe() {
		return hepe;
	}

	/**
	 * Sets the value of the 'hepe' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setHepe(java.lang.Float value) {
		this.hepe = value;
	}

	/**
	 * Gets the value of the 'vepe' field.
	 * 
	 * @return The value of the 'vepe' field.
	 */
	public java.lang.Float getVepe() {
		return vepe;
	}

	/**
	 * Sets the value of the 'vepe' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setVepe(java.lang.Float value) {
		this.vepe = value;
	}

	/**
	 * Gets the value of the 'temp' field.
	 * 
	 * @return The value of the 'temp' field.
	 */
	public java.lang.Float getTemp() {
		return temp;
	}

	/**
	 * Sets the value of the 'temp' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setTemp(java.lang.Float value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.temp = value;
	}

	/**
	 * Autoboxed from the primitive field, so never null.
	 */
	public java.lang.Boolean getMotion() {
		return motion;
	}

	/**
	 * Sets the value of the 'motion' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMotion(java.lang.Boolean value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.motion = value;
	}

	public java.lang.Boolean getIgnition() {
		return ignition;
	}

	/**
	 * Sets the value of the 'ignition' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setIgnition(java.lang.Boolean value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.ignition = value;
	}

	public java.lang.Boolean getMainPower() {
		return mainPower;
	}

	/**
	 * Sets the value of the 'mainPower' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMainPower(java.lang.Boolean value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.mainPower = value;
	}

	public java.lang.Boolean getRelayState() {
		return relayState;
	}

	/**
	 * Sets the value of the 'relayState' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setRelayState(java.lang.Boolean value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.relayState = value;
	}

	/**
	 * Gets the value of the 'ts' field.
	 * 
	 * @return The value of the 'ts' field.
	 */
	public java.lang.Long getTs() {
		return ts;
	}

	/**
	 * Sets the value of the 'ts' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setTs(java.lang.Long value) {
		// Unboxed on assignment, so null throws NullPointerException.
		this.ts = value;
	}

	/**
	 * Creates a new Loc_Event RecordBuilder.
	 * 
	 * @return A new Loc_Event RecordBuilder
	 */
	public static com.gartavia.schemas.Loc_Event.Builder newBuilder() {
		return new com.gartavia.schemas.Loc_Event.Builder();
	}

	/**
	 * Creates a new Loc_Event RecordBuilder by copying an existing Builder.
	 * 
	 * @param other
	 *            The existing builder to copy.
	 * @return A new Loc_Event RecordBuilder
	 */
	public static com.gartavia.schemas.Loc_Event.Builder newBuilder(com.gartavia.schemas.Loc_Event.Builder other) {
		return new com.gartavia.schemas.Loc_Event.Builder(other);
	}

	/**
	 * Creates a new Loc_Event RecordBuilder by copying an existing Loc_Event instance.
	 * 
	 * @param other
	 *            The existing instance to copy.
	 * @return A new Loc_Event RecordBuilder
	 */
	public static com.gartavia.schemas.Loc_Event.Builder newBuilder(com.gartavia.schemas.Loc_Event other) {
		return new com.gartavia.schemas.Loc_Event.Builder(other);
	}

	/**
	 * RecordBuilder for Loc_Event instances.
	 */
	public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<Loc_Event>
			implements org.apache.avro.data.RecordBuilder<Loc_Event> {

		/**
		 * These mirror the record's fields, but a value here counts only while its flag in
		 * fieldSetFlags() is true. build() ignores a value whose flag is false.
		 */
		private int vid;
		private java.lang.Double lat;
		private java.lang.Double lng;
		private java.lang.Float alt;
		private java.lang.Float spd;
		private java.lang.Float brg;
		private java.lang.Float ang;
		private java.lang.Float hepe;
		private java.lang.Float vepe;
		private float temp;
		private boolean motion;
		private boolean ignition;
		private boolean mainPower;
		private boolean relayState;
		private long ts;

		/** Creates a new Builder */
		private Builder() {
			// A new builder starts with no field flagged as set. Because the schema gives no field
			// a default, build() succeeds only after all 15 fields have been set.
			super(com.gartavia.schemas.Loc_Event.SCHEMA$);
		}

		/**
		 * Creates a Builder by copying an existing Builder.
		 * 
		 * @param other
		 *            The existing Builder to copy.
		 */
		private Builder(com.gartavia.schemas.Loc_Event.Builder other) {
			super(other);
			// Each copied value goes through deepCopy against its own field schema and is then
			// flagged as set, so build() takes it rather than looking for a default.
			if (isValidValue(fields()[0], other.vid)) {
				this.vid = data().deepCopy(fields()[0].schema(), other.vid);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.lat)) {
				this.lat = data().deepCopy(fields()[1].schema(), other.lat);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.lng)) {
				this.lng = data().deepCopy(fields()[2].schema(), other.lng);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.alt)) {
				this.alt = data().deepCopy(fields()[3].schema(), other.alt);
				fieldSetFlags()[3] = true;
			}
			if (isValidValue(fields()[4], other.spd)) {
				this.spd = data().deepCopy(fields()[4].schema(), other.spd);
				fieldSetFlags()[4] = true;
			}
			if (isValidValue(fields()[5], other.brg)) {
				this.brg = data().deepCopy(fields()[5].schema(), other.brg);
				fieldSetFlags()[5] = true;
			}
			if (isValidValue(fields()[6], other.ang)) {
				this.ang = data().deepCopy(fields()[6].schema(), other.ang);
				fieldSetFlags()[6] = true;
			}
			if (isValidValue(fields()[7], other.hepe)) {
				this.hepe = data().deepCopy(fields()[7].schema(), other.hepe);
				fieldSetFlags()[7] = true;
			}
			if (isValidValue(fields()[8], other.vepe)) {
				this.vepe = data().deepCopy(fields()[8].schema(), other.vepe);
				fieldSetFlags()[8] = true;
			}
			if (isValidValue(fields()[9], other.temp)) {
				this.temp = data().deepCopy(fields()[9].schema(), other.temp);
				fieldSetFlags()[9] = true;
			}
			if (isValidValue(fields()[10], other.motion)) {
				this.motion = data().deepCopy(fields()[10].schema(), other.motion);
				fieldSetFlags()[10] = true;
			}
			if (isValidValue(fields()[11], other.ignition)) {
				this.ignition = data().deepCopy(fields()[11].schema(), other.ignition);
				fieldSetFlags()[11] = true;
			}
			if (isValidValue(fields()[12], other.mainPower)) {
				this.mainPower = data().deepCopy(fields()[12].schema(), other.mainPower);
				fieldSetFlags()[12] = true;
			}
			if (isValidValue(fields()[13], other.relayState)) {
				this.relayState = data().deepCopy(fields()[13].schema(), other.relayState);
				fieldSetFlags()[13] = true;
			}
			if (isValidValue(fields()[14], other.ts)) {
				this.ts = data().deepCopy(fields()[14].schema(), other.ts);
				fieldSetFlags()[14] = true;
			}
		}

		/**
		 * Creates a Builder by copying an existing Loc_Event instance
		 * 
		 * @param other
		 *            The existing instance to copy.
		 */
		private Builder(com.gartavia.schemas.Loc_Event other) {
			super(com.gartavia.schemas.Loc_Event.SCHEMA$);
			// Every field passes isValidValue here: primitives are never null, and the other
			// fields' unions admit null. The new builder therefore has all 15 flags set and can
			// build without any further setter calls.
			if (isValidValue(fields()[0], other.vid)) {
				this.vid = data().deepCopy(fields()[0].schema(), other.vid);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.lat)) {
				this.lat = data().deepCopy(fields()[1].schema(), other.lat);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.lng)) {
				this.lng = data().deepCopy(fields()[2].schema(), other.lng);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.alt)) {
				this.alt = data().deepCopy(fields()[3].schema(), other.alt);
				fieldSetFlags()[3] = true;
			}
			if (isValidValue(fields()[4], other.spd)) {
				this.spd = data().deepCopy(fields()[4].schema(), other.spd);
				fieldSetFlags()[4] = true;
			}
			if (isValidValue(fields()[5], other.brg)) {
				this.brg = data().deepCopy(fields()[5].schema(), other.brg);
				fieldSetFlags()[5] = true;
			}
			if (isValidValue(fields()[6], other.ang)) {
				this.ang = data().deepCopy(fields()[6].schema(), other.ang);
				fieldSetFlags()[6] = true;
			}
			if (isValidValue(fields()[7], other.hepe)) {
				this.hepe = data().deepCopy(fields()[7].schema(), other.hepe);
				fieldSetFlags()[7] = true;
			}
			if (isValidValue(fields()[8], other.vepe)) {
				this.vepe = data().deepCopy(fields()[8].schema(), other.vepe);
				fieldSetFlags()[8] = true;
			}
			if (isValidValue(fields()[9], other.temp)) {
				this.temp = data().deepCopy(fields()[9].schema(), other.temp);
				fieldSetFlags()[9] = true;
			}
			if (isValidValue(fields()[10], other.motion)) {
				this.motion = data().deepCopy(fields()[10].schema(), other.motion);
				fieldSetFlags()[10] = true;
			}
			if (isValidValue(fields()[11], other.ignition)) {
				this.ignition = data().deepCopy(fields()[11].schema(), other.ignition);
				fieldSetFlags()[11] = true;
			}
			if (isValidValue(fields()[12], other.mainPower)) {
				this.mainPower = data().deepCopy(fields()[12].schema(), other.mainPower);
				fieldSetFlags()[12] = true;
			}
			if (isValidValue(fields()[13], other.relayState)) {
				this.relayState = data().deepCopy(fields()[13].schema(), other.relayState);
				fieldSetFlags()[13] = true;
			}
			if (isValidValue(fields()[14], other.ts)) {
				this.ts = data().deepCopy(fields()[14].schema(), other.ts);
				fieldSetFlags()[14] = true;
			}
		}

		/**
		 * Gets the value of the 'vid' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Integer getVid() {
			return vid;
		}

		/**
		 * Sets the value of the 'vid' field.
		 * 
		 * @param value
		 *            The value of 'vid'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setVid(int value) {
			// validate rejects null only for fields whose schema does not admit it. An int is
			// never null, so this check cannot fail here.
			validate(fields()[0], value);
			this.vid = value;
			fieldSetFlags()[0] = true;
			return this;
		}

		/**
		 * Checks whether the 'vid' field has been set.
		 * 
		 * @return True if the 'vid' field has been set, false otherwise.
		 */
		public boolean hasVid() {
			return fieldSetFlags()[0];
		}

		/**
		 * Clears the value of the 'vid' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearVid() {
			// Only the flag is reset; the old value stays in the field. build() ignores that value
			// and then fails, because vid has no default.
			fieldSetFlags()[0] = false;
			return this;
		}

		/**
		 * Gets the value of the 'lat' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Double getLat() {
			return lat;
		}

		/**
		 * Sets the value of the 'lat' field.
		 * 
		 * @param value
		 *            The value of 'lat'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setLat(java.lang.Double value) {
			// Null passes validate because lat's schema is a union with null. The flag is still
			// set, so build() yields a record with a null lat instead of failing.
			validate(fields()[1], value);
			this.lat = value;
			fieldSetFlags()[1] = true;
			return this;
		}

		/**
		 * Checks whether the 'lat' field has been set.
		 * 
		 * @return True if the 'lat' field has been set, false otherwise.
		 */
		public boolean hasLat() {
			return fieldSetFlags()[1];
		}

		/**
		 * Clears the value of the 'lat' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearLat() {
			// Both the value and the flag are reset. Since the schema gives lat no default, it
			// must be set again, even to null, before build() can succeed.
			lat = null;
			fieldSetFlags()[1] = false;
			return this;
		}

		/**
		 * Gets the value of the 'lng' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Double getLng() {
			return lng;
		}

		/**
		 * Sets the value of the 'lng' field.
		 * 
		 * @param value
		 *            The value of 'lng'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setLng(java.lang.Double value) {
			validate(fields()[2], value);
			this.lng = value;
			fieldSetFlags()[2] = true;
			return this;
		}

		/**
		 * Checks whether the 'lng' field has been set.
		 * 
		 * @return True if the 'lng' field has been set, false otherwise.
		 */
		public boolean hasLng() {
			return fieldSetFlags()[2];
		}

		/**
		 * Clears the value of the 'lng' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearLng() {
			lng = null;
			fieldSetFlags()[2] = false;
			return this;
		}

		/**
		 * Gets the value of the 'alt' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getAlt() {
			return alt;
		}

		/**
		 * Sets the value of the 'alt' field.
		 * 
		 * @param value
		 *            The value of 'alt'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setAlt(java.lang.Float value) {
			validate(fields()[3], value);
			this.alt = value;
			fieldSetFlags()[3] = true;
			return this;
		}

		/**
		 * Checks whether the 'alt' field has been set.
		 * 
		 * @return True if the 'alt' field has been set, false otherwise.
		 */
		public boolean hasAlt() {
			return fieldSetFlags()[3];
		}

		/**
		 * Clears the value of the 'alt' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearAlt() {
			alt = null;
			fieldSetFlags()[3] = false;
			return this;
		}

		/**
		 * Gets the value of the 'spd' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getSpd() {
			return spd;
		}

		/**
		 * Sets the value of the 'spd' field.
		 * 
		 * @param value
		 *            The value of 'spd'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setSpd(java.lang.Float value) {
			validate(fields()[4], value);
			this.spd = value;
			fieldSetFlags()[4] = true;
			return this;
		}

		/**
		 * Checks whether the 'spd' field has been set.
		 * 
		 * @return True if the 'spd' field has been set, false otherwise.
		 */
		public boolean hasSpd() {
			return fieldSetFlags()[4];
		}

		/**
		 * Clears the value of the 'spd' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearSpd() {
			spd = null;
			fieldSetFlags()[4] = false;
			return this;
		}

		/**
		 * Gets the value of the 'brg' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getBrg() {
			return brg;
		}

		/**
		 * Sets the value of the 'brg' field.
		 * 
		 * @param value
		 *            The value of 'brg'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setBrg(java.lang.Float value) {
			validate(fields()[5], value);
			this.brg = value;
			fieldSetFlags()[5] = true;
			return this;
		}

		/**
		 * Checks whether the 'brg' field has been set.
		 * 
		 * @return True if the 'brg' field has been set, false otherwise.
		 */
		public boolean hasBrg() {
			return fieldSetFlags()[5];
		}

		/**
		 * Clears the value of the 'brg' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearBrg() {
			brg = null;
			fieldSetFlags()[5] = false;
			return this;
		}

		/**
		 * Gets the value of the 'ang' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getAng() {
			return ang;
		}

		/**
		 * Sets the value of the 'ang' field.
		 * 
		 * @param value
		 *            The value of 'ang'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setAng(java.lang.Float value) {
			validate(fields()[6], value);
			this.ang = value;
			fieldSetFlags()[6] = true;
			return this;
		}

		/**
		 * Checks whether the 'ang' field has been set.
		 * 
		 * @return True if the 'ang' field has been set, false otherwise.
		 */
		public boolean hasAng() {
			return fieldSetFlags()[6];
		}

		/**
		 * Clears the value of the 'ang' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearAng() {
			ang = null;
			fieldSetFlags()[6] = false;
			return this;
		}

		/**
		 * Gets the value of the 'hepe' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getHepe() {
			return hepe;
		}

		/**
		 * Sets the value of the 'hepe' field.
		 * 
		 * @param value
		 *            The value of 'hepe'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setHepe(java.lang.Float value) {
			validate(fields()[7], value);
			this.hepe = value;
			fieldSetFlags()[7] = true;
			return this;
		}

		/**
		 * Checks whether the 'hepe' field has been set.
		 * 
		 * @return True if the 'hepe' field has been set, false otherwise.
		 */
		public boolean hasHepe() {
			return fieldSetFlags()[7];
		}

		/**
		 * Clears the value of the 'hepe' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearHepe() {
			hepe = null;
			fieldSetFlags()[7] = false;
			return this;
		}

		/**
		 * Gets the value of the 'vepe' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getVepe() {
			return vepe;
		}

		/**
		 * Sets the value of the 'vepe' field.
		 * 
		 * @param value
		 *            The value of 'vepe'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setVepe(java.lang.Float value) {
			validate(fields()[8], value);
			this.vepe = value;
			fieldSetFlags()[8] = true;
			return this;
		}

		/**
		 * Checks whether the 'vepe' field has been set.
		 * 
		 * @return True if the 'vepe' field has been set, false otherwise.
		 */
		public boolean hasVepe() {
			return fieldSetFlags()[8];
		}

		/**
		 * Clears the value of the 'vepe' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearVepe() {
			vepe = null;
			fieldSetFlags()[8] = false;
			return this;
		}

		/**
		 * Gets the value of the 'temp' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Float getTemp() {
			return temp;
		}

		/**
		 * Sets the value of the 'temp' field.
		 * 
		 * @param value
		 *            The value of 'temp'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setTemp(float value) {
			// Boxed for validate, which cannot reject it because a float is never null.
			validate(fields()[9], value);
			this.temp = value;
			fieldSetFlags()[9] = true;
			return this;
		}

		/**
		 * Checks whether the 'temp' field has been set.
		 * 
		 * @return True if the 'temp' field has been set, false otherwise.
		 */
		public boolean hasTemp() {
			return fieldSetFlags()[9];
		}

		/**
		 * Clears the value of the 'temp' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearTemp() {
			// Only the flag is reset; the stale float stays until the next setTemp but is ignored
			// by build().
			fieldSetFlags()[9] = false;
			return this;
		}

		/**
		 * Autoboxed from the primitive field, so never null, even when the flag is false.
		 */
		public java.lang.Boolean getMotion() {
			return motion;
		}

		public com.gartavia.schemas.Loc_Event.Builder setMotion(boolean value) {
			validate(fields()[10], value);
			this.motion = value;
			fieldSetFlags()[10] = true;
			return this;
		}

		public boolean hasMotion() {
			return fieldSetFlags()[10];
		}

		/**
		 * Only the flag is reset. build() will fail until setMotion is called again, since motion
		 * has no default.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearMotion() {
			fieldSetFlags()[10] = false;
			return this;
		}

		public java.lang.Boolean getIgnition() {
			return ignition;
		}

		public com.gartavia.schemas.Loc_Event.Builder setIgnition(boolean value) {
			validate(fields()[11], value);
			this.ignition = value;
			fieldSetFlags()[11] = true;
			return this;
		}

		public boolean hasIgnition() {
			return fieldSetFlags()[11];
		}

		public com.gartavia.schemas.Loc_Event.Builder clearIgnition() {
			fieldSetFlags()[11] = false;
			return this;
		}

		public java.lang.Boolean getMainPower() {
			return mainPower;
		}

		public com.gartavia.schemas.Loc_Event.Builder setMainPower(boolean value) {
			validate(fields()[12], value);
			this.mainPower = value;
			fieldSetFlags()[12] = true;
			return this;
		}

		public boolean hasMainPower() {
			return fieldSetFlags()[12];
		}

		public com.gartavia.schemas.Loc_Event.Builder clearMainPower() {
			fieldSetFlags()[12] = false;
			return this;
		}

		public java.lang.Boolean getRelayState() {
			return relayState;
		}

		public com.gartavia.schemas.Loc_Event.Builder setRelayState(boolean value) {
			validate(fields()[13], value);
			this.relayState = value;
			fieldSetFlags()[13] = true;
			return this;
		}

		public boolean hasRelayState() {
			return fieldSetFlags()[13];
		}

		public com.gartavia.schemas.Loc_Event.Builder clearRelayState() {
			fieldSetFlags()[13] = false;
			return this;
		}

		/**
		 * Gets the value of the 'ts' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Long getTs() {
			return ts;
		}

		/**
		 * Sets the value of the 'ts' field.
		 * 
		 * @param value
		 *            The value of 'ts'.
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder setTs(long value) {
			validate(fields()[14], value);
			this.ts = value;
			fieldSetFlags()[14] = true;
			return this;
		}

		/**
		 * Checks whether the 'ts' field has been set.
		 * 
		 * @return True if the 'ts' field has been set, false otherwise.
		 */
		public boolean hasTs() {
			return fieldSetFlags()[14];
		}

		/**
		 * Clears the value of the 'ts' field.
		 * 
		 * @return This builder.
		 */
		public com.gartavia.schemas.Loc_Event.Builder clearTs() {
			fieldSetFlags()[14] = false;
			return this;
		}

		/**
		 * Build copies each field whose flag is set and asks for the schema default for any other
		 * field. Because no field has a default, any unset field makes defaultValue throw.
		 */
		@Override
		public Loc_Event build() {
			// Every failure in this block, whether a missing default, a failed cast or a
			// NullPointerException from unboxing a null default into a primitive, is rethrown as
			// AvroRuntimeException with the cause attached.
			try {
				// The no-argument constructor leaves fields at 0, false or null; every one of them
				// is assigned below, so none of those initial values survives.
				Loc_Event record = new Loc_Event();
				record.vid = fieldSetFlags()[0] ? this.vid : (java.lang.Integer) defaultValue(fields()[0]);
				record.lat = fieldSetFlags()[1] ? this.lat : (java.lang.Double) defaultValue(fields()[1]);
				record.lng = fieldSetFlags()[2] ? this.lng : (java.lang.Double) defaultValue(fields()[2]);
				record.alt = fieldSetFlags()[3] ? this.alt : (java.lang.Float) defaultValue(fields()[3]);
				record.spd = fieldSetFlags()[4] ? this.spd : (java.lang.Float) defaultValue(fields()[4]);
				record.brg = fieldSetFlags()[5] ? this.brg : (java.lang.Float) defaultValue(fields()[5]);
				record.ang = fieldSetFlags()[6] ? this.ang : (java.lang.Float) defaultValue(fields()[6]);
				record.hepe = fieldSetFlags()[7] ? this.hepe : (java.lang.Float) defaultValue(fields()[7]);
				record.vepe = fieldSetFlags()[8] ? this.vepe : (java.lang.Float) defaultValue(fields()[8]);
				record.temp = fieldSetFlags()[9] ? this.temp : (java.lang.Float) defaultValue(fields()[9]);
				record.motion = fieldSetFlags()[10] ? this.motion : (java.lang.Boolean) defaultValue(fields()[10]);
				record.ignition = fieldSetFlags()[11] ? this.ignition : (java.lang.Boolean) defaultValue(fields()[11]);
				record.mainPower = fieldSetFlags()[12] ? this.mainPower : (java.lang.Boolean) defaultValue(fields()[12]);
				// relayState has index 13, matching its position in SCHEMA$.
				record.relayState = fieldSetFlags()[13] ? this.relayState
						: (java.lang.Boolean) defaultValue(fields()[13]);
				record.ts = fieldSetFlags()[14] ? this.ts : (java.lang.Long) defaultValue(fields()[14]);
				return record;
			} catch (Exception e) {
				throw new org.apache.avro.AvroRuntimeException(e);
			}
		}
	}

	/**
	 * One writer bound to SCHEMA$ is shared by every instance, so writeExternal always encodes
	 * with this class's schema, whatever schema the record was originally read with.
	 */
	private static final org.apache.avro.io.DatumWriter WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(
			SCHEMA$);

	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		// Encodes the fields in schema order in Avro binary form onto the object stream. No field
		// names or schema are written, so the reader must decode with exactly the same schema.
		WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
	}

	/**
	 * One reader bound to SCHEMA$ is shared by every instance, with no separate writer schema.
	 * Data written with a different field order or field set cannot be resolved here.
	 */
	private static final org.apache.avro.io.DatumReader READER$ = new org.apache.avro.specific.SpecificDatumReader(
			SCHEMA$);

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException {
		// Decodes straight into this instance through put, overwriting all 15 fields in schema
		// order. A stream written with another schema decodes into the wrong fields or fails
		// partway, leaving the record partly overwritten.
		READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
	}

}
