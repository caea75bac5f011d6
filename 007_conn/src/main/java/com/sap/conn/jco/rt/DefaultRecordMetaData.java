package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import java.io.Serializable;

/**
 * Record field metadata with a byte offset per field in two layouts: index 0 is the non-Unicode
 * layout and index 1 the Unicode layout. The same indexing is used for tabLength and the type1
 * arrays.
 */
public class DefaultRecordMetaData extends AbstractMetaData implements JCoRecordMetaData {

	static final long serialVersionUID = 310220190712L;
	
	/**
	 * Inner sub class calculating and holding the meta data
	 * of FLOW_TYPE1 records.
	 */
	public static class Type1MetaData implements Cloneable, Serializable, RecordMetaDataInternal {
		
		static final long serialVersionUID = 310220190712L;
		
		protected String type1Name[] = JCoRuntime.EMPTY_STR_ARRAY;
		protected int type1Offset[][] = new int[][] {JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY};
		protected int type1Length[][] =  new int[][] {JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY};
		protected int type1BOffset[] = JCoRuntime.EMPTY_INT_ARRAY;
		protected int type1BLength[] = JCoRuntime.EMPTY_INT_ARRAY;
		protected byte type1Type[] = JCoRuntime.EMPTY_BYTE_ARRAY;
		protected byte type1Decimals[] = JCoRuntime.EMPTY_BYTE_ARRAY;
		protected byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;
		protected int type1NumFields = 0;
		
		/** This flag is true if this Type1MetaData was generated automatically
		 * for a record without tables. It is false if the record was explicitly
		 * marked as a nested type1 structure. */
		private boolean isType1OnlyWithoutTables;
		
		protected Type1MetaData(boolean isType1OnlyWithoutTables) {
			this.isType1OnlyWithoutTables=isType1OnlyWithoutTables;
		}

		public Object clone() {
			try {
				Type1MetaData obj = (Type1MetaData)super.clone();
				obj.copy(this);
				return obj;
			}
			catch(CloneNotSupportedException ex) {
				// Unreachable in practice, because the class implements Cloneable.
				return null;
			}
		}
		
		/**
		 * A null template leaves this object unchanged. Only the first type1NumFields entries are
		 * copied, after capacity has been ensured.
		 */
		protected final void copy(Type1MetaData type1Template) {
			if(type1Template == null)
				return;
			
			ensureCapacity(type1Template.type1NumFields);
			type1NumFields = type1Template.type1NumFields;
			System.arraycopy(type1Template.type1Name, 0, type1Name, 0, type1NumFields);
			System.arraycopy(type1Template.type1Offset[0], 0, type1Offset[0], 0, type1NumFields);
			System.arraycopy(type1Template.type1Offset[1], 0, type1Offset[1], 0, type1NumFields);
			System.arraycopy(type1Template.type1BOffset, 0, type1BOffset, 0, type1NumFields);
			System.arraycopy(type1Template.type1Length[0], 0, type1Length[0], 0, type1NumFields);
			System.arraycopy(type1Template.type1Length[1], 0, type1Length[1], 0, type1NumFields);
			System.arraycopy(type1Template.type1BLength, 0, type1BLength, 0, type1NumFields);
			System.arraycopy(type1Template.type1Type, 0, type1Type, 0, type1NumFields);
			System.arraycopy(type1Template.type1Decimals, 0, type1Decimals, 0, type1NumFields);
			System.arraycopy(type1Template.flags, 0, flags, 0, type1NumFields);
		}
		
		/**
		 * Grows every parallel array together and keeps existing entries. It never shrinks, so
		 * array lengths can exceed type1NumFields.
		 */
		private void ensureCapacity(final int capacity) {
			if(type1Name.length < capacity) {
				String old_name[] = type1Name;
				type1Name = new String[capacity];
				System.arraycopy(old_name, 0, type1Name, 0, old_name.length);
				
				int old_offset[][] = type1Offset;
				type1Offset = new int[2][capacity];
				System.arraycopy(old_offset[0], 0, type1Offset[0], 0, old_offset[0].length);
				System.arraycopy(old_offset[1], 0, type1Offset[1], 0, old_offset[1].length);
				
				int old_boffset[] = type1BOffset;
				type1BOffset = new int[capacity];
				System.arraycopy(old_boffset, 0, type1BOffset, 0, old_boffset.length);
				
				int old_length[][] = type1Length;
				type1Length = new int[2][capacity];
				System.arraycopy(old_length[0], 0, type1Length[0], 0, old_length[0].length);
				System.arraycopy(old_length[1], 0, type1Length[1], 0, old_length[1].length);
				
				int old_blength[] = type1BLength;
				type1BLength = new int[capacity];
				System.arraycopy(old_blength, 0, type1BLength, 0, old_blength.length);
	
				byte old_type[] = type1Type;
				type1Type = new byte[capacity];
				System.arraycopy(old_type, 0, type1Type, 0, old_type.length);
				
				byte old_decimals[] = type1Decimals;
				type1Decimals = new byte[capacity];
				System.arraycopy(old_decimals, 0, type1Decimals, 0, old_decimals.length);
				
				byte old_flags[] = flags;
				flags = new byte[capacity];
				System.arraycopy(old_flags, 0, flags, 0, old_flags.length);
			}
		}
		
