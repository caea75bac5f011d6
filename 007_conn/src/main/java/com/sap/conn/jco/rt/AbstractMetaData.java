package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.io.Serializable;

/**
 * Common field metadata of records, parameter lists and classes. The arrays run parallel: entry i
 * of each describes field i, and only the first numFields entries are valid.
 * <p>
 * length[0] holds the byte length of a field in the non-Unicode layout, length[1] in the Unicode
 * layout. blength and boffset describe the char buffer of a record: character-like fields take
 * one char per character, binary fields two bytes per char. Fields held as objects (strings,
 * xstrings, structures, tables, ABAP objects, boxes) take no room in the char buffer (blength
 * 0); their slot in the object array is oindex, which is -1 for all other fields. boffset runs
 * on over all fields, so the row length is boffset + blength of the last field.
 */
public abstract class AbstractMetaData implements JCoMetaData, Serializable, RecordMetaDataInternal {

    static final long serialVersionUID = 310220190712L;

    protected String recName;
    protected String name[] = JCoRuntime.EMPTY_STR_ARRAY;
    protected byte type[] = JCoRuntime.EMPTY_BYTE_ARRAY;
    protected int length[][] = new int[][] {JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY};
    protected int blength[] = JCoRuntime.EMPTY_INT_ARRAY;
    protected int boffset[] = JCoRuntime.EMPTY_INT_ARRAY;
    protected byte decimals[] = JCoRuntime.EMPTY_BYTE_ARRAY;
    protected String description[] = JCoRuntime.EMPTY_STR_ARRAY;
    /**
     * Per field the nested metadata (record or class metadata), or its name while it is not yet
     * resolved, or null for simple fields.
     */
    protected Serializable tabMeta[] = JCoRuntime.EMPTY_SER_ARRAY;
    protected JCoExtendedFieldMetaData extendedFieldMetaData[] = new JCoExtendedFieldMetaData[0];
    protected int oindex[] = JCoRuntime.EMPTY_INT_ARRAY;
    protected int numFields = 0;
    protected int numOdata = 0;
    protected String comment = null;
    protected boolean allTypesResolved = false;
    private boolean locked = false;

    protected AbstractMetaData(String name) {
        this.recName = name;
    }

    /**
     * Grows every parallel array to capacity. Existing entries keep their index; it never shrinks.
     */
    public void ensureCapacity(int capacity) {
        if (name.length >= capacity)
            return;
        String[] oldName = name;
        name = new String[capacity];
        System.arraycopy(oldName, 0, name, 0, numFields);
        byte[] oldType = type;
        type = new byte[capacity];
        System.arraycopy(oldType, 0, type, 0, numFields);
        int[][] oldLength = length;
        length = new int[2][capacity];
        System.arraycopy(oldLength[0], 0, length[0], 0, numFields);
        System.arraycopy(oldLength[1], 0, length[1], 0, numFields);
        int[] oldBlength = blength;
        blength = new int[capacity];
        System.arraycopy(oldBlength, 0, blength, 0, numFields);
        int[] oldBoffset = boffset;
        boffset = new int[capacity];
        System.arraycopy(oldBoffset, 0, boffset, 0, numFields);
        byte[] oldDecimals = decimals;
        decimals = new byte[capacity];
        System.arraycopy(oldDecimals, 0, decimals, 0, numFields);
        String[] oldDescription = description;
        description = new String[capacity];
        System.arraycopy(oldDescription, 0, description, 0, numFields);
        Serializable[] oldTabMeta = tabMeta;
        tabMeta = new Serializable[capacity];
        System.arraycopy(oldTabMeta, 0, tabMeta, 0, numFields);
        JCoExtendedFieldMetaData[] oldExtended = extendedFieldMetaData;
        extendedFieldMetaData = new JCoExtendedFieldMetaData[capacity];
        System.arraycopy(oldExtended, 0, extendedFieldMetaData, 0, numFields);
        int[] oldOindex = oindex;
        oindex = new int[capacity];
        System.arraycopy(oldOindex, 0, oindex, 0, numFields);
    }

    /**
     * Prepares the copy of obj: makes room for its fields. The fields themselves are taken over by
     * the subclass, either by fastCopy or field by field through add.
     */
    protected void copy(JCoMetaData obj) {
        if (obj == null)
            return;
        ensureCapacity(obj.getFieldCount());
    }

