package com.sap.conn.jco;

/**
 * Iterates over the fields of a structure or of the current row of a table.
 */
public interface JCoRecordFieldIterator extends JCoFieldIterator
{
}