		protected void constructMetaData (DefaultRecordMetaData metaData) {
			// The count must come first so the arrays are large enough before the recursive fill
			// writes by position.
			type1NumFields = countNumFields(metaData, 0);		
			ensureCapacity(type1NumFields);			
			constructMetaData(metaData, 0, "", 0, 0);
			// Binary offsets are a running sum of binary lengths, not copied from the nested
			// records. For example, lengths 4, 8, 2 give offsets 0, 4, 12.
			type1BOffset[0] = 0;
			for(int i=0; i<type1NumFields-1; ++i)
				type1BOffset[i+1] = type1BOffset[i]+type1BLength[i];
		}
		
		/**
		 * Recursive fill that returns the next free leaf position, so positions carry on across
		 * nesting levels. For example, structure S at offset 10 holding field A at offset 2 gives
		 * leaf "S-A" at offset 12.
		 */
		private final int constructMetaData(DefaultRecordMetaData metaData, int pos, String prefix, int structOffset, int structUnicodeOffset) {
			for (int i = 0; i < metaData.getFieldCount(); ++i) {
				// Only structures are expanded. A table field stays one leaf, which matches
				// countNumFields, so the count and the fill agree.
				if (metaData.getType(i) == JCoMetaData.TYPE_STRUCTURE)
					pos = constructMetaData((DefaultRecordMetaData)metaData.getRecordMetaData(i), pos, prefix+metaData.name[i]+'-', structOffset+metaData.offset[0][i], structUnicodeOffset+metaData.offset[1][i]);
				else {
					type1Name[pos] = prefix + metaData.name[i];
					type1Offset[0][pos] = structOffset + metaData.offset[0][i];
					type1Offset[1][pos] = structUnicodeOffset + metaData.offset[1][i];
					type1Length[0][pos] = metaData.length[0][i];
					type1Length[1][pos] = metaData.length[1][i];
					type1BLength[pos] = metaData.blength[i];
					type1Type[pos] = metaData.type[i];
					type1Decimals[pos] = metaData.decimals[i];
					++pos;
				}
			}
			return pos;
		}
		
		/**
		 * Calculates the number of fields, i.e. fields of metadata to be read for a given 
		 * maximum byte length.
		 * 
		 * @param bufferByteLength maximum byte length the fields have to fit into
		 * @param metaDataUnicodeType 0 for the non-unicode, 1 for the unicode representation
		 * @return number of valid fields of metadata to fit into the given maximum length
		 */
		int computeFieldNumber(int bufferByteLength, int metaDataUnicodeType) {
			/* the maximum number of fields is pretty simple: it comes
			 * from the metadata of a type1 record, which knows all but
			 * the substructure fields at once  */
			int maxFieldNumber = type1NumFields;
			// decrease sequentially --> pretty inefficient
			while(maxFieldNumber>0) {
				--maxFieldNumber;
				if(type1Offset[metaDataUnicodeType][maxFieldNumber] + type1Length[metaDataUnicodeType][maxFieldNumber] <= bufferByteLength) {
					// found first (from right) field with offset + length <= given length
					++maxFieldNumber;
					break;
				}
			}
			return maxFieldNumber;
		}
		
		/*
		 * implementation of RecordMetaDataInternal
		 */
		
		/**
		 * @see RecordMetaDataInternal#getTypes()
		 */
		public byte[] getTypes() {
			return type1Type;
		}
		
		/**
		 * @see RecordMetaDataInternal#getLengths()
		 */
		public int[][] getLengths() {
			return type1Length;
		}
		
