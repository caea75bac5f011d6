/*
 * Keeps a record's field layout in parallel arrays indexed by field number; ensureCapacity grows
 * all of them together and only add fills them. add checks that the name is non-empty and unique
 * and that each field starts at or after the end of the field before it. lock() takes the record
 * length from the end of the last field and blocks further adds. indexOf keeps its name-to-index
 * map only once the metadata is locked. The getters check the index against numFields, because the
 * arrays may have spare capacity.
 */
package com.sap.conn.idoc.rt.record.impl;

import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.rt.DefaultIDocRuntime;
import com.sap.conn.idoc.rt.record.ExtendedFieldMetaData;
import com.sap.conn.idoc.rt.record.RecordMetaData;

import java.util.HashMap;

/**
 * Field layout of a record held in parallel arrays, which AbstractRecord reads directly. A field
 * occupies blength characters at boffset in the record's char buffer. Fields of the object types
 * (17 STRUCTURE, 29 STRING, 30 XSTRING, 99 TABLE) also get a slot oindex in the object array. The
 * layout is built with add() and frozen with lock(); records accept only locked metadata.
 */
public abstract class AbstractMetaData implements RecordMetaData {

	static final long serialVersionUID = 1000L;

	protected String recName;
	/**
	 * Every per-field array has the same capacity, which ensureCapacity reads as name.length;
	 * entries from numFields onward are unused.
	 */
	protected String[] name = DefaultIDocRuntime.EMPTY_STR_ARRAY;
	protected int[] type = new int[0];
	protected int[] blength = new int[0];
	protected int[] boffset = new int[0];
	protected int[] decimals = new int[0];
	protected String[] description = DefaultIDocRuntime.EMPTY_STR_ARRAY;
	protected ExtendedFieldMetaData[] extendedFieldMetaData = new ExtendedFieldMetaData[0];
	protected int[] oindex = new int[0];
	/**
	 * numOdata counts the object-type fields added so far and is also the next free oindex slot.
	 */
	protected int numFields = 0;
	protected int numOdata = 0;

	/**
	 * Set by lock(): [0] is the record length in characters, [1] the same length in bytes at two
	 * bytes per character.
	 */
	protected int[] tabLength = new int[2];

	protected boolean locked = false;

	/** Field name to index, built on first lookup after lock(). */
	private transient HashMap<String, Integer> fieldIndex;

	protected AbstractMetaData(String name) {
		this.recName = name;
	}

	/**
	 * Grows to the larger of the requested capacity and twice the current size. Starting from 0,
	 * successive adds give capacities 1, 2, 4, 8, so n adds reallocate about log2 n times.
	 */
	protected void ensureCapacity(int capacity) {
		if (capacity <= name.length) {
			return;
		}
		final int size = Math.max(capacity, name.length * 2);
		name = copyOf(name, new String[size]);
		description = copyOf(description, new String[size]);
		extendedFieldMetaData = copyOf(extendedFieldMetaData, new ExtendedFieldMetaData[size]);
		type = copyOf(type, size);
		blength = copyOf(blength, size);
		boffset = copyOf(boffset, size);
		decimals = copyOf(decimals, size);
		oindex = copyOf(oindex, size);
	}

	/**
	 * Copies only the first numFields entries, so it must run before numFields is raised.
	 */
	private <T> T[] copyOf(T[] src, T[] dst) {
		System.arraycopy(src, 0, dst, 0, numFields);
		return dst;
	}

	private int[] copyOf(int[] src, int size) {
		final int[] dst = new int[size];
		System.arraycopy(src, 0, dst, 0, numFields);
		return dst;
	}

	/**
	 * Appends a field. Its offset must not lie before the end of the previous field, because
	 * records take the end of the last field as their length.
	 */
	protected void add(String fieldName, int fieldType, int byteLength, int byteOffset, int fieldDecimals,
			String fieldDescription, ExtendedFieldMetaData extMetaData) {
		if (locked) {
			throw new IDocRuntimeException("The metadata of record " + recName + " is locked, no field can be added");
		}
		if (fieldName == null || fieldName.length() == 0) {
			throw new IDocRuntimeException("A field of record " + recName + " needs a name");
		}
		// A linear scan, so adding n fields costs on the order of n² comparisons; names are
		// compared case-sensitively.
		for (int i = 0; i < numFields; i++) {
			if (name[i].equals(fieldName)) {
				throw new IDocRuntimeException("Field " + fieldName + " is already a member of record " + recName);
			}
		}
		// Gaps between fields are allowed, but overlap and negative values are not. For example,
		// if the previous field sits at offset 10 with length 4, it ends at 14: offset 14 or 20
		// passes and 12 throws. A length of 0 passes.
		if (byteLength < 0 || (numFields > 0 && byteOffset < boffset[numFields - 1] + blength[numFields - 1])
				|| byteOffset < 0) {
			throw new IDocRuntimeException("Field " + fieldName + " of record " + recName + " has an illegal layout (offset "
					+ byteOffset + ", length " + byteLength + ")");
		}
		ensureCapacity(numFields + 1);
		name[numFields] = fieldName;
		type[numFields] = fieldType;
		blength[numFields] = byteLength;
		boffset[numFields] = byteOffset;
		decimals[numFields] = fieldDecimals;
		description[numFields] = fieldDescription;
		extendedFieldMetaData[numFields] = extMetaData;
		// For fields CHAR, STRING, TABLE added in that order, oindex becomes -1, 0, 1 and numOdata
		// ends at 2.
		switch (fieldType) {
		case 17:
		case 29:
		case 30:
		case 99:
			oindex[numFields] = numOdata++;
			break;
		default:
			oindex[numFields] = -1;
		}
		// numFields rises only after every array holds the new entry, so the getters never see a
		// half-written field.
		numFields++;
	}

