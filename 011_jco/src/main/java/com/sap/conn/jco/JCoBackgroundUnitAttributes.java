package com.sap.conn.jco;

/**
 * Attributes of a background unit, created by the runtime together with the unit.
 */
public interface JCoBackgroundUnitAttributes
{
}