    /**
     * Takes over all field arrays of an instance of this implementation.
     */
    protected void fastCopy(AbstractMetaData meta) {
        ensureCapacity(meta.numFields);
        numFields = meta.numFields;
        numOdata = meta.numOdata;
        System.arraycopy(meta.name, 0, name, 0, numFields);
        System.arraycopy(meta.type, 0, type, 0, numFields);
        System.arraycopy(meta.length[0], 0, length[0], 0, numFields);
        System.arraycopy(meta.length[1], 0, length[1], 0, numFields);
        System.arraycopy(meta.blength, 0, blength, 0, numFields);
        System.arraycopy(meta.boffset, 0, boffset, 0, numFields);
        System.arraycopy(meta.decimals, 0, decimals, 0, numFields);
        System.arraycopy(meta.description, 0, description, 0, numFields);
        System.arraycopy(meta.tabMeta, 0, tabMeta, 0, numFields);
        System.arraycopy(meta.extendedFieldMetaData, 0, extendedFieldMetaData, 0, numFields);
        System.arraycopy(meta.oindex, 0, oindex, 0, numFields);
        comment = meta.comment;
        allTypesResolved = meta.allTypesResolved;
    }

    /**
     * Appends a field. Lengths of 0 (or less) are replaced by the fixed lengths of the type, so a
     * DATE, a TIME or a number may be added without lengths. tabMetaData is the nested record or
     * class metadata, or its name to be resolved later.
     */
    protected void add(String fieldName, int fieldType, int nucByteLength, int ucByteLength, int fieldDecimals,
        String fieldDesc, Object tabMetaData, JCoExtendedFieldMetaData extended) {
        if (locked) {
            throw new UnsupportedOperationException("The JCoMetaData object " + recName
                + " is already locked. Changes are no longer possible");
        }
        if (fieldName == null) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Field name is null");
        }
        if (name.length <= numFields)
            ensureCapacity(numFields < 5 ? numFields + 5 : numFields * 2);

        int fixedLength = getFixedByteLength(fieldType);
        if (fixedLength > 0) {
            if (nucByteLength <= 0)
                nucByteLength = fixedLength;
            if (ucByteLength <= 0)
                ucByteLength = (fieldType == JCoMetaData.TYPE_DATE || fieldType == JCoMetaData.TYPE_TIME)
                    ? 2 * fixedLength : fixedLength;
        }