	public void lock() {
		if (!locked) {
			// For a last field at offset 20 with length 8, tabLength becomes 28 characters and 56
			// bytes; with no fields both are 0. Because add keeps the fields ascending, the last
			// field ends farthest. A second call changes nothing.
			final int length = (numFields > 0) ? boffset[numFields - 1] + blength[numFields - 1] : 0;
			tabLength[0] = length;
			tabLength[1] = length * 2;
			locked = true;
		}
	}

	public boolean isLocked() {
		return locked;
	}

	public String getName() {
		return recName;
	}

	public int getNumFields() {
		return numFields;
	}

	public String getName(int index) {
		checkIndex(index);
		return name[index];
	}

	public int getType(int index) {
		checkIndex(index);
		return type[index];
	}

	public int getByteLength(int index) {
		checkIndex(index);
		return blength[index];
	}

	public int getByteOffset(int index) {
		checkIndex(index);
		return boffset[index];
	}

	public int getDecimals(int index) {
		checkIndex(index);
		return decimals[index];
	}

	public String getDescription(int index) {
		checkIndex(index);
		return description[index];
	}

	public ExtendedFieldMetaData getExtendedFieldMetaData(int index) {
		checkIndex(index);
		return extendedFieldMetaData[index];
	}

	/**
	 * The exception carries no record, since only the metadata was asked.
	 */
	public int indexOf(String fieldName) throws IDocFieldNotFoundException {
		// The cached map is reused only while its size matches numFields. Before lock, a fresh map
		// is built on every call and then dropped. Because the field is transient, it is null
		// after deserialization, and the first lookup rebuilds it.
		HashMap<String, Integer> index = fieldIndex;
		if (index == null || index.size() != numFields) {
			index = new HashMap<String, Integer>(numFields * 2);
			for (int i = 0; i < numFields; i++) {
				index.put(name[i], Integer.valueOf(i));
			}
			if (locked) {
				fieldIndex = index;
			}
		}
		// A null name is not looked up; it leads to the same not-found exception.
		final Integer i = (fieldName == null) ? null : index.get(fieldName);
		if (i == null) {
			throw new IDocFieldNotFoundException(null, fieldName, new StringBuilder(100).append("Field \"")
					.append(fieldName).append("\" is not a member of record \"").append(recName).append("\".")
					.toString());
		}
		return i.intValue();
	}

	/**
	 * @return the name of the Java class of the values of the field
	 */
	public String getClassNameOfField(int index) {
		checkIndex(index);
		// STRING gives String and XSTRING gives byte[]; STRUCTURE, TABLE and any code not listed
		// give Object.
		switch (type[index]) {
		case 0:
		case 6:
		case 29:
			return "java.lang.String";
		case 1:
		case 3:
			return "java.util.Date";
		case 2:
		case 23:
		case 24:
			return "java.math.BigDecimal";
		case 4:
		case 30:
			return "byte[]";
		case 7:
			return "java.lang.Double";
		case 8:
		case 9:
		case 10:
			return "java.lang.Integer";
		case 40:
			return "java.lang.Long";
		default:
			return "java.lang.Object";
		}
	}

	/**
	 * The bound is numFields and not the array length, because the arrays may hold spare slots.
	 */
	protected final void checkIndex(int index) {
		if (index < 0 || index >= numFields) {
			throw new IDocRuntimeException(new StringBuilder(100).append("Invalid field index ").append(index)
					.append(" for record ").append(recName).append(" with ").append(numFields).append(" fields")
					.toString());
		}
	}

	/**
	 * Equal when name and field layout agree.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final AbstractMetaData other = (AbstractMetaData) obj;
		// The class must match exactly, so subclasses with the same layout are unequal.
		// Descriptions and extended metadata are not compared.
		if (numFields != other.numFields || (recName == null ? other.recName != null : !recName.equals(other.recName))) {
			return false;
		}
		for (int i = 0; i < numFields; i++) {
			if (type[i] != other.type[i] || blength[i] != other.blength[i] || boffset[i] != other.boffset[i]
					|| decimals[i] != other.decimals[i] || !name[i].equals(other.name[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes in the record name and each field's name and length. Type and offset are left out,
		// which still agrees with equals, since equal objects match on those too.
		int hashcode = (recName == null) ? 0 : recName.hashCode();
		for (int i = 0; i < numFields; i++) {
			hashcode = 31 * (31 * hashcode + name[i].hashCode()) + blength[i];
		}
		return hashcode;
	}

	@Override
	public String toString() {
		// Produces text such as "ORDER [ID CHAR(10)@0, QTY NUM(5)@10]".
		final StringBuilder sb = new StringBuilder(40 + numFields * 40).append(recName).append(" [");
		for (int i = 0; i < numFields; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(name[i]).append(' ').append(getJCOTypeString(type[i])).append('(').append(blength[i]).append(")@")
					.append(boffset[i]);
		}
		return sb.append(']').toString();
	}

	/**
	 * @return the name of a field type, e.g. "CHAR" for 0
	 */
	public static String getJCOTypeString(int type) {
		// Codes not listed come back as, for example, "UNKNOWN(5)".
		switch (type) {
		case 0: return "CHAR";
		case 1: return "DATE";
		case 2: return "BCD";
		case 3: return "TIME";
		case 4: return "BYTE";
		case 6: return "NUM";
		case 7: return "FLOAT";
		case 8: return "INT";
		case 9: return "INT2";
		case 10: return "INT1";
		case 17: return "STRUCTURE";
		case 23: return "DECF16";
		case 24: return "DECF34";
		case 29: return "STRING";
		case 30: return "XSTRING";
		case 40: return "INT8";
		case 99: return "TABLE";
		default: return "UNKNOWN(" + type + ")";
		}
	}
}
