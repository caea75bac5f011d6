package com.sap.conn.jco;

/**
 * One field of a record, by which its description and value can be read and its value set.
 */
public interface JCoField
{
   public String getName();

   /**
    * @return one of the JCoMetaData.TYPE_* constants
    */
   public int getType();

   public String getTypeAsString();

   public String getDescription();

   public Object getValue();

   public String getString();

   public void setValue(Object value);

   public boolean isInitialized();
}
