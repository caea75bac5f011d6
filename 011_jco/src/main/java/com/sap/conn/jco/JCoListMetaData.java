package com.sap.conn.jco;

/**
 * Metadata of a parameter list of a function: besides the field descriptions each parameter has
 * a direction (import, export, changing or, with none of these, table), may be optional and may
 * have a default value.
 */
public interface JCoListMetaData extends JCoMetaData
{
   /**
    * Adds a parameter of a simple type. flags: 1 optional, 2 import, 4 export, 8 changing.
    */
   public void add(String name, int type, int byteLength, int unicodeByteLength, int flags);

   /**
    * Adds a structure or table parameter; its lengths are those of the given record metadata.
    */
   public void add(String name, int type, JCoRecordMetaData recordMetaData, int flags);

   /**
    * recordMetaData is the metadata of a structure or table parameter, or the name of its type.
    */
   public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals,
         String defaultValue, String description, int flags, Object recordMetaData,
         JCoExtendedFieldMetaData extendedMetaData);

   /**
    * recordFieldName is the field of a structure by which the parameter is typed, or null.
    */
   public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals,
         String defaultValue, String description, int flags, Object recordMetaData, String recordFieldName,
         JCoExtendedFieldMetaData extendedMetaData);

   public String getDefault(int index);

   public String getDefault(String name);

   public String getRecordFieldName(int index);

   public String getRecordFieldName(String name);

   public boolean isOptional(int index);

   public boolean isOptional(String name);

   public boolean isImport(int index);

   public boolean isImport(String name);

   public boolean isExport(int index);

   public boolean isExport(String name);

   public boolean isChanging(int index);

   public boolean isChanging(String name);

   public boolean isException(int index);

   public boolean isException(String name);
}
