package com.sap.conn.jco;

/**
 * Iterates over the parameters of a parameter list, request or response.
 */
public interface JCoParameterFieldIterator extends JCoFieldIterator
{
}
