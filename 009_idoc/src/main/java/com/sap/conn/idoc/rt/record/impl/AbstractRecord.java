/*
 * Stores a fixed-layout record in one shared char buffer, where each field occupies the slice that
 * its metadata gives by offset and length; object-valued fields are kept in a separate array.
 * Typed getters and setters convert between Java values and the buffer text through the private
 * encode and decode helpers. A per-field flag bit marks fields that are still uninitialized, and
 * successful writes clear it. The constructor requires locked metadata and sizes the buffers
 * through ensureBufferCapacity, which fills new space through initializeRow. Copying paths
 * deep-copy nested records and byte arrays, and further helpers export names and values into
 * string arrays or render a tabular debug view.
 */
package com.sap.conn.idoc.rt.record.impl;

import com.sap.conn.idoc.IDocConversionException;
import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocRecord;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.rt.DefaultIDocFieldMetaData;
import com.sap.conn.idoc.rt.DefaultIDocRuntime;
import com.sap.conn.idoc.rt.record.ExtendedFieldMetaData;
import com.sap.conn.idoc.rt.record.MetaDataBase;
import com.sap.conn.idoc.rt.record.Record;
import com.sap.conn.idoc.rt.record.RecordMetaData;
import com.sap.conn.idoc.rt.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Internal default implementation of {@link Record}.
 * 
 * @see Record
 */
public abstract class AbstractRecord implements Record, Serializable, Cloneable {

	static final long serialVersionUID = 3013L;

	/**
	 * Bit values for recType. toString tests them with a bitwise AND in the order TABLE,
	 * STRUCTURE, REQUEST, RESPONSE, PARAMETER, so only the first matching label is printed.
	 */
	protected static final byte PARAMETER = 1;
	protected static final byte STRUCTURE = 2;
	protected static final byte TABLE = 4;
	protected static final byte SEGMENT = 8;
	protected static final byte REQUEST = 16;
	protected static final byte RESPONSE = 32;

	/**
	 * Set again by the protected constructor from its int argument, so this default matters only
	 * until construction completes.
	 */
	protected byte recType = PARAMETER;

	public static final int UNINITIALIZED_PARAMETER = 1;

	/**
	 * After construction this is always an AbstractMetaData, because RecordMetaData input is
	 * wrapped. Its per-field parallel arrays (type, name, boffset, blength, oindex, decimals,
	 * extendedFieldMetaData) drive every field access in this class.
	 */
	protected AbstractMetaData metaData;

	/**
	 * Flat buffer holding every text field side by side; field i spans boffset[i] up to boffset[i]
	 * + blength[i]. ensureBufferCapacity keeps its length at least rowLength, and it may be longer
	 * after metadata shrinks.
	 */
	protected char[] data;
	/**
	 * Object slots sized by numOdata. A field of type 17 reaches its nested AbstractRecord here
	 * through oindex. Entries handled elsewhere in this class are records, strings and byte
	 * arrays; any other type is only traced.
	 */
	protected Object[] odata;
	/**
	 * One byte per field. Bit 1 set means the field counts as uninitialized, and every successful
	 * setter clears it. Newly allocated entries are zero, which reads as initialized.
	 */
	protected byte[] flags;
	/**
	 * End of the last field's slice, computed as boffset + blength of the final field. It bounds
	 * the character loops in equals, hashCode and the bulk copy.
	 */
	protected int rowLength;
	/**
	 * Set by setters and copyFrom. checkIfInitialized reads it on nested records to treat a
	 * touched child as initialized even when its flags say otherwise.
	 */
	protected boolean modified;

