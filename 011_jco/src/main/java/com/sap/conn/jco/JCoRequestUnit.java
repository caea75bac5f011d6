package com.sap.conn.jco;

/**
 * A background unit of requests, the counterpart of {@link JCoFunctionUnit} for
 * {@link JCoRequest} objects.
 */
public interface JCoRequestUnit
{
}
