package com.sap.conn.jco;

/**
 * Metadata of a structure or of the line of a table. Besides the field descriptions it holds the
 * offset of each field and the length of a line, both in the non-Unicode and the Unicode layout.
 */
public interface JCoRecordMetaData extends JCoMetaData
{
   /**
    * Adds a field of a simple type.
    */
   public void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength,
         int unicodeByteOffset);

   /**
    * Adds a structure or table field; its lengths are those of the given record metadata.
    */
   public void add(String name, int type, int byteOffset, int unicodeByteOffset, JCoRecordMetaData recordMetaData);

   /**
    * Adds a field. recordMetaData is the metadata of a structure or table field, or the name of
    * its type; a negative offset places the field behind the previous one.
    */
   public void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength,
         int unicodeByteOffset, int decimals, String description, Object recordMetaData,
         JCoExtendedFieldMetaData extendedMetaData);

   /**
    * @return the length of a line in bytes in the non-Unicode layout
    */
   public int getRecordLength();

   /**
    * @return the length of a line in bytes in the Unicode layout
    */
   public int getUnicodeRecordLength();

   public void setRecordLength(int byteLength, int unicodeByteLength);

   public int getByteOffset(int index);

   public int getByteOffset(String name);

   public int getUnicodeByteOffset(int index);

   public int getUnicodeByteOffset(String name);

   public boolean isNestedType1Structure();

   public String getLineType();

   public void setLineType(String lineType);
}