		/**
		 * @see RecordMetaDataInternal#getDecimals()
		 */
		public byte[] getDecimals() {
			return type1Decimals;
		}
		
		/**
		 * @see RecordMetaDataInternal#getFieldCount()
		 */
		public int getFieldCount() {
			return type1NumFields;
		}
	}

	protected int offset[][] = new int[][] {JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY};
	protected int tabLength[] = new int[] {0, 0};
	protected String typeName = null;
	protected Type1MetaData type1MetaData = null;
	
	private int deepFieldsCount;
	private boolean isFlat;
	private boolean containsTable;
	private int hashcode = 0;
	public boolean isFlatCharLike;
	
	DefaultRecordMetaData(String name) {
		this(name, 0);
	}
	
	DefaultRecordMetaData(String name, int capacity) {
		super(name);
		ensureCapacity(capacity);
	}

	DefaultRecordMetaData(JCoRecordMetaData obj) {
		super(obj.getName());
		copy(obj);
	}

	/**
	 * The check uses the superclass name array. Offsets are grown in step with it, and only the
	 * first numFields entries are carried over.
	 */
	public final void ensureCapacity(final int capacity) {
		if(name.length >= capacity)
			return;
		super.ensureCapacity(capacity);
		int old_offset[][] = offset;
		offset = new int[2][capacity];
		System.arraycopy(old_offset[0], 0, offset[0], 0, numFields);
		System.arraycopy(old_offset[1], 0, offset[1], 0, numFields);
	}

	/**
	 * A null source is ignored. A DefaultRecordMetaData source gets its type1 data rebuilt into a
	 * fresh object that keeps its explicit or automatic origin. Any other source is re-added field
	 * by field, and type1 data is rebuilt only if the source is marked as nested type1.
	 */
	protected final void copy(JCoRecordMetaData obj) {
		if(obj == null)
			return;
		
		super.copy(obj);
		setRecordLength(obj.getRecordLength(), obj.getUnicodeRecordLength());
		if(obj instanceof DefaultRecordMetaData) {
			DefaultRecordMetaData meta = (DefaultRecordMetaData)obj;
			fastCopy(meta);
			System.arraycopy(meta.offset[0], 0, offset[0], 0, numFields);
			System.arraycopy(meta.offset[1], 0, offset[1], 0, numFields);
			typeName = meta.typeName;
			if(meta.type1MetaData != null) {
				type1MetaData = new Type1MetaData(meta.type1MetaData.isType1OnlyWithoutTables);
				type1MetaData.copy(meta.type1MetaData);
			}
		}
		else {
			for (int i=0, n=obj.getFieldCount(); i<n; ++i) {
                add(obj.getName(i), obj.getType(i), obj.getByteLength(i), obj.getByteOffset(i), obj.getUnicodeByteLength(i), obj.getUnicodeByteOffset(i), obj.getDecimals(i), obj.getDescription(i), obj.getRecordTypeName(i), obj.getExtendedFieldMetaData(i));
			}

			/* we support type1 more or less as read-only during usage, i.e. it is automatically
			 * computed from the flat metadata structure; this is enabled via flag */			
			if (obj.isNestedType1Structure()) {
				type1MetaData = new Type1MetaData(false);
				type1MetaData.constructMetaData(this);
			}
		}
	}

	/**
	 * Adds a new field to the metadata object. For field types TYPE_STRUCTURE
	 * and TYPE_TABLE, use {@link DefaultRecordMetaData#add(String, int, int, int, JCoRecordMetaData)
	 * DefaultRecordMetaData.add(..., JCoRecordMetaData)}.
	 * @see DefaultRecordMetaData#add(String, int, int, int, JCoRecordMetaData)
	 * @param fieldname name of the field
	 * @param fieldType type of the field (see static JCoMetaData.TYPE_XXX constants)
	 * @param byteLength length of the field in character representation (in byte)
	 * @param byteOffset position of the field in the structure/table line
	 * character representation (in byte)
	 * @param unicodeByteLength length of the field in unicode representation (in byte)
	 * @param unicodeOffset position of the field in the structure/table line
	 * unicode representation (in byte)
	 */
	public void add(String fieldname, int fieldType, int byteLength, int byteOffset, int unicodeByteLength, int unicodeOffset) {	
		add(fieldname, fieldType, byteLength, byteOffset, unicodeByteLength, unicodeOffset, 0, null, null, null);
	}
	
