package com.sap.conn.jco;

/**
 * Processing state of a background unit in the receiving system.
 */
public enum JCoFunctionUnitState
{
   IN_PROCESS,
   COMMITTED,
   ROLLED_BACK,
   CONFIRMED,
   NOT_FOUND
}
