package com.sap.conn.jco;

/**
 * The export, changing and table parameters of an executed request as one record.
 */
public interface JCoResponse extends JCoRecord
{
   public JCoParameterFieldIterator getParameterFieldIterator();
}
