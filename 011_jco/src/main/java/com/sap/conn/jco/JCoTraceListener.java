package com.sap.conn.jco;

/**
 * Receives the trace messages of the runtime.
 */
public interface JCoTraceListener
{
   public void trace(int level, String message);
}
