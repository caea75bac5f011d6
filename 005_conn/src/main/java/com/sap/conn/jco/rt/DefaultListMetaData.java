/*
 * Keeps a default value, a flag word and a record field name for every parameter in three arrays
 * that run parallel to the per-field arrays of AbstractMetaData, so index i names the same
 * parameter in all of them. Every add overload ends in the eleven-argument add, which lets the
 * superclass append the field and then fills the new slot of the three arrays. ensureCapacity
 * grows these arrays together with the superclass arrays. copy either takes over another instance
 * array by array or rebuilds each parameter through add. The flag queries, equals and toString all
 * read the same flag bits.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

/**
 * Metadata of a parameter list. Besides the field data each parameter has a default value, a
 * record field name (for parameters typed by a field of a structure) and flags: bit 1 optional,
 * bit 2 import, bit 4 export, bit 8 changing. A parameter without a direction bit is a table
 * parameter.
 */
public class DefaultListMetaData extends AbstractMetaData implements JCoListMetaData {

	static final long serialVersionUID = 310220190712L;

	protected static final int OPTIONAL = 1;
	protected static final int IMPORT = 2;
	protected static final int EXPORT = 4;
	protected static final int CHANGING = 8;

	/**
	 * These start as the shared empty arrays and are replaced, not resized in place, by
	 * ensureCapacity; only the first numFields entries hold data.
	 */
	protected String defaults[] = JCoRuntime.EMPTY_STR_ARRAY;
	protected int flags[] = JCoRuntime.EMPTY_INT_ARRAY;
	protected String recordFieldName[] = JCoRuntime.EMPTY_STR_ARRAY;

	DefaultListMetaData(String name) {
		this(name, 0);
	}

	DefaultListMetaData(String name, int capacity) {
		super(name);
		ensureCapacity(capacity);
	}

	DefaultListMetaData(JCoListMetaData obj) {
		super(obj.getName());
		copy(obj);
	}

	/**
	 * Instances of this class are copied array by array, others parameter by parameter.
	 */
	protected final void copy(JCoListMetaData obj) {
		if (obj == null)
			return;
		super.copy(obj);
		if (obj instanceof DefaultListMetaData) {
			DefaultListMetaData meta = (DefaultListMetaData) obj;
			fastCopy(meta);
			// fastCopy takes over the superclass data first; the three arrays of this class are
			// then copied for the same numFields entries.
			System.arraycopy(meta.defaults, 0, defaults, 0, numFields);
			System.arraycopy(meta.flags, 0, flags, 0, numFields);
			System.arraycopy(meta.recordFieldName, 0, recordFieldName, 0, numFields);
		}
		else {
			for (int i = 0, n = obj.getFieldCount(); i < n; ++i) {
				// Flags are rebuilt from the four queries, so an optional export parameter gives 1
				// | 4 = 5. Record metadata is passed when present, otherwise the record type name
				// as a type to be resolved later.
				int fieldFlags = (obj.isOptional(i) ? OPTIONAL : 0) | (obj.isImport(i) ? IMPORT : 0)
					| (obj.isExport(i) ? EXPORT : 0) | (obj.isChanging(i) ? CHANGING : 0);
				JCoRecordMetaData recordMetaData = obj.getRecordMetaData(i);
				add(obj.getName(i), obj.getType(i), obj.getByteLength(i), obj.getUnicodeByteLength(i), obj.getDecimals(i),
					obj.getDefault(i), obj.getDescription(i), fieldFlags,
					recordMetaData != null ? recordMetaData : obj.getRecordTypeName(i), obj.getRecordFieldName(i),
					obj.getExtendedFieldMetaData(i));
			}
		}
	}

