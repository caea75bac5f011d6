package com.sap.conn.jco;

/**
 * Additional data of a field beyond its type and lengths, attached to a field when the metadata
 * is built.
 */
public interface JCoExtendedFieldMetaData
{
}
