package com.sap.conn.jco;

/**
 * An instance of an ABAP class: its attributes as fields.
 */
public interface JCoAbapObject extends JCoRecord
{
   public JCoClassMetaData getClassMetaData();
}
