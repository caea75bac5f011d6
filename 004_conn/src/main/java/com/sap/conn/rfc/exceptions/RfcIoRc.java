/*
 * Integer return codes of the driver IO layer, numbered 0 to 37 without gaps, held in a class that
 * cannot be instantiated. The numbers overlap with the other code classes: 11 is
 * RFCIO_ERROR_NO_WAIT here, while RfcGetRc uses 11 for RFCGET_CLOSED and RfcRc uses 6 for
 * RFC_CLOSED. A bare int therefore only means something together with the class it came from.
 */
package com.sap.conn.rfc.exceptions;

/**
 * IO return codes of the drivers, the same values as the RFCIO_ codes of {@link RfcIoException}.
 */
public final class RfcIoRc {

	public static final int RFCIO_O_K = 0;
	public static final int RFCIO_ERROR_TOOLONG = 1;
	public static final int RFCIO_ERROR_NOMEM = 2;
	public static final int RFCIO_ERROR_INTERNAL = 3;
	public static final int RFCIO_ERROR_NOHANDLE = 4;
	public static final int RFCIO_ERROR_SYSERROR = 5;
	public static final int RFCIO_ERROR_ALREADY_WAITING = 6;
	public static final int RFCIO_ERROR_ENDREAD = 7;
	public static final int RFCIO_ERROR_NO_DATA = 8;
	public static final int RFCIO_ERROR_ILL_TYPE = 9;
	public static final int RFCIO_ERROR_DEALLOCATED = 10;
	public static final int RFCIO_ERROR_NO_WAIT = 11;
	public static final int RFCIO_ERROR_NO_ABORT = 12;
	public static final int RFCIO_ERROR_DRV_NAME = 13;
	public static final int RFCIO_ERROR_DRV = 14;
	public static final int RFCIO_ERROR_NO_BUFFER = 15;
	public static final int RFCIO_ERROR_ILLEGAL_NAME = 16;
	public static final int RFCIO_NO_DATA = 17;
	public static final int RFCIO_NO_DRIVER = 18;
	public static final int RFCIO_ERROR_SAPTEMU_TOO_MUCH = 19;
	public static final int RFCIO_ERROR_SAPTEMU_ILLEGAL = 20;
	public static final int RFCIO_ERROR_VERSION_MISMATCH = 21;
	public static final int RFCIO_ERROR_RFCLG_INTERNAL = 22;
	public static final int RFCIO_ERROR_CANCELLED = 23;
	public static final int RFCIO_ERROR_BUSY = 24;
	/**
	 * Conversion failures have a different number in each code class: 25 here, 21 as
	 * RfcRc.RFC_CONVERSION and 14 as RfcGetRc.RFCGET_ERROR_CONVERSION.
	 */
	public static final int RFCIO_ERROR_CONVERSION = 25;
	public static final int RFCIO_ERROR_CONVERSION_REPL = 26;
	public static final int RFCIO_ERROR_MESSAGE = 27;
	public static final int RFCIO_ERROR_SHM_PLUGIN = 28;
	public static final int RFCIO_ERROR_DEALLOCATED_NORMAL = 29;
	public static final int RFCIO_ERROR_TH_VMC = 30;
	public static final int RFCIO_ERROR_IOCONTROL = 31;
	public static final int RFCIO_ERROR_JAVA = 32;
	public static final int RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR = 33;
	public static final int RFCIO_ERROR_CONNECTION_CANCELLED = 34;
	public static final int RFCIO_ERROR_REGISTRATION_DENIED = 35;
	public static final int RFCIO_PING_PONG_RECEIVED = 36;
	public static final int RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST = 37;

	/**
	 * Constants of primitive type are copied into the classes that use them at compile time, so a
	 * changed value takes effect there only after those classes are compiled again.
	 */
	private RfcIoRc() {
	}
}