	@Override
	public void ensureCapacity(int capacity) {
		// name is the superclass array of field names, so its length is the current capacity; a
		// request that already fits, such as 0 from the one-argument constructor, changes nothing.
		if (name.length >= capacity)
			return;
		super.ensureCapacity(capacity);
		String oldDefaults[] = defaults;
		defaults = new String[capacity];
		// Only the first numFields entries carry data, so only those are copied into the new
		// arrays.
		System.arraycopy(oldDefaults, 0, defaults, 0, numFields);
		int oldFlags[] = flags;
		flags = new int[capacity];
		System.arraycopy(oldFlags, 0, flags, 0, numFields);
		String oldRecordFieldName[] = recordFieldName;
		recordFieldName = new String[capacity];
		System.arraycopy(oldRecordFieldName, 0, recordFieldName, 0, numFields);
	}

	/**
	 * Adds a parameter of a simple type.
	 */
	public void add(String fieldName, int fieldType, int byteLength, int unicodeByteLength, int fieldFlags) {
		add(fieldName, fieldType, byteLength, unicodeByteLength, 0, null, null, fieldFlags, null, null, null);
	}

	/**
	 * Adds a structure or table parameter; the lengths are taken from the record metadata.
	 */
	public void add(String fieldName, int fieldType, JCoRecordMetaData recordMetaData, int fieldFlags) {
		add(fieldName, fieldType, recordMetaData.getRecordLength(), recordMetaData.getUnicodeRecordLength(), 0, null, null,
			fieldFlags, recordMetaData, null, null);
	}

	public void add(String fieldName, int fieldType, int byteLength, int unicodeByteLength, int fieldDecimals,
		String defaultValue, String fieldDesc, int fieldFlags, Object recordMetaData, JCoExtendedFieldMetaData extended) {
		add(fieldName, fieldType, byteLength, unicodeByteLength, fieldDecimals, defaultValue, fieldDesc, fieldFlags,
			recordMetaData, null, extended);
	}

	/**
	 * recordMetaData is the record metadata of a structure or table parameter, or the name of a
	 * type to be resolved later. A structure parameter without direction bits is a table parameter
	 * and is held as table.
	 */
	public void add(String fieldName, int fieldType, int byteLength, int unicodeByteLength, int fieldDecimals,
		String defaultValue, String fieldDesc, int fieldFlags, Object recordMetaData, String fieldNameInRecord,
		JCoExtendedFieldMetaData extended) {
		// With no direction bit a structure becomes a table: flags of just OPTIONAL give 1 & 14 =
		// 0, so TYPE_STRUCTURE is stored as TYPE_TABLE before the superclass sees the field.
		if (fieldType == JCoMetaData.TYPE_STRUCTURE && (fieldFlags & (IMPORT | EXPORT | CHANGING)) == 0)
			fieldType = JCoMetaData.TYPE_TABLE;
		super.add(fieldName, fieldType, byteLength, unicodeByteLength, fieldDecimals, fieldDesc, recordMetaData, extended);
		// super.add has appended the field, so the new parameter sits at numFields - 1, and its
		// entries in the three arrays are set at that same index.
		int i = numFields - 1;
		defaults[i] = defaultValue;
		flags[i] = fieldFlags;
		recordFieldName[i] = fieldNameInRecord;
	}

	public String getDefault(int index) {
		checkIndex(index);
		return defaults[index];
	}

	public String getDefault(String fieldName) {
		return defaults[indexOf(fieldName)];
	}

	public String getRecordFieldName(int index) {
		checkIndex(index);
		return recordFieldName[index];
	}

	public String getRecordFieldName(String fieldName) {
		return recordFieldName[indexOf(fieldName)];
	}

	public boolean isOptional(int index) {
		checkIndex(index);
		return (flags[index] & OPTIONAL) != 0;
	}

	public boolean isOptional(String fieldName) {
		return (flags[indexOf(fieldName)] & OPTIONAL) != 0;
	}

	public boolean isImport(int index) {
		checkIndex(index);
		return (flags[index] & IMPORT) != 0;
	}

	public boolean isImport(String fieldName) {
		return (flags[indexOf(fieldName)] & IMPORT) != 0;
	}

	public boolean isExport(int index) {
		checkIndex(index);
		return (flags[index] & EXPORT) != 0;
	}

	public boolean isExport(String fieldName) {
		return (flags[indexOf(fieldName)] & EXPORT) != 0;
	}

