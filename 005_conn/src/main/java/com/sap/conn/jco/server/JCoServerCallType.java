package com.sap.conn.jco.server;

/**
 * The kind of call a server is processing.
 */
public enum JCoServerCallType
{
	/** A synchronous call. */
	SYNCHRONOUS,
	/** A call within a tRFC or qRFC transaction. */
	BACKGROUND_TASK,
	/** A call within a bgRFC unit. */
	BACKGROUND_UNIT
}
