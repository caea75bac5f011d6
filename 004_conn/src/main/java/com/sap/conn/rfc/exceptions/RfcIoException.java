/*
 * Reports a failure from the IO layer as an IOException that holds an IO return code. On
 * construction, processIoRC sorts the code into an error group and key, which RfcException copies
 * when wrapping it. RfcException.rfcIOtoRC converts the code itself. By default the constructor
 * also writes its toString text to the critical trace.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.Trc;

import java.io.IOException;

/* Exception thrown by the IO library. */
public final class RfcIoException extends IOException {

	private static final long serialVersionUID = 300012082005L;

	/**
	 * IO return codes 0 to 37. The private ones are referenced only inside this class, and the
	 * package-private ones are read by RfcException.rfcIOtoRC.
	 */
	public static final int RFCIO_O_K = 0;
	private static final int RFCIO_ERROR_TOOLONG = 1;
	static final int RFCIO_ERROR_NOMEM = 2;
	public static final int RFCIO_ERROR_INTERNAL = 3;
	static final int RFCIO_ERROR_NOHANDLE = 4;
	public static final int RFCIO_ERROR_SYSERROR = 5;
	private static final int RFCIO_ERROR_ALREADY_WAITING = 6;
	private static final int RFCIO_ERROR_ENDREAD = 7;
	public static final int RFCIO_ERROR_NO_DATA = 8;
	private static final int RFCIO_ERROR_ILL_TYPE = 9;
	public static final int RFCIO_ERROR_DEALLOCATED = 10;
	private static final int RFCIO_ERROR_NO_WAIT = 11;
	private static final int RFCIO_ERROR_NO_ABORT = 12;
	private static final int RFCIO_ERROR_DRV_NAME = 13;
	public static final int RFCIO_ERROR_DRV = 14;
	private static final int RFCIO_ERROR_NO_BUFFER = 15;
	private static final int RFCIO_ERROR_ILLEGAL_NAME = 16;
	public static final int RFCIO_NO_DATA = 17;
	public static final int RFCIO_NO_DRIVER = 18;
	private static final int RFCIO_ERROR_SAPTEMU_TOO_MUCH = 19;
	private static final int RFCIO_ERROR_SAPTEMU_ILLEGAL = 20;
	private static final int RFCIO_ERROR_VERSION_MISMATCH = 21;
	private static final int RFCIO_ERROR_RFCLG_INTERNAL = 22;
	public static final int RFCIO_ERROR_CANCELLED = 23;
	private static final int RFCIO_ERROR_BUSY = 24;
	public static final int RFCIO_ERROR_CONVERSION = 25;
	static final int RFCIO_ERROR_CONVERSION_REPL = 26;
	public static final int RFCIO_ERROR_MESSAGE = 27;
	private static final int RFCIO_ERROR_SHM_PLUGIN = 28;
	public static final int RFCIO_ERROR_DEALLOCATED_NORMAL = 29;
	private static final int RFCIO_ERROR_TH_VMC = 30;
	private static final int RFCIO_ERROR_IOCONTROL = 31;
	private static final int RFCIO_ERROR_JAVA = 32;
	public static final int RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR = 33;
	public static final int RFCIO_ERROR_CONNECTION_CANCELLED = 34;
	public static final int RFCIO_ERROR_REGISTRATION_DENIED = 35;
	/**
	 * Codes 36 and 37 have no case in getIoRcAsString, so they print as "Unknown IORC return code
	 * 36" or "37".
	 */
	public static final int RFCIO_PING_PONG_RECEIVED = 36;
	public static final int RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST = 37;

	private int ioRc;
	/**
	 * Filled by processIoRC from ioRc; callers cannot set it directly.
	 */
	private int errorGroup;
	private String key;

	
	public RfcIoException(int iorc, String message) {
		// Writes to the critical trace by default.
		this(iorc, message, true);
	}
	