	/**
	 * Adds a new field to the metadata object. For other field types than
	 * TYPE_STRUCTURE and TYPE_TABLE, use {@link DefaultRecordMetaData#add(String, int, int, int, int, int)
	 * DefaultRecordMetaData.add(..., int, int, int)} instead.
	 * The field lengths are taken from the given record metadata.
	 * @see DefaultRecordMetaData#add(String, int, int, int, int, int)
	 * @param fieldname name of the field
	 * @param fieldType type of the field (see static JCoMetaData.TYPE_XXX constants)
	 * @param byteOffset position of the field in the structure/table line
	 * character representation (in byte)
	 * @param unicodeOffset position of the field in the structure/table line
	 * unicode representation (in byte)
	 * @param recordMetaData the metadata object of this structure or table
	 */
	public void add(String fieldname, int fieldType, int byteOffset, int unicodeOffset, JCoRecordMetaData recordMetaData) {
		add(fieldname, fieldType, recordMetaData.getRecordLength(), byteOffset, recordMetaData.getUnicodeRecordLength(), unicodeOffset, 0, null, recordMetaData, null);
	}

	/**
	 * After super.add, the new field is at numFields-1 and the previous field at numFields-2.
	 */
	public void add(String fieldName, int fieldtype, int nucByteLength, int nucByteOffset, int ucByteLength, int ucByteOffset, int fieldDecimals, String fieldDesc, Object tabMetaData, JCoExtendedFieldMetaData extended) {
		super.add(fieldName, fieldtype, nucByteLength, ucByteLength, fieldDecimals, fieldDesc, tabMetaData, extended);
		// A negative offset places the field right after the previous one, or at 0 for the first
		// field. For example, previous offset 10 with length 6 gives 16.
		if(nucByteOffset < 0) {
			nucByteOffset = (numFields>1) ? (offset[0][numFields-2] + length[0][numFields-2]) : 0; 
		}
		if(ucByteOffset < 0) {
			ucByteOffset = (numFields>1) ? (offset[1][numFields-2] + length[1][numFields-2]) : 0; 
		}
		this.offset[0][numFields-1] = nucByteOffset;
		this.offset[1][numFields-1] = ucByteOffset;
	}
	
	/************************************************************************************************************
	 * Data section 
	 */
	
	public int getUnicodeRecordLength() {
		return tabLength[1];
	}
	
	public Type1MetaData getType1MetaData() {
		return type1MetaData;
	}

   	/*
   	 * Implementation of JCoRecordMetadata
   	 */
	
	public int getRecordLength() {
		return tabLength[0];
	}

