/*
 * Integer return codes of the RFC layer, numbered 0 to 25 without gaps. AbstractConnection copies
 * eight of them into protected constants for its subclasses and compares RfcException.getRc()
 * against them.
 */
package com.sap.conn.rfc.exceptions;

/**
 * RFC return codes as carried by {@link RfcException#getRc()}.
 */
public final class RfcRc {

	public static final int RFC_OK = 0;
	public static final int RFC_FAILURE = 1;
	public static final int RFC_EXCEPTION = 2;
	public static final int RFC_SYS_EXCEPTION = 3;
	public static final int RFC_CALL = 4;
	public static final int RFC_INTERNAL_COM = 5;
	/**
	 * AbstractConnection.isAlive closes and releases the handle only for this code; any other
	 * failure just gives false.
	 */
	public static final int RFC_CLOSED = 6;
	public static final int RFC_RETRY = 7;
	public static final int RFC_NO_TID = 8;
	public static final int RFC_EXECUTED = 9;
	public static final int RFC_SYNCHRONIZE = 10;
	public static final int RFC_MEMORY_INSUFFICIENT = 11;
	public static final int RFC_VERSION_MISMATCH = 12;
	public static final int RFC_NOT_FOUND = 13;
	public static final int RFC_CALL_NOT_SUPPORTED = 14;
	public static final int RFC_NOT_OWNER = 15;
	public static final int RFC_NOT_INITIALIZED = 16;
	public static final int RFC_SYSTEM_CALLED = 17;
	public static final int RFC_INVALID_HANDLE = 18;
	public static final int RFC_INVALID_PARAMETER = 19;
	public static final int RFC_CANCELED = 20;
	public static final int RFC_CONVERSION = 21;
	public static final int RFC_INVALID_PROTOCOL = 22;
	/**
	 * generateJCoException turns this code into error group 135 and keeps the ABAP message data,
	 * as it does for RFC_SYS_EXCEPTION.
	 */
	public static final int RFC_TIMEOUT = 23;
	public static final int RFC_CLASS_EXCEPTION = 24;
	public static final int RFC_REG_DENIED = 25;

	private RfcRc() {
	}
}