	public RfcIoException(int iorc, String message, boolean writeErrorLog) {
		// A null or empty message is replaced by "no message received", so getMessage never
		// returns null or empty for this exception.
		super((message == null || message.length() == 0) ? "no message received" : message);

		ioRc = iorc;
		// ioRc must be assigned first, because processIoRC reads it to choose errorGroup and key.
		processIoRC();
		
		// The critical trace receives the toString text with a null handle.
		if (writeErrorLog)
			Trc.criticalTrace(null, toString());
	}
	
	/**
	 * Wraps the message and the named return code in '>' and '<' markers and ends with CRLF; code
	 * 10, for example, ends in "return code: RFCIO_ERROR_DEALLOCATED (10)<".
	 */
	public final String toString() {
		StringBuilder sb = new StringBuilder(300);
 		sb.append(">RfcIoException:").append(JCoRuntime.CRLF).append("\tmessage: ").append(getMessage()).append(JCoRuntime.CRLF).append("\treturn code: ").append(getIoRcAsString()).append(" (").append(getIoRc()).append(")<").append(JCoRuntime.CRLF);
		return sb.toString();
	}

	public String getIoRcAsString() {
		// Returns the constant's name for codes 0 to 35; any other value gives the "Unknown IORC
		// return code" text with the number.
		switch (ioRc) {
			case RFCIO_O_K:
				return "RFCIO_O_K";
			case RFCIO_ERROR_TOOLONG:
				return "RFCIO_ERROR_TOOLONG";
			case RFCIO_ERROR_NOMEM:
				return "RFCIO_ERROR_NOMEM";
			case RFCIO_ERROR_INTERNAL:
				return "RFCIO_ERROR_INTERNAL";
			case RFCIO_ERROR_NOHANDLE:
				return "RFCIO_ERROR_NOHANDLE";
			case RFCIO_ERROR_SYSERROR:
				return "RFCIO_ERROR_SYSERROR";
			case RFCIO_ERROR_ALREADY_WAITING:
				return "RFCIO_ERROR_ALREADY_WAITING";
			case RFCIO_ERROR_ENDREAD:
				return "RFCIO_ERROR_ENDREAD";
			case RFCIO_ERROR_NO_DATA:
				return "RFCIO_ERROR_NO_DATA";
			case RFCIO_ERROR_ILL_TYPE:
				return "RFCIO_ERROR_ILL_TYPE";
			case RFCIO_ERROR_DEALLOCATED:
				return "RFCIO_ERROR_DEALLOCATED";
			case RFCIO_ERROR_NO_WAIT:
				return "RFCIO_ERROR_NO_WAIT";
			case RFCIO_ERROR_NO_ABORT:
				return "RFCIO_ERROR_NO_ABORT";
			case RFCIO_ERROR_DRV_NAME:
				return "RFCIO_ERROR_DRV_NAME";
			case RFCIO_ERROR_DRV:
				return "RFCIO_ERROR_DRV";
			case RFCIO_ERROR_NO_BUFFER:
				return "RFCIO_ERROR_NO_BUFFER";
			case RFCIO_ERROR_ILLEGAL_NAME:
				return "RFCIO_ERROR_ILLEGAL_NAME";
			case RFCIO_NO_DATA:
				return "RFCIO_NO_DATA";
			case RFCIO_NO_DRIVER:
				return "RFCIO_NO_DRIVER";
			case RFCIO_ERROR_SAPTEMU_TOO_MUCH:
				return "RFCIO_ERROR_SAPTEMU_TOO_MUCH";
			case RFCIO_ERROR_SAPTEMU_ILLEGAL:
				return "RFCIO_ERROR_SAPTEMU_ILLEGAL";
			case RFCIO_ERROR_VERSION_MISMATCH:
				return "RFCIO_ERROR_VERSION_MISMATCH";
			case RFCIO_ERROR_RFCLG_INTERNAL:
				return "RFCIO_ERROR_RFCLG_INTERNAL";
			case RFCIO_ERROR_CANCELLED:
				return "RFCIO_ERROR_CANCELLED";
			case RFCIO_ERROR_BUSY:
				return "RFCIO_ERROR_BUSY";
			case RFCIO_ERROR_CONVERSION:
				return "RFCIO_ERROR_CONVERSION";
			case RFCIO_ERROR_CONVERSION_REPL:
				return "RFCIO_ERROR_CONVERSION_REPL";
			case RFCIO_ERROR_MESSAGE:
				return "RFCIO_ERROR_MESSAGE";
			case RFCIO_ERROR_SHM_PLUGIN:
				return "RFCIO_ERROR_SHM_PLUGIN";
			case RFCIO_ERROR_DEALLOCATED_NORMAL:
				return "RFCIO_ERROR_DEALLOCATED_NORMAL";
			case RFCIO_ERROR_TH_VMC:
				return "RFCIO_ERROR_TH_VMC";
			case RFCIO_ERROR_IOCONTROL:
				return "RFCIO_ERROR_IOCONTROL";
			case RFCIO_ERROR_JAVA:
				return "RFCIO_ERROR_JAVA";
			case RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
				return "RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR";
			case RFCIO_ERROR_CONNECTION_CANCELLED:
				return "RFCIO_ERROR_CONNECTION_CANCELLED";
			case RFCIO_ERROR_REGISTRATION_DENIED:
				return "RFCIO_ERROR_REGISTRATION_DENIED";
			default:
				return new StringBuilder(30).append("Unknown IORC return code ").append(ioRc).toString();
		}
	}

