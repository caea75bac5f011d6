package com.sap.conn.jco;

/**
 * Iterates over the fields of a record.
 */
public interface JCoFieldIterator
{
   public boolean hasNextField();

   public JCoField nextField();
}
