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
 * layout. blength and boffset describe the internal char buffer of a record: character-like
 * fields take one char per character, binary fields two bytes per char. Fields kept as objects
 * (strings, xstrings, structures, tables, objects) take no room in the char buffer (blength 0);
 * their slot in the object array is oindex, which is -1 for all other fields.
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
    protected Object tabMeta[] = JCoRuntime.EMPTY_OBJ_ARRAY;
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

    public void ensureCapacity(int capacity) { }
    protected void copy(JCoMetaData obj) { }
    protected void fastCopy(AbstractMetaData meta) { }
    protected void add(String fieldName, int fieldType, int nucByteLength, int ucByteLength, int fieldDecimals,
        String fieldDesc, Object tabMetaData, JCoExtendedFieldMetaData extended) { }
    public String getName() { return recName; }
    public String getName(int index) { return null; }
    public int getFieldCount() { return numFields; }
    public int getType(int index) { return 0; }
    public int getType(String fieldName) { return 0; }
    public String getTypeAsString(int index) { return null; }
    public String getTypeAsString(String fieldName) { return null; }
    public String getRecordTypeName(int index) { return null; }
    public String getRecordTypeName(String fieldName) { return null; }
    public JCoRecordMetaData getRecordMetaData(int index) { return null; }
    public JCoRecordMetaData getRecordMetaData(String fieldName) { return null; }
    public String getClassNameOfField(int index) { return null; }
    public String getClassNameOfField(String fieldName) { return null; }
    public int getLength(int index) { return 0; }
    public int getLength(String fieldName) { return 0; }
    public int getByteLength(int index) { return 0; }
    public int getByteLength(String fieldName) { return 0; }
    public int getUnicodeByteLength(int index) { return 0; }
    public int getUnicodeByteLength(String fieldName) { return 0; }
    public int getDecimals(int index) { return 0; }
    public int getDecimals(String fieldName) { return 0; }
    public String getDescription(int index) { return null; }
    public String getDescription(String fieldName) { return null; }
    public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index) { return null; }
    public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName) { return null; }
    public int indexOf(String fieldName) { return -1; }
    public boolean hasField(String fieldName) { return false; }
    public boolean isStructure(int index) { return false; }
    public boolean isStructure(String fieldName) { return false; }
    public boolean isTable(int index) { return false; }
    public boolean isTable(String fieldName) { return false; }
    public boolean isAbapObject(int index) { return false; }
    public boolean isAbapObject(String fieldName) { return false; }
    public boolean isNestedType1Structure(int index) { return false; }
    public boolean isNestedType1Structure(String fieldName) { return false; }
    public void lock() { }
    public boolean isLocked() { return locked; }
    protected void onLock() { }
    protected void setAllTypesResolved() { allTypesResolved = true; }
    public boolean isAllTypesResolved() { return allTypesResolved; }
    protected final void checkIndex(int index) { }
    protected static final void appendBlanks(StringBuilder sb, int count) { }
    protected String toString(int level) { return null; }
    public byte[] getTypes() { return type; }
    public int[][] getLengths() { return length; }
    public byte[] getDecimals() { return decimals; }
    public static int getJCOType(char abapType) { return -1; }
    public static char getJCOTypeChar(int jcoType) { return ' '; }
    public static String getJCOTypeString(int jcoType) { return null; }
}
