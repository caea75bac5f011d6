package com.sap.conn.jco;

/**
 * Describes the fields of a record, a parameter list or an ABAP class: name, type, lengths,
 * decimals and the metadata of nested structures and tables. Fields are addressed by index or by
 * name. After {@link #lock()} the metadata can no longer be changed.
 */
public interface JCoMetaData
{
   /** Character field (ABAP type C). */
   public static final int TYPE_CHAR = 0;
   /** Date field YYYYMMDD (ABAP type D). */
   public static final int TYPE_DATE = 1;
   /** Packed number (ABAP type P). */
   public static final int TYPE_BCD = 2;
   /** Time field HHMMSS (ABAP type T). */
   public static final int TYPE_TIME = 3;
   /** Raw bytes (ABAP type X). */
   public static final int TYPE_BYTE = 4;
   /** Numeric character field (ABAP type N). */
   public static final int TYPE_NUM = 6;
   /** Floating point number (ABAP type F). */
   public static final int TYPE_FLOAT = 7;
   /** 4-byte integer (ABAP type I). */
   public static final int TYPE_INT = 8;
   /** 2-byte integer. */
   public static final int TYPE_INT2 = 9;
   /** 1-byte integer. */
   public static final int TYPE_INT1 = 10;
   /** Reference to an ABAP object. */
   public static final int TYPE_ABAPOBJECT = 16;
   /** Structure. */
   public static final int TYPE_STRUCTURE = 17;
   /** Decimal floating point number with 16 digits. */
   public static final int TYPE_DECF16 = 23;
   /** Decimal floating point number with 34 digits. */
   public static final int TYPE_DECF34 = 24;
   /** Character string of variable length. */
   public static final int TYPE_STRING = 29;
   /** Byte string of variable length. */
   public static final int TYPE_XSTRING = 30;
   /** 8-byte integer. */
   public static final int TYPE_INT8 = 40;
   /** UTC time stamp. */
   public static final int TYPE_UTCLONG = 51;
   /** UTC time stamp in seconds. */
   public static final int TYPE_UTCSECOND = 52;
   /** UTC time stamp in minutes. */
   public static final int TYPE_UTCMINUTE = 53;
   /** Day. */
   public static final int TYPE_DTDAY = 54;
   /** Week. */
   public static final int TYPE_DTWEEK = 55;
   /** Month. */
   public static final int TYPE_DTMONTH = 56;
   /** Time in seconds. */
   public static final int TYPE_TSECOND = 57;
   /** Time in minutes. */
   public static final int TYPE_TMINUTE = 58;
   /** Calendar day. */
   public static final int TYPE_CDAY = 59;
   /** Exception entry of a function interface. */
   public static final int TYPE_EXCEPTION = 98;
   /** Table. */
   public static final int TYPE_TABLE = 99;

   /**
    * @return the name of the described record, parameter list or class
    */
   public String getName();

   public String getName(int index);

   public int getFieldCount();

   /**
    * @return one of the TYPE_* constants
    */
   public int getType(int index);

   public int getType(String name);

   /**
    * @return the name of the type, e.g. "CHAR"
    */
   public String getTypeAsString(int index);

   public String getTypeAsString(String name);

   /**
    * @return the name of the Java class the values of the field are returned as
    */
   public String getClassNameOfField(int index);

   public String getClassNameOfField(String name);

   /**
    * @return the number of characters of CHAR, NUM, DATE and TIME fields, the number of digits
    *         of BCD fields, and the byte length of all other fields
    */
   public int getLength(int index);

   public int getLength(String name);

   /**
    * @return the length in bytes in the non-Unicode layout
    */
   public int getByteLength(int index);

   public int getByteLength(String name);

   /**
    * @return the length in bytes in the Unicode layout
    */
   public int getUnicodeByteLength(int index);

   public int getUnicodeByteLength(String name);

   public int getDecimals(int index);

   public int getDecimals(String name);

   public String getDescription(int index);

   public String getDescription(String name);

   public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index);

   public JCoExtendedFieldMetaData getExtendedFieldMetaData(String name);

   /**
    * @return the name of the type of a structure, table or ABAP object field
    */
   public String getRecordTypeName(int index);

   public String getRecordTypeName(String name);

   /**
    * @return the metadata of a structure or table field, or null
    */
   public JCoRecordMetaData getRecordMetaData(int index);

   public JCoRecordMetaData getRecordMetaData(String name);

   /**
    * @return the index of the field
    * @throws JCoRuntimeException if there is no field of this name
    */
   public int indexOf(String name);

   public boolean hasField(String name);

   public boolean isStructure(int index);

   public boolean isStructure(String name);

   public boolean isTable(int index);

   public boolean isTable(String name);

   public boolean isAbapObject(int index);

   public boolean isAbapObject(String name);

   public boolean isNestedType1Structure(int index);

   public boolean isNestedType1Structure(String name);

   /**
    * Locks the metadata against further changes.
    */
   public void lock();

   public boolean isLocked();
}