        int i = numFields;
        name[i] = fieldName;
        type[i] = (byte) fieldType;
        length[0][i] = nucByteLength;
        length[1][i] = ucByteLength;
        decimals[i] = (byte) fieldDecimals;
        description[i] = fieldDesc;
        tabMeta[i] = (Serializable) tabMetaData;
        extendedFieldMetaData[i] = extended;
        boffset[i] = (i == 0) ? 0 : boffset[i - 1] + blength[i - 1];
        if (isObjectType(fieldType)) {
            blength[i] = 0;
            oindex[i] = numOdata++;
        } else {
            blength[i] = getBufferLength(fieldType, nucByteLength, ucByteLength);
            oindex[i] = -1;
        }
        numFields++;
        if (tabMetaData instanceof String && isNestedType(fieldType))
            allTypesResolved = false;
    }

    /**
     * @return true for the field types whose nested metadata (record or class metadata) has to be
     * resolved; for other fields a type name is only informative
     */
    static boolean isNestedType(int fieldType) {
        return fieldType == JCoMetaData.TYPE_STRUCTURE || fieldType == JCoMetaData.TYPE_TABLE
            || fieldType == 16 /* ABAPOBJECT */;
    }

    /**
     * @return true for the field types whose values are held as objects, not in the char buffer
     */
    static boolean isObjectType(int fieldType) {
        switch (fieldType) {
            case JCoMetaData.TYPE_STRING:
            case JCoMetaData.TYPE_XSTRING:
            case JCoMetaData.TYPE_STRUCTURE:
            case JCoMetaData.TYPE_TABLE:
            case 16 /* ABAPOBJECT */:
            case 31 /* BREF, box */:
            case 32 /* BRFG, generic box */:
                return true;
            default:
                return false;
        }
    }

    /**
     * Byte length of the types that have one fixed length (in the non-Unicode layout), else 0.
     */
    static int getFixedByteLength(int fieldType) {
        switch (fieldType) {
            case 10: // INT1
                return 1;
            case 9: // INT2
            case 58: // TMINUTE
            case 59: // CDAY
                return 2;
            case 8: // INT
            case 54: // DTDAY
            case 55: // DTWEEK
            case 56: // DTMONTH
            case 57: // TSECOND
                return 4;
            case 1: // DATE
                return 8;
            case 3: // TIME
                return 6;
            case 7: // FLOAT
            case 23: // DECF16
            case 40: // INT8
            case 51: // UTCLONG
            case 52: // UTCSECOND
            case 53: // UTCMINUTE
            case 29: // STRING
            case 30: // XSTRING
            case 16: // ABAPOBJECT
                return 8;
            case 24: // DECF34
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Chars a field takes in the char buffer: one per character for CHAR, NUM, DATE and TIME, one
     * per two bytes for all binary types.
     */
    static int getBufferLength(int fieldType, int nucByteLength, int ucByteLength) {
        switch (fieldType) {
            case 0: // CHAR
            case 6: // NUM
            case 1: // DATE
            case 3: // TIME
                return Math.max(nucByteLength, ucByteLength / 2);
            case 98: // exception
                return 0;
            default:
                int bytes = Math.max(nucByteLength, ucByteLength);
                return (bytes + 1) / 2;
        }
    }

    public String getName() {
        return recName;
    }

    public String getName(int index) {
        checkIndex(index);
        return name[index];
    }

    public int getFieldCount() {
        return numFields;
    }

    public int getType(int index) {
        checkIndex(index);
        return type[index];
    }

    public int getType(String fieldName) {
        return type[indexOf(fieldName)];
    }

    public String getTypeAsString(int index) {
        checkIndex(index);
        return getJCOTypeString(type[index]);
    }

    public String getTypeAsString(String fieldName) {
        return getJCOTypeString(type[indexOf(fieldName)]);
    }

    /**
     * @return the name of the nested record or class metadata of the field, or null for simple
     * fields without a type name
     */
    public String getRecordTypeName(int index) {
        checkIndex(index);
        Object meta = tabMeta[index];
        if (meta instanceof String)
            return (String) meta;
        if (meta instanceof JCoMetaData)
            return ((JCoMetaData) meta).getName();
        return null;
    }

    public String getRecordTypeName(String fieldName) {
        return getRecordTypeName(indexOf(fieldName));
    }

    /**
     * @return the nested record metadata of a structure or table field, or null if the field has
     * none or it is not resolved yet
     */
    public JCoRecordMetaData getRecordMetaData(int index) {
        checkIndex(index);
        Object meta = tabMeta[index];
        return (meta instanceof JCoRecordMetaData) ? (JCoRecordMetaData) meta : null;
    }

    public JCoRecordMetaData getRecordMetaData(String fieldName) {
        return getRecordMetaData(indexOf(fieldName));
    }

    /**
     * @return the name of the Java class of the values of the field
     */
    public String getClassNameOfField(int index) {
        checkIndex(index);
        switch (type[index]) {
            case 0: // CHAR
            case 6: // NUM
            case 29: // STRING
                return "java.lang.String";
            case 1: // DATE
            case 3: // TIME
                return "java.util.Date";
            case 2: // BCD
            case 23: // DECF16
            case 24: // DECF34
                return "java.math.BigDecimal";
            case 4: // BYTE
            case 30: // XSTRING
                return "byte[]";
            case 7: // FLOAT
                return "java.lang.Double";
            case 8: // INT
            case 9: // INT2
            case 10: // INT1
                return "java.lang.Integer";
            case 40: // INT8
                return "java.lang.Long";
            case 16:
                return "com.sap.conn.jco.JCoAbapObject";
            case 17:
                return "com.sap.conn.jco.JCoStructure";
            case 99:
                return "com.sap.conn.jco.JCoTable";
            case 51: // UTCLONG
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return "java.lang.String";
            default:
                return "java.lang.Object";
        }
    }

    public String getClassNameOfField(String fieldName) {
        return getClassNameOfField(indexOf(fieldName));
    }

    /**
     * @return the number of characters of CHAR, NUM, DATE and TIME fields, the number of digits of
     * BCD fields, and the byte length of all other fields
     */
    public int getLength(int index) {
        checkIndex(index);
        switch (type[index]) {
            case 0:
            case 1:
            case 3:
            case 6:
                return blength[index];
            case 2:
                return 2 * length[0][index] - 1;
            default:
                return length[0][index];
        }
    }

    public int getLength(String fieldName) {
        return getLength(indexOf(fieldName));
    }

    public int getByteLength(int index) {
        checkIndex(index);
        return length[0][index];
    }

    public int getByteLength(String fieldName) {
        return length[0][indexOf(fieldName)];
    }

    public int getUnicodeByteLength(int index) {
        checkIndex(index);
        return length[1][index];
    }

    public int getUnicodeByteLength(String fieldName) {
        return length[1][indexOf(fieldName)];
    }

    public int getDecimals(int index) {
        checkIndex(index);
        return decimals[index];
    }

    public int getDecimals(String fieldName) {
        return decimals[indexOf(fieldName)];
    }

    public String getDescription(int index) {
        checkIndex(index);
        return description[index];
    }

    public String getDescription(String fieldName) {
        return description[indexOf(fieldName)];
    }

    public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index) {
        checkIndex(index);
        return extendedFieldMetaData[index];
    }

    public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName) {
        return extendedFieldMetaData[indexOf(fieldName)];
    }

    /**
     * Names are compared exactly (case-sensitive).
     *
     * @throws JCoRuntimeException group 127 (JCO_ERROR_FIELD_NOT_FOUND) if there is no such field
     */
    public int indexOf(String fieldName) {
        int index = indexOfFieldInternal(fieldName);
        if (index < 0) {
            throw new JCoRuntimeException(127, "JCO_ERROR_FIELD_NOT_FOUND", "Field " + fieldName
                + " not a member of " + recName);
        }
        return index;
    }

    /**
     * Like indexOf, but gives -1 for a name that is not a field.
     */
    public int indexOfFieldInternal(String fieldName) {
        if (fieldName != null) {
            for (int i = 0; i < numFields; i++) {
                if (fieldName.equals(name[i]))
                    return i;
            }
        }
        return -1;
    }

    public boolean hasField(String fieldName) {
        return indexOfFieldInternal(fieldName) >= 0;
    }

    public boolean isStructure(int index) {
        checkIndex(index);
        return type[index] == JCoMetaData.TYPE_STRUCTURE;
    }

    public boolean isStructure(String fieldName) {
        return type[indexOf(fieldName)] == JCoMetaData.TYPE_STRUCTURE;
    }

    public boolean isTable(int index) {
        checkIndex(index);
        return type[index] == JCoMetaData.TYPE_TABLE;
    }

    public boolean isTable(String fieldName) {
        return type[indexOf(fieldName)] == JCoMetaData.TYPE_TABLE;
    }

    public boolean isAbapObject(int index) {
        checkIndex(index);
        return type[index] == 16 /* ABAPOBJECT */;
    }

    public boolean isAbapObject(String fieldName) {
        return type[indexOf(fieldName)] == 16 /* ABAPOBJECT */;
    }

    /**
     * @return true if the field is a structure whose record metadata is marked as nested type1
     * structure
     */
    public boolean isNestedType1Structure(int index) {
        checkIndex(index);
        return type[index] == JCoMetaData.TYPE_STRUCTURE && tabMeta[index] instanceof DefaultRecordMetaData
            && ((DefaultRecordMetaData) tabMeta[index]).isNestedType1Structure();
    }

    public boolean isNestedType1Structure(String fieldName) {
        return isNestedType1Structure(indexOf(fieldName));
    }

    /**
     * Locks the metadata against changes. The types count as resolved when every nested field
     * refers to metadata objects; then onLock sees allTypesResolved already set.
     */
    public void lock() {
        if (locked)
            return;
        if (!allTypesResolved)
            allTypesResolved = checkAllTypesResolved(this, 0);
        locked = true;
        onLock();
    }

    /**
     * A structure, table or object field is unresolved while its nested metadata is only known by
     * name. Nested record
     * metadata is checked down to its own fields; class metadata is not descended into, as a class
     * may refer to itself.
     */
    private static boolean checkAllTypesResolved(AbstractMetaData meta, int depth) {
        if (meta.allTypesResolved)
            return true;
        for (int i = 0; i < meta.numFields; i++) {
            Object nested = meta.tabMeta[i];
            if (nested instanceof String && isNestedType(meta.type[i]))
                return false;
            if (nested instanceof AbstractMetaData && !(nested instanceof DefaultClassMetaData) && depth < 100
                && !checkAllTypesResolved((AbstractMetaData) nested, depth + 1))
                return false;
        }
        return true;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Called once when the metadata is locked.
     */
    protected void onLock() {
    }

    /**
     * Marks the types as resolved, and nested metadata that is not yet marked as well (first, so
     * the nested flags are known to this object).
     */
    protected void setAllTypesResolved() {
        allTypesResolved = true;
        for (int i = 0; i < numFields; i++) {
            if (tabMeta[i] instanceof AbstractMetaData) {
                AbstractMetaData nested = (AbstractMetaData) tabMeta[i];
                if (!nested.allTypesResolved)
                    nested.setAllTypesResolved();
            }
        }
    }

    /**
     * @throws JCoRuntimeException group 127 (JCO_ERROR_FIELD_NOT_FOUND) for an index outside the
     * fields
     */
    protected final void checkIndex(int index) {
        if (index < 0 || index >= numFields) {
            throw new JCoRuntimeException(127, "JCO_ERROR_FIELD_NOT_FOUND", "Invalid index " + index
                + " for the metadata of " + recName + " with " + numFields + " fields");
        }
    }

    /**
     * Appends count blanks; nothing for count 0 or less.
     */
    protected static final void appendBlanks(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++)
            sb.append(' ');
    }

    protected abstract String toString(int level);

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Same class, name and field definitions (name, type, lengths, decimals, nested type name).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;
        AbstractMetaData md = (AbstractMetaData) obj;
        if (recName == null ? md.recName != null : !recName.equals(md.recName))
            return false;
        if (numFields != md.numFields)
            return false;
        for (int i = 0; i < numFields; i++) {
            if (type[i] != md.type[i] || length[0][i] != md.length[0][i] || length[1][i] != md.length[1][i]
                || decimals[i] != md.decimals[i] || !name[i].equals(md.name[i]))
                return false;
            String typeName = getRecordTypeName(i);
            String otherTypeName = md.getRecordTypeName(i);
            if (typeName == null ? otherTypeName != null : !typeName.equals(otherTypeName))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = recName == null ? 0 : recName.hashCode();
        for (int i = 0; i < numFields; i++)
            hash = 31 * hash + name[i].hashCode();
        return hash;
    }

    // RecordMetaDataInternal

    public byte[] getTypes() {
        return type;
    }

    public int[][] getLengths() {
        return length;
    }

    public byte[] getDecimals() {
        return decimals;
    }

    /**
     * Maps the ABAP type character (as the metadata function modules deliver it) to the field type.
     *
     * @return the field type, or -1 for an unknown character
     */
    public static int getJCOType(char abapType) {
        switch (abapType) {
            case 'C': return 0;
            case 'D': return 1;
            case 'P': return 2;
            case 'T': return 3;
            case 'X': return 4;
            case 'N': return 6;
            case 'F': return 7;
            case 'I': return 8;
            case 's': return 9;
            case 'b': return 10;
            case 'r': return 16;
            case 'u':
            case 'v': return 17;
            case 'a': return 23;
            case 'e': return 24;
            case 'g': return 29;
            case 'y': return 30;
            case 'j': return 31;
            case 'k': return 32;
            case '8': return 40;
            case 'p': return 51;
            case 'n': return 52;
            case 'w': return 53;
            case 'd': return 54;
            case '7': return 55;
            case 'x': return 56;
            case 't': return 57;
            case 'i': return 58;
            case 'c': return 59;
            case 'h': return 99;
            default: return -1;
        }
    }

    /**
     * Inverse of {@link #getJCOType(char)}; structures map to 'u'.
     *
     * @return the ABAP type character, or ' ' for types without one
     */
    public static char getJCOTypeChar(int jcoType) {
        switch (jcoType) {
            case 0: return 'C';
            case 1: return 'D';
            case 2: return 'P';
            case 3: return 'T';
            case 4: return 'X';
            case 6: return 'N';
            case 7: return 'F';
            case 8: return 'I';
            case 9: return 's';
            case 10: return 'b';
            case 16: return 'r';
            case 17: return 'u';
            case 23: return 'a';
            case 24: return 'e';
            case 29: return 'g';
            case 30: return 'y';
            case 31: return 'j';
            case 32: return 'k';
            case 40: return '8';
            case 51: return 'p';
            case 52: return 'n';
            case 53: return 'w';
            case 54: return 'd';
            case 55: return '7';
            case 56: return 'x';
            case 57: return 't';
            case 58: return 'i';
            case 59: return 'c';
            case 99: return 'h';
            default: return ' ';
        }
    }

    /**
     * @return the name of the field type, e.g. "CHAR" for 0
     */
    public static String getJCOTypeString(int jcoType) {
        switch (jcoType) {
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
            case 16: return "ABAPOBJECT";
            case 17: return "STRUCTURE";
            case 23: return "DECF16";
            case 24: return "DECF34";
            case 29: return "STRING";
            case 30: return "XSTRING";
            case 31: return "BREF";
            case 32: return "BRFG";
            case 40: return "INT8";
            case 51: return "UTCLONG";
            case 52: return "UTCSECOND";
            case 53: return "UTCMINUTE";
            case 54: return "DTDAY";
            case 55: return "DTWEEK";
            case 56: return "DTMONTH";
            case 57: return "TSECOND";
            case 58: return "TMINUTE";
            case 59: return "CDAY";
            case 98: return "EXCEPTION";
            case 99: return "TABLE";
            default: return "UNKNOWN(" + jcoType + ")";
        }
    }
}