	public void setRecordLength(int tabLength, int tabUCLength) {
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoMetaData object "+recName+
				" is already locked. Changes are no longer possible");
		}
		this.tabLength[0]=tabLength;
		this.tabLength[1]=tabUCLength;
	}
	
	/**
	 * Position of the specified field (by index) in a line of this record in
	 * Unicode representation (in byte).
	 * 
	 * @param index of the field
	 */
	public int getUnicodeByteOffset(int index) {
		checkIndex(index);
		return offset[1][index];
	}

	public int getUnicodeByteOffset(String fieldName) {
		return offset[1][indexOf(fieldName)];
	}
	
	/**
	 * Position of the specified field (by index) in a line of
	 * this record in character representation (in byte).
	 * 
	 * @param index of the field
	 */
	public int getByteOffset(int index) {
		super.checkIndex(index);
		return offset[0][index];
	}

	public int getByteOffset(String fieldName) {
		return offset[0][indexOf(fieldName)];
	}
	
	/**
	 * This is true only for explicitly marked records. Type1 data created automatically for
	 * table-free records does not count.
	 */
	public boolean isNestedType1Structure() {
		return type1MetaData != null && !type1MetaData.isType1OnlyWithoutTables;
	}
	
	public boolean isFlat() {
  		if (!allTypesResolved) {
  			throw new UnsupportedOperationException("The JCoMetaData object "+recName+
  				" is not totally resolved yet");
  		}
		return isFlat;
	}

	public boolean isFlatCharLike(){
		if (!allTypesResolved) 
			throw new UnsupportedOperationException("The JCoMetaData object "+recName+ " is not totally resolved yet");
				
		return isFlatCharLike;
		
	}
	
	/**
	 * Valid only after locking, because the flag is computed in setAllTypesResolved.
	 */
	public boolean containsTable() {
		if (!isLocked()) {
			throw new UnsupportedOperationException("The JCoMetaData object "+recName+
				" is not locked. Changes are still possible");
		}
		return containsTable;
	}

	private boolean containsTableCheck() {
		int i=type.length;
		while(i-- != 0) {
			if (type[i] == JCoMetaData.TYPE_TABLE) {
				return true;   	
			}
		}
		return false;
	}

	public int getDeepFieldsCount() {
		if(!allTypesResolved) {
			throw new UnsupportedOperationException("The JCoMetaData object "+recName+" is not totally resolved yet");
		}
		return deepFieldsCount;
	}
	
	public String getLineType() {
		return typeName;
	}

	public void setLineType(String lineType) {
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoMetaData object "+recName+
				" is already locked. Changes are no longer possible");
		}
		typeName = lineType;
	}
	
	/**
	 * Type1 data is not compared. Only superclass state, offsets, record lengths and line type
	 * take part.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DefaultRecordMetaData))
			return false;

		DefaultRecordMetaData md = (DefaultRecordMetaData)obj;
		if (!super.equals(obj))
			return false;
		for (int i = 0; i < numFields; i++) {
			if (offset[1][i] != md.offset[1][i])
				return false;
			if (offset[0][i] != md.offset[0][i])
				return false;
			
		}
		if (tabLength[0] != md.tabLength[0])
			return false;
		if (tabLength[1] != md.tabLength[1])
			return false;
		if (typeName != null) {
			if (!typeName.equals(md.typeName))
				return false;
		} else if (md.typeName != null)
			return false;
		return true;
	}

	/**
	 * The result is cached, with 0 meaning not yet computed, so a hash that really is 0 is
	 * recomputed on every call. Zero offsets add nothing to it.
	 */
	public int hashCode() {
		if (hashcode==0) {
			for (int i=0; i<numFields; ++i) {
				if (offset[0][i] > 0)
					hashcode = 31*hashcode + offset[0][i];
				if (offset[1][i] > 0)
					hashcode = 31*hashcode + offset[1][i];				
			}
			hashcode = 31*hashcode + tabLength[0];
			hashcode = 31*hashcode + tabLength[1];				
			if (typeName != null)
				hashcode = 31*hashcode + typeName.hashCode();			
		}
		return hashcode;
	}
	
	/**
	 * Indentation is level*10 blanks and columns are padded to 30, 30 and 11 characters. Nested
	 * metadata is printed recursively one level deeper.
	 */
	protected String toString(int level) {
		StringBuilder sb = new StringBuilder();
		sb.append(recName);
		if (typeName != null && typeName.length() != 0) {
			sb.append(" (").append(typeName).append(')');
		}
		sb.append(JCoRuntime.CRLF);
		for (int i = 0; i < numFields; ++i) {
			appendBlanks(sb, level*10);
			String tmp;
			sb.append(tmp = name[i]);			//Name
			appendBlanks(sb, 30-tmp.length());
			sb.append(',');
			if (tabMeta[i] instanceof String) {
				sb.append(tmp = (String)tabMeta[i]); //Tabname
				appendBlanks(sb, 30-tmp.length());
			} else if (tabMeta[i] instanceof JCoMetaData) {
				sb.append(tmp = ((JCoMetaData)tabMeta[i]).getName());
				appendBlanks(sb, 30-tmp.length());
			} else {						//no Tabname
				appendBlanks(sb, 30);
			}
			sb.append(',');
			sb.append(tmp=getJCOTypeString(type[i]));  //Type
			appendBlanks(sb, 11-tmp.length());
			sb.append(',');
			sb.append(blength[i]);			//length
			sb.append(',');
			sb.append(boffset[i]);			
			sb.append(',');
			sb.append(length[0][i]);			//length
			sb.append(',');
			sb.append(offset[0][i]);			//offset
			sb.append(',');
			sb.append(length[1][i]);			//length
			sb.append(',');
			sb.append(offset[1][i]);			//offset
			sb.append(',');
			sb.append(decimals[i]);          //decimals
			sb.append(',');
			if (description!=null && description.length>i && description[i]!=null) {
				sb.append(description[i]); 	    //description
			}
			sb.append(JCoRuntime.CRLF);
			if (tabMeta[i] != null && tabMeta[i] instanceof AbstractMetaData)
				sb.append(((AbstractMetaData)tabMeta[i]).toString(level+1));
		}
		appendBlanks(sb, level*10);
		sb.append("record length: ");
		sb.append(tabLength[0]);
		sb.append(',');
		sb.append(tabLength[1]);
		sb.append(JCoRuntime.CRLF);
		return sb.toString();
	}

	/**
	 * Record lengths are raised to at least the end of the last field only, in both layouts. For
	 * example, last offset 20 with length 8 gives at least 28.
	 */
	protected void onLock() {
		if (numFields > 0) {
			int minLength = offset[0][numFields - 1] + length[0][numFields - 1];
			int minLengthUC = offset[1][numFields - 1] + length[1][numFields - 1];
			
			if (tabLength[0] < minLength) {
				tabLength[0] = minLength;
			}
			
			if (tabLength[1] < minLengthUC) {
				tabLength[1] = minLengthUC;
			}
		}
		
		// Resolution-dependent flags are computed here if types were already resolved before
		// locking.
		if (allTypesResolved) {
			setAllTypesResolved();
		}
	}

	/**
	 * Order matters. containsTable and deepFieldsCount feed isFlat, and isFlatCharLike needs
	 * isFlat. A record is flat only with no tables and no structures, meaning its deep count
	 * equals its top-level count.
	 */
	protected void setAllTypesResolved() {
		super.setAllTypesResolved();
		containsTable = containsTableCheck();

		deepFieldsCount = countNumFields(this, 0);

		isFlat = !containsTable && deepFieldsCount == numFields;

		// Table-free records get type1 data automatically unless it was already marked explicitly.
		if (!containsTable && type1MetaData == null) {		
			createNestedType1Structure(true);			
		} 
		
		isFlatCharLike= isFlatCharLike(isFlat);
	}

	
	/*****************************************************************************************
	 * classfunction section 
	 */

	public void markAsNestedType1Structure() {
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoMetaData object "+recName+
				" is already locked. Changes are no longer possible");
		}
		createNestedType1Structure(false);
	}
	
	protected void createNestedType1Structure(boolean isType1OnlyWithoutTables) {
		type1MetaData = new Type1MetaData(isType1OnlyWithoutTables);
		type1MetaData.constructMetaData(this);
	}
	
	/**
	 * Counts leaf fields, expanding structures recursively. Missing sub-metadata and table fields
	 * each count as one.
	 */
	private static int countNumFields(JCoRecordMetaData metaData, int alreadyfoundFieldCount) {
		if (metaData == null) {
			// no metadata available --> single field
			return alreadyfoundFieldCount+1;
		}
		else {
			for (int i = 0; i < metaData.getFieldCount(); ++i) {
				if (metaData.getType(i) == JCoMetaData.TYPE_STRUCTURE) {
					alreadyfoundFieldCount = countNumFields(metaData.getRecordMetaData(i), alreadyfoundFieldCount);
				} 
				else {
					// ITab is not a sub structure --> single field
					++alreadyfoundFieldCount;
				}
			}
			return alreadyfoundFieldCount;
		}
	}

	/**
	 * Calculates the number of fields, i.e. fields of metadata to be read for a given 
	 * maximum byte length.
	 * 
	 * @param bufferByteLength maximum byte length the fields have to fit into
	 * @param metaDataUnicodeType 0 for the non-unicode, 1 for the unicode representation
	 * @return number of valid fields of metadata to fit into the given maximum length
	 */
	int computeFieldNumber(int bufferByteLength, int metaDataUnicodeType) {
		int maxFieldNumber = numFields;
		// decrease sequentially --> pretty inefficient
		while(maxFieldNumber>0) {
			--maxFieldNumber;
			if(offset[metaDataUnicodeType][maxFieldNumber] + length[metaDataUnicodeType][maxFieldNumber]  <= bufferByteLength) {
				// found first (from right) field with offset + length <= given length
				++maxFieldNumber;
				break;
			}
		}
		return maxFieldNumber;
	}

	/**
	 * Return true, if the metadata represent a flat structure with character-like
	 * types only (CHAR, DATE, TIME, NUM).
	 * @param isFlat whether the metadata is flat
	 * @return true if flat and character-like
	 */
	private boolean isFlatCharLike(boolean isFlat) {
		if(!isFlat) {
			return false;
		}
		for(int i=0; i<numFields; i++) {
			switch (type[i]) {
				case JCoMetaData.TYPE_CHAR:
				case JCoMetaData.TYPE_DATE:
				case JCoMetaData.TYPE_TIME:
				case JCoMetaData.TYPE_NUM:
					continue;
				default:
					return false;
			}
		}
		return true;
	}
}
