package com.sap.conn.jco;

/**
 * A structure: one record of fields described by record metadata.
 */
public interface JCoStructure extends JCoRecord
{
   public JCoRecordMetaData getRecordMetaData();

   public JCoRecordFieldIterator getRecordFieldIterator();
}
