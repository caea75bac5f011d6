/*
 * Error group numbers 101 to 113; RfcGetException assigns them from receive codes in groupOf and
 * names them in keyOf, where groups without their own case, such as 103 or 110, get the key
 * "RFC_ERROR_SYSTEM_FAILURE".
 */
package com.sap.conn.rfc.exceptions;

/**
 * Error groups as carried by {@link RfcException#getErrorGroup()}.
 */
public final class RfcErrorGroup {

	public static final int RFC_ERROR_PROGRAM = 101;
	public static final int RFC_ERROR_COMMUNICATION = 102;
	public static final int RFC_ERROR_LOGON_FAILURE = 103;
	public static final int RFC_ERROR_SYSTEM_FAILURE = 104;
	public static final int RFC_ERROR_APPLICATION_EXCEPTION = 105;
	public static final int RFC_ERROR_RESOURCE = 106;
	public static final int RFC_ERROR_PROTOCOL = 107;
	public static final int RFC_ERROR_INTERNAL = 108;
	public static final int RFC_ERROR_CANCELLED = 109;
	public static final int RFC_ERROR_BUSY = 110;
	public static final int RFC_ERROR_CLASS_EXCEPTION = 111;
	public static final int RFC_ERROR_REQUEST_CANCELLED = 112;
	public static final int RFC_ERROR_REGISTRATION_DENIED = 113;

	/**
	 * Holds only constants, so no instances are made.
	 */
	private RfcErrorGroup() {
	}
}
