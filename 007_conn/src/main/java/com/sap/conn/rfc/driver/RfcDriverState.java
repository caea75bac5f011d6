package com.sap.conn.rfc.driver;

/**
 * State of a driver that is kept when a connection is saved, to be restored into a new driver of
 * the same kind.
 */
public interface RfcDriverState
{
}
