package com.sap.conn.rfc.exceptions;

/**
 * Return codes of the receive side, as carried by {@link RfcGetException#getRc()}.
 */
public final class RfcGetRc {

	public static final int RFCGET_CLOSED = 11;
	public static final int RFCGET_ERROR_CONVERSION = 14;
	public static final int RFCGET_INVALID_PROTOCOL = 19;

	private RfcGetRc() {
	}
}