	/**
	 * Returns the IO return code.
	 * 
	 * @return int the IO return code
	 */
	public int getIoRc() {
		return ioRc;
	}

	/**
	 * Package-private so RfcException can copy the key when it wraps this exception.
	 */
	String getKey() {
		return key;
	}

	public int getErrorGroup() {
		return errorGroup;
	}

	/* helper method to process IO RC. */
	private void processIoRC() {
		// Connection closures, system errors and RFC library errors go to group 102,
		// communication. NO_DATA (8) goes to 107, protocol. Any code not listed goes to 104,
		// system failure: RFCIO_ERROR_CONVERSION (25), for example, gets 104 here, although
		// rfcIOtoRC maps it to RFC_CONVERSION (21).
		switch (ioRc) {
			case RFCIO_ERROR_DEALLOCATED :
			case RFCIO_ERROR_DEALLOCATED_NORMAL :
				errorGroup = 102;
				key = "RFC_ERROR_COMMUNICATION";
				break;
			case RFCIO_ERROR_SYSERROR :
				errorGroup = 102;
				key = "RFC_ERROR_COMMUNICATION";
				break;
			case RFCIO_ERROR_RFCLG_INTERNAL :
				errorGroup = 102;
				key = "RFC_ERROR_COMMUNICATION";
				break;
			case RFCIO_ERROR_BUSY :
				errorGroup = 110;
				key = "RFC_ERROR_BUSY";
				break;
			case RFCIO_ERROR_CANCELLED :
				errorGroup = 109;
				key = "RFC_ERROR_CANCELLED";
				break;
			case RFCIO_ERROR_NOMEM :
				errorGroup = 106;
				key = "RFC_ERROR_RESOURCE";
				break;
			case RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR :
				errorGroup = 104;
				key = "RFC_ERROR_SYSTEM_FAILURE";
				break;
			case RFCIO_ERROR_CONNECTION_CANCELLED :	
				errorGroup = 112;
				key = "RFC_ERROR_REQUEST_CANCELLED";
				break;
			// Group 113 is outside the 101 to 112 range that RfcException.getKey names, so the key
			// set here is what RfcException copies for it.
			case RFCIO_ERROR_REGISTRATION_DENIED :	
				errorGroup = 113;
				key = "RFC_ERROR_REGISTRATION_DENIED";
				break;
			case RFCIO_ERROR_NO_DATA :
				errorGroup = 107;
				key = "RFC_ERROR_PROTOCOL";
				break;
			default :
				errorGroup = 104;
				key = "RFC_ERROR_SYSTEM_FAILURE";
		}
	}
}