	/**
	 * Lookup table used by setValue(int, byte[]) to render each byte as two uppercase hex digits.
	 */
	protected static final char[] HEX = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * One formatter per thread, because SimpleDateFormat keeps mutable parse state. Strict mode
	 * makes impossible values such as month 13 fail instead of rolling over, so the fallback
	 * parser or the conversion exception is reached.
	 */
	protected final static ThreadLocal<SimpleDateFormat> daterfc = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
			sdf.setLenient(false);
			return sdf;
		}
	};

	/**
	 * ISO-style date form that decodeDATE tries after the compact form fails.
	 */
	protected final static ThreadLocal<SimpleDateFormat> dateiso = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			sdf.setLenient(false);
			return sdf;
		}
	};

	/**
	 * Compact time form used both to parse and to format. decodeTIME switches it to lenient
	 * briefly for the hour-24 case and restores strict mode in a finally block, because the
	 * instance is shared by every later call on the same thread.
	 */
	protected final static ThreadLocal<SimpleDateFormat> timerfc = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.ENGLISH);
			sdf.setLenient(false);
			return sdf;
		}
	};

	/**
	 * Colon-separated time form that decodeTIME tries after the compact form fails.
	 */
	protected final static ThreadLocal<SimpleDateFormat> timeiso = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
			sdf.setLenient(false);
			return sdf;
		}
	};

	/**
	 * Package-private shortcut that tags the record as PARAMETER.
	 */
	AbstractRecord(MetaDataBase metaData) {
		this(PARAMETER, metaData);
	}

	/**
	 * Validates and adopts the metadata, then allocates buffers sized from it. recType is narrowed
	 * to a byte, so only values up to 127 keep their bits; all the flag constants defined above
	 * fit.
	 */
	protected AbstractRecord(int recType, MetaDataBase metaData) {
		// Shared empty arrays give ensureBufferCapacity something non-null to measure. flags
		// especially must not be null, since its length is read there without a check.
		this.data = DefaultIDocRuntime.EMPTY_CHAR_ARRAY;
		this.odata = DefaultIDocRuntime.EMPTY_OBJ_ARRAY;
		this.flags = DefaultIDocRuntime.EMPTY_BYTE_ARRAY;
		this.rowLength = 0;
		this.modified = false;
		if (metaData == null) {
			throw new IllegalArgumentException("metaData equals null is passed into Record");
		}
		// Only locked metadata is accepted, because the buffer layout computed below assumes that
		// offsets and lengths no longer change.
		if (!metaData.isLocked()) {
			throw new IllegalArgumentException("The metaData is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");			
		}
		// AbstractMetaData is used as is, so records built from one instance share it. Other
		// RecordMetaData is wrapped so that the field arrays this class indexes are available.
		if (metaData instanceof AbstractMetaData) {
			this.metaData = (AbstractMetaData) metaData;
		}
		else if (metaData instanceof RecordMetaData) {
			this.metaData = new DefaultRecordMetaData((RecordMetaData) metaData);
		}
		else {
			throw new IllegalArgumentException(new StringBuilder(150)
					.append("The metaData is neither an instance of JCoRecordMetaData nor of JCoListMetaData. ")
					.append(metaData.getClass().getName()).append(" is passed into Record")
					.toString());
		}
		this.recType = (byte) recType;
		// Allocates data and odata, blank- or zero-fills the text through initializeRow, and
		// creates one flag byte per field.
		ensureBufferCapacity();
	}

	/**
	 * Builds fresh, initialized buffers for the source's metadata, then overwrites them with the
	 * source's content through copyContent.
	 */
	protected AbstractRecord(AbstractRecord value) {
		this(value.getBaseMetaData());
		copyContent(value);
	}

	/**
	 * super.clone copies field references, so the clone would share the data and odata arrays with
	 * this record. copyContent replaces them with copies, and nested records are cloned
	 * recursively.
	 */
	public Object clone() {
		try {
			final AbstractRecord obj = (AbstractRecord) super.clone();
			obj.copyContent(this);
			return obj;
		}
		catch (CloneNotSupportedException ex) {
			// actually can not happen
		}
		// Reached only if super.clone throws, which the Cloneable declaration on this class
		// prevents.
		return null;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AbstractRecord)) {
			return false;
		}
		final AbstractRecord rec = (AbstractRecord) obj;

		if (!metaData.equals(rec.metaData)) {
			return false;
		}

		if (recType != rec.recType) {
			return false;
		}

		if (metaData.numOdata != rec.metaData.numOdata) {
			return false;
		}
		if (metaData.tabLength[1] != rec.metaData.tabLength[1]) {
			return false;
		}
		if (metaData.tabLength[0] != rec.metaData.tabLength[0]) {
			return false;
		}

		// Safe to index rec.data up to this record's rowLength, because equal metadata implies the
		// same layout and therefore the same row length.
		for (int i = 0; i < rowLength; i++) {
			if (data[i] != rec.data[i]) {
				return false;
			}
		}

		final int size = metaData.numOdata;
		for (int i = 0; i < size; i++) {
			// A slot counts as equal when both sides are null. When only one side is null the
			// records differ.
			if ((odata[i] != null) || (rec.odata[i] != null)) {
				if (((odata[i] == null) && (rec.odata[i] != null))
						|| ((odata[i] != null) && (rec.odata[i] == null))) {
					return false;
				}
				if (odata[i] instanceof AbstractRecord || odata[i] instanceof String) {
					if (!(odata[i].equals(rec.odata[i]))) {
						return false;
					}
				} else if (odata[i] instanceof byte[]) {
					if (!Arrays.equals((byte[]) odata[i], (byte[]) rec.odata[i])) {
						return false;
					}
				} else if (odata[i] != null) {
					// Unknown object types are traced as critical but do not make the records
					// unequal; the loop moves on to the next slot.
					Trace.fireTraceCritical(new StringBuilder(128)
							.append("[IDocAPI] AbstractRecord.equals() detected an unknown object type inside IDocRecord: ")
							.append(odata[i].getClass().getName()).toString());
				}
			}
		}

		return true;
	}

	/**
	 * Returns the hash code for the current {@link Record}.
	 * 
	 * @return hash code for the {@link Record}
	 */
	@Override
	public int hashCode() {
		// Starts from the metadata hash and folds in each buffer character with multiplier 31,
		// then each non-null object slot. For example, metadata hash h and data "AB" give (31*h +
		// 65)*31 + 66. Byte arrays are hashed by content so that the result matches equals.
		int hashcode = getBaseMetaData().hashCode();

		for (int i = 0; i < rowLength; i++) {
			hashcode = (31 * hashcode) + data[i];
		}

		final int size = metaData.numOdata;
		for (int i = 0; i < size; i++) {
			if (odata[i] instanceof byte[]) {
				hashcode = (31 * hashcode) + Arrays.hashCode((byte[]) odata[i]);
			} else if (odata[i] != null) {
				hashcode = (31 * hashcode) + odata[i].hashCode();
			}
		}

		return hashcode;
	}

	protected int getObjectId() {
		// Identity-based and independent of content, so two equal records normally get different
		// ids.
		return System.identityHashCode(this);
	}

	/**
	 * Overwrites recType and modified from src. data is cloned only when this record's rowLength
	 * is positive. odata is rebuilt slot by slot, cloning nested records and byte arrays while
	 * sharing strings and other objects. flags and rowLength are not touched here.
	 */
	public void copyContent(AbstractRecord src) {
		this.recType = src.recType;
		this.modified = src.modified;

		if ((this.rowLength > 0) && (src.data != null)) {
			this.data = src.data.clone();
		}
		if ((src.odata != null) && (src.odata.length > 0)) {
			this.odata = new Object[src.odata.length];
			for (int i = 0; i < this.odata.length; i++) {
				Object o = src.odata[i];
				if (o != null) {
					if (o instanceof AbstractRecord) {
						o = ((AbstractRecord) o).clone();
					} else if (o instanceof byte[]) {
						o = ((byte[]) o).clone();
					}
				}
				this.odata[i] = o;
			}
		}
	}

	/**
	 * Builds, but does not throw, an exception for reading field index as to_type. The message
	 * names the field and its type string from AbstractMetaData.
	 */
	protected IDocConversionException createConversionException(int index, String to_type) {
		return new IDocConversionException((IDocRecord) this, this.metaData.name[index],
				new StringBuilder(200).append("Cannot convert field ")
						.append(this.metaData.name[index]).append(" of type ")
						.append(AbstractMetaData.getJCOTypeString(this.metaData.type[index]))
						.append(" to type ").append(to_type).toString());
	}

	/**
	 * Variant for writing a from_type value into field index. The offending value is quoted in the
	 * message only when it is non-null, which is why setters that convert numbers pass null.
	 */
	protected IDocConversionException createConversionException(int index, String from_type,
			String value) {
		if (value != null) {
			return new IDocConversionException((IDocRecord) this, this.metaData.name[index],
					new StringBuilder(200).append("Cannot convert the value '").append(value)
							.append("' from type ").append(from_type).append(" to type ")
							.append(AbstractMetaData.getJCOTypeString(this.metaData.type[index]))
							.append(" at field ").append(this.metaData.name[index]).toString());
		} else {
			return new IDocConversionException((IDocRecord) this, this.metaData.name[index],
					new StringBuilder(200).append("Cannot convert a value from type ")
							.append(from_type).append(" to type ")
							.append(AbstractMetaData.getJCOTypeString(this.metaData.type[index]))
							.append(" at field ").append(this.metaData.name[index]).toString());
		}
	}

	public int indexOf(String fieldName) throws IDocFieldNotFoundException {
		try {
			// Rewraps the metadata's lookup failure so that the exception carries this record and
			// names its recName.
			return this.metaData.indexOf(fieldName);
		} catch (final IDocFieldNotFoundException exc) {
			throw new IDocFieldNotFoundException((IDocRecord) this, fieldName,
					new StringBuilder(100).append("Field \"").append(fieldName)
							.append("\" is not a member of IDocRecord \"")
							.append(this.metaData.recName).append("\".").toString());
		}
	}

	/**
	 * The first pass clears the uninitialized bit of every type 99 field, and of every type 17
	 * field whose nested record reports initialized or modified; this mutates flags as a side
	 * effect. The second pass runs only if nothing was found yet, and stops at the first field
	 * whose bit is clear. The result is true when at least one field counts as initialized.
	 */
	protected final boolean checkIfInitialized() {
		boolean isInitialized = false;
		for (int i = 0; i < metaData.numFields; i++) {
			switch (metaData.type[i]) {
			case 17: {
				final AbstractRecord rec = (AbstractRecord) odata[metaData.oindex[i]];
				if (rec.checkIfInitialized() || rec.modified) {
					flags[i] &= ~1;
					isInitialized = true;
				}
				break;
			}
			case 99:
				flags[i] &= ~1;
				isInitialized = true;
				break;
			}
		}

		for (int i = 0; (i < metaData.numFields) && (!isInitialized); i++) {
			isInitialized = ((flags[i] & 1) == 0);
		}
		return isInitialized;
	}

	/**
	 * This method supports extended subclasses by providing the means to
	 * provide default values.
	 * 
	 * @param index
	 *            Index of the field the default value should be computed for
	 * @return Default value represented as String that will be assigned to
	 *         field.
	 */
	protected String getDefaultValue(int index) {
		// Hook for subclasses. A non-null result is written left-aligned into the field by
		// initializeRow, truncated to the field length, over the fill character.
		return null;
	}

	/**
	 * Types 0, 17, 99, 29 and 30 are blank-filled, and types 1, 3 and 6 are filled with '0'; other
	 * types keep whatever the buffer holds. A default value overwrites the start of the slice, so
	 * "12" on a type 6 field of length 5 yields "12000". Types 17, 99, 29 and 30 ignore defaults.
	 */
	protected void initializeRow() {
		String defval = null;

		for (int ifield = 0; ifield < metaData.numFields; ifield++) {
			final int itype = metaData.type[ifield];
			defval = getDefaultValue(ifield); // no default value available in basic functionality

			// For types 17, 99, 29 and 30 only the fill is applied; the default-value branch below
			// is limited to type 0.
			if ((itype == 0) || (itype == 17) || (itype == 99)
					|| (itype == 29) || (itype == 30)) {
				final int istart = metaData.boffset[ifield];
				final int iend = istart + metaData.blength[ifield];

				for (int i = istart; i < iend; i++) {
					data[i] = ' ';
				}

				if ((itype == 0) && (defval != null)) {
					int ioffset = metaData.boffset[ifield];
					final int ilength = Math.min(metaData.blength[ifield], defval.length());
					defval.getChars(0, ilength, data, ioffset);
				}
			} else if ((itype == 1) || (itype == 3) || (itype == 6)) {
				final int istart = metaData.boffset[ifield];
				final int iend = istart + metaData.blength[ifield];

				for (int i = istart; i < iend; i++) {
					data[i] = '0';
				}

				if (defval != null) {
					int ioffset = metaData.boffset[ifield];
					final int ilength = Math.min(metaData.blength[ifield], defval.length());
					defval.getChars(0, ilength, data, ioffset);
				}
			}
		}
	}

	/**
	 * Recomputes rowLength from the last field, assuming it ends furthest right. Arrays are only
	 * ever grown, never shrunk. Every encode helper calls this before writing, so a write never
	 * lands beyond the buffer.
	 */
	protected void ensureBufferCapacity() {
		Object[] old_odata = null;
		char[] old_data = null;
		boolean should_init = false;
		if (metaData.numFields > 0) {
			rowLength = metaData.boffset[metaData.numFields - 1]
					+ metaData.blength[metaData.numFields - 1];
		}

		// Growing either array sets should_init, so a larger odata alone also reruns initializeRow
		// over data before the old content is restored.
		if ((odata == null) || (odata.length < metaData.numOdata)) {
			if ((odata != null) && (odata.length > 0)) {
				old_odata = odata;
			}
			odata = new Object[metaData.numOdata];
			should_init = true;
		}
		if ((data == null) || (data.length < rowLength)) {
			if ((data != null) && (data.length > 0)) {
				old_data = data;
			}
			data = new char[rowLength];
			should_init = true;
		}
		// initializeRow runs on the enlarged buffer first, and the old contents are then copied
		// back over its start. As a result, only newly added positions keep the fresh fill while
		// existing field values survive.
		if (should_init) {
			initializeRow();
			if ((old_data != null) && (old_data.length > 0)) {
				System.arraycopy(old_data, 0, data, 0, old_data.length);
			}
			if ((old_odata != null) && (old_odata.length > 0)) {
				System.arraycopy(old_odata, 0, odata, 0, old_odata.length);
			}
		}
		// New flag bytes start at zero, so fields added by a metadata change count as initialized.
		if (flags.length < metaData.numFields) {
			final byte[] newFlags = new byte[metaData.numFields];

			if (flags.length > 0) {
				System.arraycopy(flags, 0, newFlags, 0, flags.length);
			}
			flags = newFlags;
		}
	}

	/**
	 * Returns the live buffer, not a copy; writes through it change this record directly. Its
	 * length may exceed getRawBufferLength.
	 */
	protected char[] getRawBuffer() {
		return data;
	}

	protected int getRawBufferLength() {
		return rowLength;
	}

	/**
	 * Resets only the text buffer. Object slots, flags and the modified marker keep their current
	 * values.
	 */
	public void clear() {
		initializeRow();
	}

	/**
	 * Accepts only AbstractRecord instances; any other Record fails the cast with
	 * ClassCastException before the null check. Returns the number of fields copied, and 0 for a
	 * null or field-less source.
	 */
	public int copyFrom(Record sourceRecord) {
		final AbstractRecord source = (AbstractRecord) sourceRecord;
		if ((source == null) || (source.metaData == null) || (source.metaData.numFields == 0)) {
			return 0;
		}

		int n = 0;

		// The fast path applies when both records have the same field count and either share the
		// metadata instance or agree on type, name, offset and length for every field.
		if (source.metaData.numFields == metaData.numFields) {
			boolean metadata_equals = true;

			if (source.metaData != metaData) {
				for (int i = 0; i < source.metaData.numFields; i++) {
					if ((source.metaData.type[i] != metaData.type[i])
							|| !source.metaData.name[i].equals(metaData.name[i])
							|| (source.metaData.boffset[i] != metaData.boffset[i])
							|| (source.metaData.blength[i] != metaData.blength[i])) {

						metadata_equals = false;
						break;
					}
				}
			}

			if (metadata_equals) {
				int src_idx, dst_idx, count;

				ensureBufferCapacity();

				// Bulk-copies source.rowLength characters starting at the first field's offset,
				// which is valid because the layouts match.
				if (rowLength > 0) {
					System.arraycopy(source.data, source.metaData.boffset[0], data,
							metaData.boffset[0], source.rowLength);
				}
				// Source slots that are null leave the destination slot unchanged rather than
				// clearing it. Strings are shared, while records and byte arrays are duplicated.
				for (dst_idx = 0, src_idx = 0, count = metaData.numOdata; dst_idx < count; dst_idx++, src_idx++) {
					if (source.odata[src_idx] != null) {
						if ((source.odata[src_idx] instanceof String)) {
							odata[dst_idx] = source.odata[src_idx];
						} else if (source.odata[src_idx] instanceof AbstractRecord) {
							odata[dst_idx] = ((AbstractRecord) source.odata[src_idx]).clone();
						} else if (source.odata[src_idx] instanceof byte[]) {
							odata[dst_idx] = ((byte[]) source.odata[src_idx]).clone();
						} else {
							Trace.fireTraceCritical(new StringBuilder(120)
									.append("[IDocAPI] IDocRecord.copyFrom() detected an unknown type ")
									.append(source.odata[src_idx].getClass().getName())
									.append(" in ").append(metaData.recName).toString());
						}
					}
				}
				// Mirrors the source's uninitialized bit field by field, so the copy reports the
				// same isInitialized results.
				for (int i = 0; i < metaData.numFields; i++) {
					if ((source.flags[i] & 1) != 0) {
						flags[i] |= 1;
					} else {
						flags[i] &= ~1;
					}
				}
				modified = true;
				return metaData.numFields;
			}
		}

		boolean modified_save = modified;
		char[] data_save = null;
		Object[] odata_save = null;
		byte[] flags_save = null;
		int i, j, itype, ioffset, ilength, jlength, joffset;
		// index[i] holds the first destination field with the same name and type as source field
		// i, or -1 when there is none; n counts the matches. Fields that differ only in offset or
		// length still match, and their values are re-encoded below.
		int[] index = new int[source.metaData.numFields];

		try {
			for (i = 0, n = 0; i < source.metaData.numFields; i++) {
				index[i] = -1;
				for (j = 0; j < metaData.numFields; j++) {
					if ((source.metaData.type[i] == metaData.type[j])
							&& (source.metaData.name[i].equals(metaData.name[j]))) {

						index[i] = j;
						n++;
						break;
					}
				}
			}

			if (n == 0) {
				// With no matching field nothing is snapshotted or written.
				return n;
			}

			// Snapshots are taken before ensureBufferCapacity, which may replace the arrays. Any
			// Throwable during the copy then restores data, odata, flags and modified, and 0 is
			// returned instead of the match count n, as no field was copied.
			if (flags != null) {
				flags_save = new byte[flags.length];
				System.arraycopy(flags, 0, flags_save, 0, flags.length);
			}
			if (data != null) {
				data_save = new char[data.length];
				System.arraycopy(data, 0, data_save, 0, data.length);
			}
			if (odata != null) {
				odata_save = new Object[odata.length];
				System.arraycopy(odata, 0, odata_save, 0, odata.length);
			}

			ensureBufferCapacity();

			// Each matched pair is copied according to the source field's type, and raw copies are
			// limited to the shorter of the two lengths.
			for (i = 0; i < source.metaData.numFields; i++) {
				if ((j = index[i]) < 0) {
					continue;
				}

				itype = source.metaData.type[i];
				ioffset = source.metaData.boffset[i];
				ilength = source.metaData.blength[i];
				joffset = metaData.boffset[j];
				jlength = metaData.blength[j];
				ilength = Math.min(ilength, jlength);

				if ((source.flags[i] & 1) != 0) {
					flags[j] |= 1;
				} else {
					flags[j] &= ~1;
				}

				switch (itype) {
				// Text is copied, truncated and blank-padded: "ABC" from a length 3 field becomes
				// "ABC  " in a length 5 field and "AB" in a length 2 field.
				case 0:
					System.arraycopy(source.data, ioffset, data, joffset, ilength);
					for (int k = ilength; k < jlength; k++) {
						data[joffset + k] = ' ';
					}
					break;
				// Routed through the typed reader and setValue(int, Object) instead of a raw copy.
				// Any exception raised there is caught below, which restores the snapshots and
				// returns 0.
				case 2:
					setValue(j, source.getBigDecimal(i));
					break;
				// Padded with '\0' rather than blanks.
				case 4:
					System.arraycopy(source.data, ioffset, data, joffset, ilength);
					for (int k = ilength; k < jlength; k++) {
						data[joffset + k] = '\0';
					}
					break;
				// The trimmed digit string is re-encoded for the destination width, so "00042"
				// from a width 5 field becomes "0000042" in a width 7 field. A blank source yields
				// "", which setValue turns into an all-zero field.
				case 6:
					setValue(j, source.decodeNUM(i));
					break;
				// Converted through getValue and setValue(int, Object); any exception ends in the
				// restoring catch block.
				case 29:
				case 30:
					setValue(j, source.getValue(i));
					break;
				// Raw copy of the shorter length with no padding, so a longer destination keeps
				// its old trailing characters.
				default:
					System.arraycopy(source.data, ioffset, data, joffset, ilength);
					break;
				}
			}
			modified = true;
		} catch (final Throwable t) {
			data = data_save;
			odata = odata_save;
			flags = flags_save;
			modified = modified_save;
			n = 0;
		}

		return n;
	}

	/**
	 * Gets the number of fields in this {@link Record}.
	 * 
	 * @return the number of fields in this {@link Record}
	 */
	public int getFieldCount() {
		return metaData.numFields;
	}

	/**
	 * Gets the {@link MetaDataBase} object which specifies this
	 * {@link Record}'s structure.
	 * 
	 * @return this record's {@link MetaDataBase}
	 */
	public MetaDataBase getBaseMetaData() {
		return metaData;
	}

	/**
	 * Maps type 0 to trimmed text, types 1 and 3 to a Date (null when the field is empty), and
	 * type 6 to its digit string. Other types throw the unchecked IDocRuntimeException wrapping
	 * the conversion exception, even though the method also declares the checked exception.
	 */
	public Object getValue(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];

		switch (itype) {
		case 0:
			return decodeCHAR(index);

		case 1:
			return decodeDATE(index);

		case 3:
			return decodeTIME(index);

		case 6:
			return decodeNUM(index);

		default:
			throw new IDocRuntimeException(createConversionException(index, "java.lang.Object"));
		}
	}

	/**
	 * Reads any field type as text with trailing blanks removed; no type check is made.
	 */
	public String getString(int index) {
		metaData.checkIndex(index);

		return decodeCHAR(index);
	}

	/**
	 * Only type 0 converts. A blank field returns ' ', one visible character is returned as is,
	 * and anything longer, such as "AB", raises a conversion exception.
	 */
	public char getChar(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			final String value = decodeCHAR(index);
			if ((value == null) || (value.length() == 0)) {
				return ' ';
			}
			if (value.length() == 1) {
				return value.charAt(0);
			}
			conversion_error = true;
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "char");
		}

		return ' ';
	}

	/**
	 * Only fields of length 1 or less convert. Non-character types go through getShort and must
	 * survive the narrowing cast. Types 0 and 29 go through getChar, and the char must equal its
	 * byte cast, so 'A' returns 65 while a char above 127 fails.
	 */
	public byte getByte(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		if (metaData.blength[index] <= 1) {
			final int itype = metaData.type[index];
			if ((itype != 0) && (itype != 29)) {
				final short value = getShort(index);
				final byte casted_value = (byte) value;
				if (casted_value == value) {
					return casted_value;
				}
			} else {
				final char c = getChar(index);
				final byte b = (byte) c;
				if (b == c) {
					return b;
				}

			}
		}
		throw createConversionException(index, "byte");
	}

	/**
	 * Same as {@link #getByte(int)}, but accesses the field value using the
	 * field's name.
	 * 
	 * @param fieldName
	 *            a field's name which is a member of this record metadata.
	 * @return field value as type byte
	 * 
	 * @exception IDocFieldNotFoundException
	 *                if the field was not found
	 * @exception IDocConversionException
	 *                if conversion error occurs
	 */
	public final byte getByte(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getByte(indexOf(fieldName));
	}

	/**
	 * Delegates to getDouble and narrows the result, which can lose precision and becomes infinite
	 * beyond float range.
	 */
	public float getFloat(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		return (float) getDouble(index);
	}

	/**
	 * Same as {@link #getFloat(int)}, but accesses the field value using the
	 * field's name.
	 * 
	 * @param fieldName
	 *            a field's name which is a member of this record metadata.
	 * @return field value as type float
	 * 
	 * @exception IDocFieldNotFoundException
	 *                if the field was not found
	 * @exception IDocConversionException
	 *                if conversion error occurs
	 */
	public final float getFloat(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getFloat(indexOf(fieldName));
	}

	/**
	 * Type 0 text is normalized by decodeNUMBER, so "  42- " parses as -42 and a blank field as 0.
	 * Type 6 uses the trailing-trimmed text, so a blank field gives "" and fails. A value outside
	 * the short range also fails parsing and becomes a conversion exception.
	 */
	public short getShort(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return Short.parseShort(decodeNUMBER(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else if (itype == 6) {
			try {
				return Short.parseShort(decodeNUM(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "short");
		}

		return 0;
	}

	/**
	 * Same conversion rules as getShort, with int range.
	 */
	public int getInt(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return Integer.parseInt(decodeNUMBER(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else if (itype == 6) {
			try {
				return Integer.parseInt(decodeNUM(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "int");
		}

		return 0;
	}

	/**
	 * Same conversion rules as getShort, with long range.
	 */
	public long getLong(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return Long.parseLong(decodeNUMBER(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else if (itype == 6) {
			try {
				return Long.parseLong(decodeNUM(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "long");
		}

		return 0L;
	}

	/**
	 * Same conversion rules as getShort; fractional text such as "1.5" fails, since BigInteger
	 * accepts only an integer form.
	 */
	public BigInteger getBigInteger(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return new BigInteger(decodeNUMBER(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else if (itype == 6) {
			try {
				return new BigInteger(decodeNUM(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "java.math.BigInteger");
		}

		return null;
	}

	/**
	 * Same dispatch as getShort, but Double.valueOf also accepts forms such as "1.5E3" or "NaN".
	 */
	public double getDouble(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return Double.valueOf(decodeNUMBER(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else if (itype == 6) {
			try {
				return Double.valueOf(decodeNUM(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "double");
		}

		return 0D;
	}

	/**
	 * Same dispatch as getShort. A trailing plus is dropped by decodeNUMBER, so "12.50+" returns
	 * 12.50 with its scale of 2 kept.
	 */
	public BigDecimal getBigDecimal(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		boolean conversion_error = false;
		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return new BigDecimal(decodeNUMBER(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else if (itype == 6) {
			try {
				return new BigDecimal(decodeNUM(index));
			} catch (final NumberFormatException ex) {
				conversion_error = true;
			}
		}
		else {
			conversion_error = true;
		}

		if (conversion_error) {
			throw createConversionException(index, "java.math.BigDecimal");
		}

		return null;
	}

	public Date getDate(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		// Types 1, 0 and 29 are parsed as dates. A type 3 field is accepted too, but it is parsed
		// with the time formats.
		if ((itype == 1) || (itype == 0) || (itype == 29)) {
			return decodeDATE(index);
		}
		else if (itype == 3) {
			return decodeTIME(index);
		}
		else {
			throw createConversionException(index, "java.util.Date");
		}

	}

	public Date getTime(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		// Mirror of getDate: time formats for types 3, 0 and 29, and date formats for a type 1
		// field.
		if ((itype == 3) || (itype == 0) || (itype == 29)) {
			return decodeTIME(index);
		}
		else if (itype == 1) {
			return decodeDATE(index);
		}
		else {
			throw createConversionException(index, "java.util.Date");
		}

	}

	/**
	 * Returns the UTF-8 bytes of the trimmed text. setValue(int, byte[]) stores hex text, so
	 * {0x1F} written that way is stored as "1F" and reads back here as {0x31, 0x46}.
	 */
	public byte[] getByteArray(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return decodeCHAR(index).getBytes("UTF-8");
			} catch (final UnsupportedEncodingException ex) {
				Trace.fireTraceCritical("[IDocAPI] Missing standard java char converter", ex);
				throw new IDocRuntimeException("missing standard java char converter", ex);
			}
		}
		throw createConversionException(index, "byte[]");
	}

	/**
	 * Returns a copy of the whole slice including trailing padding, unlike the trimmed String
	 * readers.
	 */
	public char[] getCharArray(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		switch (itype) {
		case 0:
		case 6:
			return decodeCHARARRAY(index);
		}

		throw createConversionException(index, "char[]");
	}

	/**
	 * Streams the same bytes that getByteArray returns for a type 0 field.
	 */
	public InputStream getBinaryStream(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 0) {
			try {
				return new ByteArrayInputStream(decodeCHAR(index).getBytes("UTF-8"));
			} catch (final UnsupportedEncodingException uee) {
				throw createConversionException(index, "java.io.InputStream");
			}
		}
		throw createConversionException(index, "java.io.InputStream");
	}

	/**
	 * Wraps the trimmed text; only type 0 fields are accepted.
	 */
	public Reader getCharacterStream(int index) throws IDocConversionException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 0) {
			return new StringReader(decodeCHAR(index));
		}

		throw createConversionException(index, "java.io.Reader");
	}

	/**
	 * Null or empty input resets the field through setDefault. Types 1 and 3 strip ISO separators
	 * through encodeDATE and encodeTIME, and type 6 accepts digits only. A type 0 field of length
	 * 8 or 6 whose extended metadata declares DATE or TIME also strips separators, but only when
	 * the value is longer than the field.
	 */
	public void setValue(int index, String value) throws IDocConversionException, IDocSyntaxException {
		metaData.checkIndex(index);

		if ((value == null) || (value.length() == 0)) {
			setDefault(index);
		} else {
			switch (metaData.type[index]) {
			case 0:
				final int blength = metaData.blength[index];
				// Only an overlong value triggers the date or time handling, so text that already
				// fits is stored unchanged.
				if (value.length() > blength && (blength == 8 || blength == 6)) {
					final ExtendedFieldMetaData extMetaData = metaData.extendedFieldMetaData[index];
					if (extMetaData instanceof DefaultIDocFieldMetaData) {
						final IDocDatatype idocDatatype = ((DefaultIDocFieldMetaData)extMetaData).getDatatype();
						if (idocDatatype == IDocDatatype.DATE) {
							encodeDATE(value, index);
						} else if (idocDatatype == IDocDatatype.TIME) {
							encodeTIME(value, index);
						} else {
							encodeCHAR(value, index);
						}
					} else {
						encodeCHAR(value, index);
					}
				} else {
					encodeCHAR(value, index);
				}
				break;
			case 1:
				encodeDATE(value, index);
				break;
			case 3:
				encodeTIME(value, index);
				break;
			case 6:
				encodeNUM(value, index);
				break;
			default:
				throw createConversionException(index, "java.lang.String", value);
			}
			// Reached only after a successful encode; any exception thrown above leaves the flag
			// and the modified marker as they were.
			flags[index] &= ~1;
			modified = true;
		}
	}

	public final String getClassNameOfValue(String fieldName) throws IDocFieldNotFoundException {
		return metaData.getClassNameOfField(indexOf(fieldName));
	}

	public final Object getValue(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getValue(indexOf(fieldName));
	}

	public final String getString(String fieldName) throws IDocFieldNotFoundException {
		return getString(indexOf(fieldName));
	}

	public final char getChar(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getChar(indexOf(fieldName));
	}

	public final short getShort(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getShort(indexOf(fieldName));
	}

	public final int getInt(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getInt(indexOf(fieldName));
	}

	public final long getLong(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getLong(indexOf(fieldName));
	}

	public final BigInteger getBigInteger(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getBigInteger(indexOf(fieldName));
	}

	public final double getDouble(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getDouble(indexOf(fieldName));
	}

	public final BigDecimal getBigDecimal(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getBigDecimal(indexOf(fieldName));
	}

	public final Date getDate(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getDate(indexOf(fieldName));
	}

	public final Date getTime(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getTime(indexOf(fieldName));
	}

	public final byte[] getByteArray(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getByteArray(indexOf(fieldName));
	}

	public final char[] getCharArray(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getCharArray(indexOf(fieldName));
	}

	public final InputStream getBinaryStream(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getBinaryStream(indexOf(fieldName));
	}

	public final Reader getCharacterStream(String fieldName) throws IDocFieldNotFoundException,
			IDocConversionException {
		return getCharacterStream(indexOf(fieldName));
	}


	/**
	 * Writes the empty form of each supported type: blanks for type 0, eight '0' characters for
	 * type 1, six for type 3 and an all-zero field for type 6. Other types return without changing
	 * data, flags or modified.
	 */
	protected void setDefault(int index) {
		final int itype = metaData.type[index];
		if (itype == 0) {
			encodeCHAR("", index);
		} else if (itype == 1) {
			encodeCHAR("00000000", index);
		} else if (itype == 3) {
			encodeCHAR("000000", index);
		} else if (itype == 6) {
			try {
				// encodeNUM with 0 has no negative sign and no digits to count, so it cannot
				// exceed the field width.
				encodeNUM(0, index);
			} catch (IDocConversionException exc) {
				// Can not happen with 0;
			}
		} else {
			return;
		}
		flags[index] &= ~1;
		modified = true;
	}

	public void setValue(final int index, final char value) throws IDocConversionException,
			IDocSyntaxException {
		// Goes through the char array path, so only type 0 fields accept a char.
		setValue(index, new char[] { value }, 0, 1);
	}

	public void setValue(int index, char[] value) throws IDocConversionException,
			IDocSyntaxException {
		setValue(index, value, 0, (value == null) ? 0 : value.length);
	}

	/**
	 * A null array or zero length resets the field, and this check runs before the negative-length
	 * test. Otherwise the slice is copied left-aligned, truncated to the field length and
	 * blank-padded; types other than 0 raise a conversion exception that quotes the text.
	 */
	public void setValue(int index, char[] value, int from, int length)
			throws IDocConversionException, IDocSyntaxException {
		metaData.checkIndex(index);

		if ((value == null) || (length == 0)) {
			setDefault(index);
			return;
		}

		if (length < 0) {
			throw new IllegalArgumentException(new StringBuilder(100).append("Negative value length [")
					.append(length).append("] was passed for setting field ")
					.append(metaData.name[index]).toString());
		}
		if (value.length < (from + length)) {
			throw new IllegalArgumentException(new StringBuilder(128).append("Value array length [")
					.append(value.length).append("] is less than the passed length ")
					.append((from == 0) ? ('[') : ("[" + from + "+")).append(length)
					.append("] for setting field ").append(metaData.name[index]).toString());
		}

		final int itype = metaData.type[index];
		if (itype == 0) {
			encodeCHARS(value, from, length, index);
			flags[index] &= ~1;
			modified = true;
		}
		else {
			throw createConversionException(index, "char[]", new String(value, from, length));
		}

	}

	/**
	 * Type 6 stores the number right-aligned with leading zeros and rejects negatives. Type 0
	 * stores its decimal text, so -5 in a width 3 field becomes "-5 ".
	 */
	public void setValue(int index, short value) throws IDocConversionException, IDocSyntaxException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 6) {
			encodeNUM(value, index);
		}
		else if (itype == 0) {
			encodeCHAR(Short.toString(value), index);
		}
		else {
			throw createConversionException(index, "short", null);
		}

		flags[index] &= ~1;
		modified = true;
	}

	/**
	 * Same rules as the short overload. Any exception from encodeNUM is re-thrown as a new
	 * conversion exception that carries the field name and the original as cause.
	 */
	public void setValue(int index, int value) throws IDocConversionException, IDocSyntaxException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 6) {
			try {
				encodeNUM(value, index);
			}
			catch (final Exception ex) {
				throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
						ex.getMessage(), ex);
			}
		}
		else if (itype == 0) {
			encodeCHAR(Integer.toString(value), index);
		}
		else {
			throw createConversionException(index, "int", null);
		}

		flags[index] &= ~1;
		modified = true;
	}

	/**
	 * Same rules as the short overload, with long range.
	 */
	public void setValue(int index, long value) throws IDocConversionException, IDocSyntaxException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 6) {
			encodeNUM(value, index);
		}
		else if (itype == 0) {
			encodeCHAR(Long.toString(value), index);
		}
		else {
			throw createConversionException(index, "long", null);
		}

		flags[index] &= ~1;
		modified = true;
	}

	/**
	 * Only type 0 accepts a double, stored as Double.toString and truncated to the field width.
	 * For example 0.1 becomes "0.1" and 1e7 becomes "1.0E7".
	 */
	public void setValue(int index, double value) throws IDocConversionException,
			IDocSyntaxException {
		metaData.checkIndex(index);

		final int itype = metaData.type[index];
		if (itype == 0) {
			encodeCHAR(Double.toString(value), index);
			flags[index] &= ~1;
			modified = true;
		}
		else {
			throw createConversionException(index, "double", null);
		}
	}

	/**
	 * Null or empty input resets the field. Type 0 stores two hex digits per byte, so {0x1F,
	 * (byte) 0xA0} becomes "1FA0", truncated to the field length. The mask after the shift removes
	 * sign extension, so negative bytes give correct digits.
	 */
	public void setValue(int index, byte[] value) throws IDocConversionException,
			IDocSyntaxException {
		metaData.checkIndex(index);

		if ((value == null) || (value.length == 0)) {
			setDefault(index);
			return;
		}
		final int itype = metaData.type[index];
		if (itype == 0) {
			final char[] c = new char[value.length * 2];
			for (int i = 0, k = 0; i < value.length; i++) {
				c[k++] = HEX[(value[i] >> 4) & 0x0F];
				c[k++] = HEX[value[i] & 0x0F];
			}
			encodeCHARS(c, 0, c.length, index);
			flags[index] &= ~1;
			modified = true;
		}
		else {
			throw createConversionException(index, "byte[]", null);
		}
	}

	/**
	 * Null resets the field. Strings and numbers are forwarded to the matching typed overload, and
	 * Dates are formatted in the compact date or time form, chosen by the field type or, for type
	 * 0, by the extended metadata. Short reaches the int overload and Float the double overload.
	 * Unsupported classes raise a conversion exception naming their class.
	 */
	public void setValue(int index, Object value) throws IDocConversionException,
			IDocSyntaxException {
		metaData.checkIndex(index);

		if (value == null) {
			setDefault(index);
			return;
		}

		final int itype = metaData.type[index];
		if (value instanceof String) {
			setValue(index, (String) value);
		}
		else if (value instanceof Date) {
			if (itype == 1) {
				encodeCHAR(daterfc.get().format((Date) value), index);
			}
			else if (itype == 3) {
				encodeCHAR(timerfc.get().format((Date) value), index);
			}
			else if (itype == 0) {
				final ExtendedFieldMetaData extMetaData = metaData.extendedFieldMetaData[index];
				if (extMetaData instanceof DefaultIDocFieldMetaData) {
					final IDocDatatype idocDatatype = ((DefaultIDocFieldMetaData) extMetaData).getDatatype();
					if (idocDatatype == IDocDatatype.DATE) {
						encodeCHAR(daterfc.get().format((Date) value), index);
					} else if (idocDatatype == IDocDatatype.TIME) {
						encodeCHAR(timerfc.get().format((Date) value), index);
					} else {
						throw createConversionException(index, "java.util.Date", null);						
					}
				} else {
					throw createConversionException(index, "java.util.Date", null);					
				}
			}
			else {
				throw createConversionException(index, "java.util.Date", null);
			}
		}
		else if (value instanceof Integer) {
			setValue(index, ((Integer) value).intValue());
		}
		else if (value instanceof Long) {
			setValue(index, ((Long) value).longValue());
		}
		else if (value instanceof Short) {
			setValue(index, ((Short) value).intValue());
		}
		else if (value instanceof Double) {
			setValue(index, ((Double) value).doubleValue());
		}
		else if (value instanceof Float) {
			setValue(index, ((Float) value).doubleValue());
		}
		else if (value instanceof BigInteger) {
			setValue(index, ((BigInteger) value).toString());
		}
		else if (value instanceof BigDecimal) {
			// For types 2 and 7 the value is rounded half-up to the field's decimals before it is
			// passed on as a double, so 1.005 with 2 decimals becomes 1.01.
			if ((itype == 2) || (itype == 7)) {
				BigDecimal bd = (BigDecimal) value;
				bd = bd.setScale(metaData.decimals[index], BigDecimal.ROUND_HALF_UP);
				setValue(index, bd.doubleValue());
			}
			else {
				// toPlainString avoids exponent notation, so 1E+3 is written as "1000".
				setValue(index, ((BigDecimal) value).toPlainString());
			}
		}
		else if (value instanceof char[]) {
			setValue(index, (char[]) value);
		}
		else if (value instanceof byte[]) {
			setValue(index, (byte[]) value);
		}
		else {
			throw createConversionException(index, value.getClass().getCanonicalName(), null);
		}
		// Repeats the clearing that the delegated setters already performed. The null branch
		// returned earlier through setDefault.
		flags[index] &= ~1;
		modified = true;
	}

	public void setValue(String name, String value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, char[] value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value, 0, (value == null) ? 0 : value.length);
	}

	public void setValue(String name, char[] value, int from, int length)
			throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value, from, length);
	}

	public void setValue(String name, char value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, short value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, int value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, long value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, double value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(int index, float value) throws IDocConversionException, IDocSyntaxException {
		// Widening a float keeps its binary value, so 0.1f is stored as "0.10000000149011612" when
		// the field is wide enough.
		setValue(index, (double) value);
	}

	public void setValue(String name, float value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	/**
	 * Allowed only for fields of length 1 or less. Type 0 stores the byte as a single char, and a
	 * negative byte becomes a char above 0xFF7F. Type 6 goes through encodeNUM, which rejects
	 * negatives and fits only 0 to 9 in a single position.
	 */
	public void setValue(int index, byte value) throws IDocConversionException, IDocSyntaxException {
		metaData.checkIndex(index);

		if (metaData.blength[index] > 1) {
			throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
					"This is not a proper method to set the field " + metaData.name[index]
							+ ", since this field is longer than 1 byte. Use a different method.");
		}

		final int itype = metaData.type[index];
		if (itype == 0) {
			final char c[] = { (char) value };
			encodeCHAR(new String(c), index);
		}
		else if (itype == 6) {
			encodeNUM(value, index);
		}
		else {
			throw createConversionException(index, "byte", null);
		}
		flags[index] &= ~1;
		modified = true;
	}

	public void setValue(String name, byte value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, byte[] value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	public void setValue(String name, Object value) throws IDocFieldNotFoundException,
			IDocConversionException, IDocSyntaxException {
		setValue(indexOf(name), value);
	}

	/**
	 * True when the field's uninitialized bit is clear, which holds for any field not marked by
	 * copyFrom.
	 */
	public boolean isInitialized(int index) {
		metaData.checkIndex(index);

		return (flags[index] & 1) == 0;
	}

	public boolean isInitialized(String field_name) throws IDocFieldNotFoundException {
		// The index comes from indexOf, which throws for unknown names, so no separate range check
		// is needed.
		return (flags[indexOf(field_name)] & 1) == 0;
	}

	/**
	 * Writes text left-aligned into the field slice, truncated to blength and blank-padded; null
	 * is treated as empty, which blanks the field. For example "ABCDEFG" in a length 5 field
	 * becomes "ABCDE".
	 */
	private final void encodeCHAR(String value, int index) {
		if (value == null) {
			value = "";
		}

		int ioffset = metaData.boffset[index];
		final int iend = ioffset + metaData.blength[index];
		final int ilength = Math.min(value.length(), metaData.blength[index]);

		// Called before writing so that the buffer is at least rowLength long and the slice
		// exists.
		ensureBufferCapacity();
		value.getChars(0, ilength, data, ioffset);

		ioffset += ilength;
		while (ioffset < iend) {
			data[ioffset++] = ' ';
		}
	}

	/**
	 * Same as encodeCHAR for a char slice; the caller has already validated from and length
	 * against the array.
	 */
	private final void encodeCHARS(char[] value, int from, int length, int index) {
		int ioffset = metaData.boffset[index];
		final int iend = ioffset + metaData.blength[index];
		final int ilength = Math.min(length, metaData.blength[index]);

		ensureBufferCapacity();
		System.arraycopy(value, from, data, ioffset, ilength);

		ioffset += ilength;
		while (ioffset < iend) {
			data[ioffset++] = ' ';
		}
	}

	/**
	 * Stores a non-negative value right-aligned and zero-padded. The digit count is computed first
	 * so that overflow is detected before anything is written: 42 in width 5 gives "00042", while
	 * 123456 in width 5 throws. Zero has no digits, which leaves an all-'0' field.
	 */
	private final void encodeNUM(long value, int index) throws IDocConversionException {
		final int ioffset = metaData.boffset[index];
		final int ilength = metaData.blength[index];
		int length = 0;

		ensureBufferCapacity();

		if (value < 0) {
			throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
					"Value '" + value + "' cannot be converted to "
							+ AbstractMetaData.getJCOTypeString(this.metaData.type[index])
							+ " type at field " + this.metaData.name[index]);
		}

		for (long tmp_value = value; tmp_value > 0; tmp_value = tmp_value / 10) {
			length++;
		}

		if (length > ilength) {
			throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
					"Integer '" + value + "' has too many digits at field "
							+ this.metaData.name[index]);
		}

		for (int i = 0, ioff = ioffset; i < (ilength - length); i++) {
			data[ioff++] = '0';
		}
		// digits are written right-aligned, from the last position backwards
		for (int i = ilength - 1, ioff = ioffset + ilength; i >= (ilength - length); i--, value = value / 10) {
			data[--ioff] = (char) (0x30 + (value % 10));
		}
	}

	/**
	 * Leading zeros are skipped before counting, and every later character must be an ASCII digit,
	 * so "-5" and "1.0" throw. "00042" gives start 3 and length 2, and is written as "00042" in
	 * width 5 or "42" in width 2. Zeros after the first non-zero digit are counted, and an
	 * all-zero string leaves the field all '0'.
	 */
	private final void encodeNUM(String value, int index) throws IDocConversionException {
		final int ioffset = metaData.boffset[index];
		final int ilength = metaData.blength[index];
		int length = 0;
		int start = 0;

		ensureBufferCapacity();

		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// This test runs before the digit check, so only zeros ahead of the first significant
			// digit are dropped.
			if ((length == 0) && (c == '0')) {
				start++;
				continue;
			}
			if (c < 0x30 || c > 0x39) {
				throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
						"Value '" + value + "' cannot be converted to "
								+ AbstractMetaData.getJCOTypeString(this.metaData.type[index])
								+ " type at field " + this.metaData.name[index]);
			}
			length++;
		}

		if (length > ilength) {
			throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
					"Integer '" + value + "' has too many digits at field "
							+ this.metaData.name[index]);
		}

		for (int i = 0, ioff = ioffset; i < (ilength - length); i++) {
			data[ioff++] = '0';
		}
		for (int i = 0, ioff = ioffset + (ilength - length); i < length; i++) {
			data[ioff++] = value.charAt(start + i);
		}
	}

	private final void encodeTIME(String value, int index) {

		// The colon positions identify the HH:mm:ss form, whose six digits are stored in compact
		// form; characters after position 7 are ignored. Any other string is written unchanged by
		// encodeCHAR.
		if (value.length() >= 8 && value.charAt(2) == ':' && value.charAt(5) == ':') {
			encodeCHAR(new StringBuilder(6).append(value.charAt(0)).append(value.charAt(1))
					.append(value.charAt(3)).append(value.charAt(4)).append(value.charAt(6))
					.append(value.charAt(7)).toString(), index);
		} else {
			encodeCHAR(value, index);
		}
	}

	private final void encodeDATE(String value, int index) {
		// Dashes at positions 4 and 7 identify the yyyy-MM-dd form, whose eight digits are stored
		// compactly; characters after position 9 are ignored. Any other string is stored
		// unchanged.
		if (value.length() >= 10 && value.charAt(4) == '-' && value.charAt(7) == '-') {
			encodeCHAR(new StringBuilder(8).append(value.charAt(0)).append(value.charAt(1))
					.append(value.charAt(2)).append(value.charAt(3)).append(value.charAt(5))
					.append(value.charAt(6)).append(value.charAt(8)).append(value.charAt(9))
					.toString(), index);
		} else {
			encodeCHAR(value, index);
		}
	}

	/**
	 * Trims trailing blanks only, so "  AB  " returns "  AB" and an all-blank field returns "".
	 */
	private final String decodeCHAR(int index) {
		final int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index];

		while (--iend >= ioffset) {
			if (data[iend] != ' ') {
				break;
			}
		}

		if (iend < ioffset) {
			return "";
		}

		return new String(data, ioffset, iend - ioffset + 1);
	}

	/**
	 * Copies the full slice, including padding, into a new array so that callers cannot alter the
	 * buffer through it.
	 */
	private final char[] decodeCHARARRAY(int index) {

		final int ioffset = metaData.boffset[index];
		final int ilength = metaData.blength[index];
		char result[] = new char[ilength];
		System.arraycopy(data, ioffset, result, 0, ilength);

		return result;

	}

	/**
	 * Blank or all-zero fields return null. The all-nines forms are rewritten to a fixed compact
	 * value that the strict parser accepts. Otherwise the compact form is tried first, then the
	 * ISO form, and a failure of both becomes a conversion exception carrying the parser message.
	 */
	private final Date decodeDATE(int index) throws IDocConversionException {
		String str = decodeCHAR(index);

		if (((str.length() == 0)) || str.equals("00000000") || str.equals("0000-00-00")) {
			return null;
		}
		if (str.equals("99999999") || str.equals("9999-99-99")) {
			str = "99991231";
		}
		try {
			return daterfc.get().parse(str);
		} catch (final Exception ex) {
			try {
				return dateiso.get().parse(str);
			} catch (final Exception ex1) {
				throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
						ex1.getMessage() + " in record " + this.metaData.recName + " at field "
								+ this.metaData.name[index], ex1);
			}
		}
	}

	/**
	 * Only a blank field returns null; "000000" parses to midnight. Hour 24 is accepted through a
	 * lenient parse that rolls over into the following day. If that parse fails, the strict
	 * parsers below reject the value.
	 */
	private final Date decodeTIME(int index) throws IDocConversionException {
		String str = decodeCHAR(index);

		if (str.length() == 0) {
			return null;
		}
		if (str.equals("240000") || str.equals("24:00:00")) {
			// hour 24 is only accepted by a lenient parser
			SimpleDateFormat tmptimerfc = timerfc.get();
			try {
				tmptimerfc.setLenient(true);
				return tmptimerfc.parse("240000");
			} catch (final Exception ex) {
				// fall through to generic code
			} finally {
				tmptimerfc.setLenient(false);
			}
		}

		try {
			return timerfc.get().parse(str);
		} catch (final Exception ex) {
			try {
				return timeiso.get().parse(str);
			} catch (final Exception ex1) {
				throw new IDocConversionException((IDocRecord) this, this.metaData.name[index],
						ex1.getMessage() + " in record " + this.metaData.recName + " at field "
								+ this.metaData.name[index], ex1);
			}
		}
	}

	/**
	 * Trailing-trimmed text with leading zeros kept, which Java number parsing accepts; a blank
	 * field yields "".
	 */
	private final String decodeNUM(int index) {
		return decodeCHAR(index);
	}

	/**
	 * Trims blanks on both sides, returns "0" for an all-blank field and moves a trailing minus to
	 * the front, so "42-" becomes "-42". A trailing plus is dropped when no leading sign is
	 * present, so "42+" becomes "42", while "+42+" is left whole for the caller's parser.
	 */
	private final String decodeNUMBER(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index];

		while ((ioffset < iend) && (data[ioffset] == ' ')) {
			ioffset++;
		}
		while (--iend >= ioffset) {
			if (data[iend] != ' ') {
				break;
			}
		}

		// All characters are blanks
		if (ioffset > iend) {
			return "0";
		}

		if (data[iend] == '-') {
			final StringBuilder sb = new StringBuilder(iend - ioffset + 1);
			sb.append('-');
			sb.append(data, ioffset, iend - ioffset);
			return sb.toString();
		}
		else if ((data[iend] == '+') && (data[ioffset] != '-') && (data[ioffset] != '+')) {
			iend--;
		}

		return new String(data, ioffset, iend - ioffset + 1);
	}

	/**
	 * Copies field names and their string values into a pair of arrays,
	 * <code>nameValueArray[0]</code> for names and
	 * <code>nameValueArray[1]</code> for values. If the passed arrays are too
	 * short to hold all copied fields, new arrays are created.
	 * 
	 * @param nameValueArray
	 *            array of arrays, ordered as String[name|value ][index]
	 * @param withoutEmptyFields
	 *            If <code>true</code>, method will copy only non-empty
	 *            values(i.e., length>0)
	 * @param returnedFields
	 *            If this is a non-<code>null</code> value, its value is set
	 *            to the number of actually copied fields
	 * @return a two-dimensional array of names and their values. The filled
	 *         element count is returned by argument <code>returnedFields</code>.
	 */
	public String[][] toFieldNameStringValueArray(String[][] nameValueArray,
			boolean withoutEmptyFields, AtomicInteger returnedFields) {

		// -2 means no usable outer array, so a new one must be created and returned. -1 means an
		// inner array is null and can be replaced in place. A non-negative value is the capacity
		// both inner arrays share.
		final int size = (nameValueArray == null || nameValueArray.length < 2) ? -2 : Math.min(
				nameValueArray[0] == null ? -1 : nameValueArray[0].length,
				nameValueArray[1] == null ? -1 : nameValueArray[1].length);

		final int numFields = metaData.numFields;
		int numCopied = 0;

		String[] names = null;
		String[] values = null;

		if (numFields == 0) {
			if (size >= 0) {
				names = nameValueArray[0];
				values = nameValueArray[1];
			} else {
				names = DefaultIDocRuntime.EMPTY_STR_ARRAY;
				values = DefaultIDocRuntime.EMPTY_STR_ARRAY;
				if (size < -1) {
					nameValueArray = new String[][] { names, values };
				} else {
					nameValueArray[0] = names;
					nameValueArray[1] = values;
				}
			}
		} else if (withoutEmptyFields) {
			if (size >= numFields) {
				names = nameValueArray[0];
				values = nameValueArray[1];

				numCopied = copyNonEmptyFieldsFromIndex(names, values, numFields);

				if (numCopied > 0) {
					int n = (numFields - numCopied);
					if (n > 0) {
						System.arraycopy(names, n, names, 0, numCopied);
						System.arraycopy(values, n, values, 0, numCopied);
					}
				}
			} else {
				// Capacity is smaller. The scan fills the arrays from the back and returns a
				// negative index when they overflow. For size 0, the null arrays are never
				// written, because a non-empty field returns before any store.
				if (size > 0) {
					numCopied = copyNonEmptyFieldsUpToSize(nameValueArray[0], nameValueArray[1],
							size);
				} else {
					numCopied = copyNonEmptyFieldsUpToSize(null, null, 0);
				}
				if (numCopied > 0) {
					names = nameValueArray[0];
					values = nameValueArray[1];

					int n = size - numCopied;
					if (n > 0) {
						System.arraycopy(names, n, names, 0, numCopied);
						System.arraycopy(values, n, values, 0, numCopied);
					}

				} else if (numCopied < 0) {
					names = new String[numFields];
					values = new String[numFields];

					numCopied = copyNonEmptyFieldsFromIndex(names, values, -1 * numCopied);
					int n = (numFields - numCopied);
					if (n > 0) {
						System.arraycopy(names, n, names, 0, numCopied);
						System.arraycopy(values, n, values, 0, numCopied);
					}

					if (size > 0) {
						System.arraycopy(nameValueArray[0], 0, names, numCopied, size);
						System.arraycopy(nameValueArray[1], 0, values, numCopied, size);
						numCopied += size;

						nameValueArray[0] = names;
						nameValueArray[1] = values;
					} else if (size < -1) {
						nameValueArray = new String[][] { names, values };
					} else {
						nameValueArray[0] = names;
						nameValueArray[1] = values;
					}
				} else if (size >= 0) {
					names = nameValueArray[0];
					values = nameValueArray[1];
				} else {
					names = DefaultIDocRuntime.EMPTY_STR_ARRAY;
					values = DefaultIDocRuntime.EMPTY_STR_ARRAY;
					if (size < -1) {
						nameValueArray = new String[][] { names, values };
					} else {
						nameValueArray[0] = names;
						nameValueArray[1] = values;
					}
				}
			}
		} else /* copy all values with empty strings*/
		{
			// Every field is returned, and blank fields get "". Names come straight from the
			// metadata; values may be written into the caller's arrays in place.
			if (size >= numFields) {
				names = nameValueArray[0];
				values = nameValueArray[1];

				System.arraycopy(metaData.name, 0, names, 0, numFields);
			} else {
				names = new String[numFields];
				System.arraycopy(metaData.name, 0, names, 0, numFields);
				values = new String[numFields];

				if (size < -1) {
					nameValueArray = new String[][] { names, values };
				} else {
					nameValueArray[0] = names;
					nameValueArray[1] = values;
				}
			}
			numCopied = copyAllFieldValues(values);
		}

		// When room remains, a null entry after the last copied one marks the end for callers that
		// do not read returnedFields.
		if (numCopied < names.length) {
			names[numCopied] = null;
		}

		if (numCopied < values.length) {
			values[numCopied] = null;
		}

		if (returnedFields != null) {
			returnedFields.set(numCopied);
		}

		return nameValueArray;
	}

	/**
	 * @return Actually copied non-empty fields (down to the indicated
	 *         <code>fromIndex</code>)
	 */
	private final int copyNonEmptyFieldsFromIndex(String[] names, String[] values, int fromIndex) {
		// Scans data right to left, either from its end or from just before field fromIndex. Each
		// non-blank character is attributed to the field whose slice contains it, and that field's
		// text, trimmed of trailing blanks, is stored at the next free slot from the back. Returns
		// the number of fields stored.
		final int numFields = metaData.numFields;

		int n = numFields;
		int index;
		int offset;
		int i;

		if (fromIndex >= numFields) {
			index = numFields - 1;
			offset = metaData.boffset[index];
			i = data.length - 1;
		} else {
			index = fromIndex;
			offset = metaData.boffset[index];
			i = offset - 1;
		}

		while (true) {
			// CASE: continue searching to left until find any non blank char
			while (data[i] == ' ') {
				if (--i < 0) {
					break;
				}
			}

			if (i < 0) {
				return numFields - n;
			}

			// Moves the field index left until the field's offset is at or before the found
			// character, passing over empty fields.
			while (offset > i) {
				// CASE: skip buffer area that belongs to an empty field
				offset = metaData.boffset[--index];
			}

			values[--n] = new String(data, offset, i - offset + 1);
			names[n] = metaData.name[index];

			if (index == 0) {
				return numFields - n;
			}

			// Resumes the scan just left of the field just stored, so each field is emitted at
			// most once.
			i = offset - 1;
		}
	}

	/**
	 * @return Actually copied non-empty fields (up to the indicated
	 *         <code>size</code>). If this method is not able to fill the
	 *         <code>size</code> capacity of the buffer, the sign is negative.
	 *         The absolute value of the return type represents the last field
	 *         index (+1) in the native buffer that could not be assigned to the
	 *         target arrays because both were filled completely with field
	 *         values.
	 */
	private final int copyNonEmptyFieldsUpToSize(String[] names, String[] values, int size) {
		// Same right-to-left scan as copyNonEmptyFieldsFromIndex, but n counts down from the
		// caller's capacity. Finding another non-empty field after the arrays are full returns
		// -(index + 1), so the caller can continue from that field.
		int index = metaData.numFields - 1;

		int offset = metaData.boffset[index];
		int i = data.length - 1;

		int n = size;

		while (true) {
			// CASE: continue searching to left until find any non blank char
			while (data[i] == ' ') {
				if (--i < 0) {
					break;
				}
			}

			if (i < 0) {
				return size - n;
			}

			while (offset > i) {
				// CASE: skip buffer area that belongs to an empty field
				offset = metaData.boffset[--index];
			}

			if (n == 0) {
				// number of items exceeds target array sizes
				return (-1 * (index + 1));
			}

			values[--n] = new String(data, offset, i - offset + 1);
			names[n] = metaData.name[index];

			if (index == 0) {
				return size - n;
			}

			i = offset - 1;
		}
	}

	/**
	 * @return count of all fields
	 */
	private final int copyAllFieldValues(String[] values) {
		// Fills one value for every field from the right end; fields with no non-blank character
		// get "", and the others are trimmed of trailing blanks. Returns numFields in every case.
		final int numFields = metaData.numFields;

		int index = numFields - 1;

		int offset = metaData.boffset[index];
		int i = data.length - 1;

		while (true) {
			while (data[i] == ' ') {
				if ((--i) < 0)
					break;
			}

			// Covers fields lying entirely right of the current non-blank character, including the
			// case where the scan ran below zero and all remaining fields are blank.
			while (offset > i) {
				values[index] = "";
				if (index == 0) {
					return numFields;
				}
				offset = metaData.boffset[--index];
			}

			values[index] = new String(data, offset, i - offset + 1);
			if (index == 0) {
				return numFields;
			}
			i = offset - 1;
			offset = metaData.boffset[--index];
		}
	}

	/**
	 * Returns the record representation in the internal debug format. This
	 * method's output should only be used for debug purposes.
	 * 
	 * @return debug representation of the record
	 */
	public String toString() {

		// Builds a debug table with a border row, a type label, a row of field names, a row of
		// buffer position digits (position mod 10) and a row of values. Types 2, 4, 7, 8, 9, 10,
		// 23, 24 and 40 get four columns per buffer character; types 17, 29, 30 and 99 use the
		// width of their name; all others use one column per character.
		String iname;
		String temp;
		int ilength = 0;
		int length;
		int i;

		final StringBuilder sb = new StringBuilder(200);

		sb.append('|');

		for (int index = 0; index < metaData.numFields; index++) {
			switch (metaData.type[index]) {
			case 2:
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 23:
			case 24:
			case 40:
				for (i = 0; i < metaData.blength[index]; i++) {
					sb.append("----");
				}
				break;
			case 17:
			case 29:
			case 30:
			case 99: {
				length = metaData.name[index].length();
				for (i = 0; i < length; i++) {
					sb.append('-');
				}
				break;
			}
			default:
				for (i = 0; i < metaData.blength[index]; i++) {
					sb.append('-');
				}
				break;
			}

			sb.append('|');
		}

		// Captured before the line break so the same dashed border can separate every section.
		final String lineString = sb.toString();

		sb.append(DefaultIDocRuntime.CRLF);

		// Tested in a fixed order, so a recType with several bits set prints only the first
		// matching label.
		if ((recType & TABLE) != 0) {
			sb.append("| TABLE");
		}
		else if ((recType & STRUCTURE) != 0) {
			sb.append("| STRUCTURE");
		}
		else if ((recType & REQUEST) != 0) {
			sb.append("| REQUEST");
		}
		else if ((recType & RESPONSE) != 0) {
			sb.append("| RESPONSE");
		}
		else if ((recType & PARAMETER) != 0) {
			sb.append("| PARAMETERS");
		}

		sb.append(" '");
		sb.append(metaData.recName);
		sb.append('\'');
		sb.append(DefaultIDocRuntime.CRLF);

		sb.append(lineString);
		sb.append(DefaultIDocRuntime.CRLF);

		for (int index = 0; index < metaData.numFields; index++) {
			iname = metaData.name[index];

			switch (metaData.type[index]) {
			case 2:
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 23:
			case 24:
			case 40:
				ilength = metaData.blength[index] * 4;
				break;
			case 17:
			case 29:
			case 30:
			case 99: {
				ilength = iname.length();
				break;
			}
			default:
				ilength = metaData.blength[index];
				break;
			}

			// Names longer than the column are cut to its width, and shorter ones are blank-padded
			// to it.
			if (iname.length() > ilength) {
				iname = iname.substring(0, ilength);
			}

			sb.append('|');
			sb.append(iname);
			for (i = iname.length(), length = ilength; i < length; i++) {
				sb.append(' ');
			}
		}

		sb.append('|');
		sb.append(DefaultIDocRuntime.CRLF);

		sb.append(lineString);
		sb.append(DefaultIDocRuntime.CRLF);

		sb.append('|');

		for (int index = 0; index < metaData.numFields; index++) {
			switch (metaData.type[index]) {
			case 2:
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 23:
			case 24:
			case 40:
				// Each buffer position is shown as a four-character cell of three blanks and the
				// position digit, matching the four-column width used above.
				for (i = metaData.boffset[index], length = metaData.boffset[index]
						+ metaData.blength[index]; i < length; i++) {
					sb.append("   ");
					sb.append(i % 10);
				}
				break;
			case 17:
			case 29:
			case 30:
			case 99: {
				for (i = 0, length = metaData.name[index].length(); i < length; i++) {
					sb.append(' ');
				}
				break;
			}
			default:
				for (i = metaData.boffset[index], length = metaData.boffset[index]
						+ metaData.blength[index]; i < length; i++) {
					sb.append(i % 10);
				}
				break;
			}

			sb.append('|');
		}

		sb.append(DefaultIDocRuntime.CRLF);

		sb.append(lineString);
		sb.append(DefaultIDocRuntime.CRLF);

		sb.append('|');
		for (int index = 0; index < metaData.numFields; index++) {
			switch (metaData.type[index]) {
			// Types 17 and 99 print their field name as the value. Types 29 and 30 print getString
			// clipped or padded to the name length, with "null" for a null result. All other types
			// print the raw slice including padding.
			case 17:
			case 99: {
				sb.append(metaData.name[index]);
				break;
			}
			case 29:
			case 30: {
				temp = getString(index);
				ilength = metaData.name[index].length();
				if (temp == null) {
					temp = "null";
				}
				if (temp.length() > ilength) {
					temp = temp.substring(0, ilength);
				}
				sb.append(temp);
				for (i = temp.length(), length = ilength; i < length; i++) {
					sb.append(' ');
				}
				break;
			}
			default:
				sb.append(data, metaData.boffset[index], metaData.blength[index]);
				break;
			}

			sb.append('|');
		}

		sb.append(DefaultIDocRuntime.CRLF);
		sb.append(lineString);
		sb.append(DefaultIDocRuntime.CRLF);

		return sb.toString();
	}
}