	public boolean isChanging(int index) {
		checkIndex(index);
		return (flags[index] & CHANGING) != 0;
	}

	public boolean isChanging(String fieldName) {
		return (flags[indexOf(fieldName)] & CHANGING) != 0;
	}

	public boolean isException(int index) {
		checkIndex(index);
		// Type code 98 is what toString labels EXCEPTION, whatever the flags of the parameter say.
		return type[index] == 98;
	}

	public boolean isException(String fieldName) {
		return type[indexOf(fieldName)] == 98;
	}

	/**
	 * Besides the field data, defaults, flags and record field names must match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		DefaultListMetaData md = (DefaultListMetaData) obj;
		// Flags are compared as whole ints, so two parameters that differ only in the OPTIONAL bit
		// are unequal; defaults and record field names are compared null-safely.
		for (int i = 0; i < numFields; i++) {
			if (flags[i] != md.flags[i])
				return false;
			if (defaults[i] == null ? md.defaults[i] != null : !defaults[i].equals(md.defaults[i]))
				return false;
			if (recordFieldName[i] == null ? md.recordFieldName[i] != null
				: !recordFieldName[i].equals(md.recordFieldName[i]))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Only the superclass hash is used, which still agrees with equals because equal instances
		// must also pass super.equals.
		return super.hashCode();
	}

	/**
	 * One line per parameter: direction, name, type name, type, lengths, decimals, default,
	 * description; nested record metadata one level deeper.
	 */
	@Override
	protected String toString(int level) {
		StringBuilder sb = new StringBuilder();
		sb.append(recName).append(JCoRuntime.CRLF);
		for (int i = 0; i < numFields; ++i) {
			appendBlanks(sb, level * 10);
			String tmp;
			// The label is picked by priority: type 98 first, then IMPORT, EXPORT and CHANGING. A
			// parameter flagged import and export (6) prints as IMPORT, and one with no direction
			// bit prints as TABLES.
			if (type[i] == 98)
				tmp = "EXCEPTION";
			else if ((flags[i] & IMPORT) != 0)
				tmp = "IMPORT";
			else if ((flags[i] & EXPORT) != 0)
				tmp = "EXPORT";
			else if ((flags[i] & CHANGING) != 0)
				tmp = "CHANGING";
			else
				tmp = "TABLES";
			sb.append(tmp);
			// Columns are padded to fixed widths of 10, 30, 30 and 11 characters; for example,
			// EXPORT is followed by 10 - 6 = 4 blanks.
			appendBlanks(sb, 10 - tmp.length());
			sb.append(',');
			sb.append(tmp = name[i]);
			appendBlanks(sb, 30 - tmp.length());
			sb.append(',');
			tmp = getRecordTypeName(i);
			if (tmp != null) {
				sb.append(tmp);
				appendBlanks(sb, 30 - tmp.length());
			}
			else {
				appendBlanks(sb, 30);
			}
			sb.append(',');
			sb.append(tmp = getJCOTypeString(type[i]));
			appendBlanks(sb, 11 - tmp.length());
			sb.append(',');
			// The two length rows, the decimals, the optional marker, the default and the
			// description follow unpadded, separated by commas; a null default or description
			// leaves its column empty.
			sb.append(length[0][i]);
			sb.append(',');
			sb.append(length[1][i]);
			sb.append(',');
			sb.append(decimals[i]);
			sb.append(',');
			sb.append((flags[i] & OPTIONAL) != 0 ? "optional" : "");
			sb.append(',');
			if (defaults[i] != null)
				sb.append(defaults[i]);
			sb.append(',');
			if (description[i] != null)
				sb.append(description[i]);
			sb.append(JCoRuntime.CRLF);
			// Nested record metadata is printed at the next level, indented by 10 more blanks;
			// class metadata is not expanded.
			if (tabMeta[i] instanceof AbstractMetaData && !(tabMeta[i] instanceof DefaultClassMetaData))
				sb.append(((AbstractMetaData) tabMeta[i]).toString(level + 1));
		}
		return sb.toString();
	}
}
