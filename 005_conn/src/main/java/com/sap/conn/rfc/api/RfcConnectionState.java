package com.sap.conn.rfc.api;

/**
 * Snapshot of a client connection taken by RfcIoOpenCntl.getRfcConnectionState(), from which
 * RfcIoControl.restoreConnection() rebuilds the connection.
 */
public interface RfcConnectionState {
}
