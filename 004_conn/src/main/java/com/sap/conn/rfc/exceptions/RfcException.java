/*
 * Carries an RFC failure as a checked exception: a numeric RFC return code, an error group with
 * its text key, optional ABAP message fields or class exception info, and a bracketed description
 * of the partner read from the connection control block for a handle. Lower-level IO and Get
 * failures are turned into it by the two wrapping constructors, which translate their codes with
 * rfcIOtoRC and rfcGetToRc. The general constructor builds the partner text. Depending on its flag
 * and the control block's trace switch, it writes the toStringBuilder summary or a stack trace to
 * the critical trace, the RFC trace, or both.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.AbapClassExceptionInfo;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class RfcException extends java.lang.Exception {

	private static final long serialVersionUID = 310220190903L;
	
	/**
	 * RFC return code; getRcAsString names the values 0 to 25 and prints any other value as
	 * unknown.
	 */
	private int m_rfcRc;
	private int m_errorGroup;
	/**
	 * Text form of the error group: the general constructor derives it with getKey, while the
	 * wrapping constructors copy it from the wrapped exception.
	 */
	private String m_key;
	
	private String messageClass;
	/**
	 * Stays '\0' when no ABAP message is attached, and toStringBuilder treats that value as unset.
	 */
	private char messageType;
	private String messageNumber;
	private String[] messageParameters;
	/**
	 * Bracketed partner text from createSystemInfo; it stays null when the exception wraps an
	 * RfcIoException.
	 */
	private String systemInfo;
	/**
	 * Set only by the general constructor for logon failures (group 103), and then only for a
	 * client-role connection with a non-empty user id.
	 */
	private String userInfo;
	/**
	 * Filled only when a Get failure with code 22 is wrapped.
	 */
	private AbapClassExceptionInfo classExceptionInfo;

	/* helper method for conversion from IORC to RFC RC. */
	public static int rfcIOtoRC(int iorc) {
		// Any IO code without a case keeps this failure value. For example, RFCIO_ERROR_NO_DATA
		// (8) gives 1, while RFCIO_NO_DATA (17) gives 7.
		int rfcrc = 1; // RFC_FAILURE

		switch (iorc) {
			case RfcIoException.RFCIO_O_K:
				rfcrc = 0; // RFC_OK
				break;
			case RfcIoException.RFCIO_ERROR_NOMEM:
				rfcrc = 11; // RFC_MEMORY_INSUFFICIENT
				break;
			case RfcIoException.RFCIO_ERROR_NOHANDLE:
				rfcrc = 18; // RFC_INVALID_HANDLE
				break;
			case RfcIoException.RFCIO_ERROR_DEALLOCATED_NORMAL:
			case RfcIoException.RFCIO_ERROR_DEALLOCATED:
				rfcrc = 6; // RFC_CLOSED
				break;
			case RfcIoException.RFCIO_NO_DATA:
				rfcrc = 7; // RFC_RETRY
				break;
			case RfcIoException.RFCIO_ERROR_CONVERSION:
				rfcrc = 21; // RFC_CONVERSION
				break;
			case RfcIoException.RFCIO_ERROR_CONVERSION_REPL:
				rfcrc = 21; // RFC_CONVERSION
				break;
			case RfcIoException.RFCIO_ERROR_REGISTRATION_DENIED:
				rfcrc = 25; // RFC_REG_DENIED
				break;
			case RfcIoException.RFCIO_PING_PONG_RECEIVED:
				rfcrc = 23; // RFC_TIMEOUT
				break;
			default:
				break;
		}
		return rfcrc;
	}

	/* helper method for error group key (from error group). */
	private static String getKey(int group) {
		String key;
		// Maps the numeric groups 101 to 112 to their keys; any other group, such as 113, becomes
		// "UNKNOWN_113".
		switch (group) {
			case 101 :
				key = "RFC_ERROR_PROGRAM";
				break;
			case 102 :
				key = "RFC_ERROR_COMMUNICATION";
				break;
			case 103 :
				key = "RFC_ERROR_LOGON_FAILURE";
				break;
			case 106 :
				key = "RFC_ERROR_RESOURCE";
				break;
			case 104 :
				key = "RFC_ERROR_SYSTEM_FAILURE";
				break;
			case 105 :
				key = "RFC_ERROR_APPLICATION_EXCEPTION";
				break;
			case 107 :
				key = "RFC_ERROR_PROTOCOL";
				break;
			case 108 :
				key = "RFC_ERROR_INTERNAL";
				break;
			case 110 :
				key = "RFC_ERROR_BUSY";
				break;
			case 109 :
				key = "RFC_ERROR_CANCELLED";
				break;
			case 111 :
				key = "RFC_ERROR_CLASS_EXCEPTION";
				break;
			case 112 :
				key = "RFC_ERROR_REQUEST_CANCELLED";
				break;
			default :
				key = "UNKNOWN_" + group;
		}
		return key;
	}

	/* helper method to describe the RC in human readable form. */
	private static String getRcAsString(int rfcRc) {

		// Returns the symbolic name for codes 0 to 25, for example 6 gives "RFC_CLOSED"; any other
		// code gives a sentence that contains the number.
		switch (rfcRc) {
			case 0:
				return "RFC_OK";
			case 1:
				return "RFC_FAILURE";
			case 2:
				return "RFC_EXCEPTION";
			case 3:
				return "RFC_SYS_EXCEPTION";
			case 4:
				return "RFC_CALL";
			case 5:
				return "RFC_INTERNAL_COM";
			case 6:
				return "RFC_CLOSED";
			case 7:
				return "RFC_RETRY";
			case 8:
				return "RFC_NO_TID";
			case 9:
				return "RFC_EXECUTED";
			case 10:
				return "RFC_SYNCHRONIZE";
			case 11:
				return "RFC_MEMORY_INSUFFICIENT";
			case 12:
				return "RFC_VERSION_MISMATCH";
			case 13:
				return "RFC_NOT_FOUND";
			case 14:
				return "RFC_CALL_NOT_SUPPORTED";
			case 15:
				return "RFC_NOT_OWNER";
			case 16:
				return "RFC_NOT_INITIALIZED";
			case 17:
				return "RFC_SYSTEM_CALLED";
			case 18:
				return "RFC_INVALID_HANDLE";
			case 19:
				return "RFC_INVALID_PARAMETER";
			case 20:
				return "RFC_CANCELED";
			case 21:
				return "RFC_CONVERSION";
			case 22:
				return "RFC_INVALID_PROTOCOL";
			case 23:
				return "RFC_TIMEOUT";
			case 24:
				return "RFC_CLASS_EXCEPTION";
			case 25:
				return "RFC_REG_DENIED";
			default:
				return "Unknown RFC return code " + rfcRc;
		}
	}
	
	/* helper method to convert from Get to RFC RC. */
	private static int rfcGetToRc(int getRc) {
		// Translates a Get return code into the RFC code space; unlisted codes, for example 3,
		// yield 1 (RFC_FAILURE).
		switch (getRc) {
		case 0:
			return 0; // RFC_OK
		case 1:
			return 18; // RFC_INVALID_HANDLE
		case 2:
			return 22; // RFC_INVALID_PROTOCOL
		case 7:
			return 3; // RFC_SYS_EXCEPTION
		case 8:
			return 2; // RFC_EXCEPTION
		case 11:
			return 6; // RFC_CLOSED
		case 12:
			return 11; // RFC_MEMORY_INSUFFICIENT
		case 13:
			return 19; // RFC_INVALID_PARAMETER
		case 14:
			return 21; // RFC_CONVERSION
		case 22:
			return 24; // RFC_CLASS_EXCEPTION
		default:
			return 1; // RFC_FAILURE
		}
	}

	public RfcException(int rfc_rc, String message, int errorGroup, long handle, boolean writeErrorLog) {
		// Delegates with a null cause, so no message fields are inherited.
		this(rfc_rc, message, errorGroup, handle, writeErrorLog, null);
	}
	
	public RfcException(int rfc_rc, String message, int errorGroup, long handle, boolean writeErrorLog, Throwable cause) {
		super(message, cause);

		// Copies the ABAP message fields from a wrapped RfcException so they survive re-wrapping;
		// class exception info is not copied, and the partner and user text are computed again
		// below.
		if (cause instanceof RfcException) {
			RfcException rfcEx = (RfcException) cause;
			this.messageClass = rfcEx.messageClass;
			this.messageNumber = rfcEx.messageNumber;
			this.messageParameters = rfcEx.messageParameters;
			this.messageType = rfcEx.messageType;
		}
		
		m_rfcRc = rfc_rc;
		m_errorGroup = errorGroup;
		m_key = getKey(errorGroup);

		// The code below allows a null control block: that case yields "[<unknown>]" as system
		// info and skips the trace branch.
		final RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
		systemInfo = createSystemInfo(act_cntl);
		if (m_errorGroup == 103) // RFC_ERROR_LOGON_FAILURE
			userInfo = createUserInfo(act_cntl);

		// Nothing is written unless the caller asked for the error log or the connection has
		// tracing switched on.
		if (writeErrorLog || (act_cntl != null && act_cntl.trace)) {
			StringBuilder sb = null;
			// RFC_EXCEPTION and RFC_CLASS_EXCEPTION are not logged as critical
			if (writeErrorLog && m_rfcRc != 2 && m_rfcRc != 24) {
				// Program errors put the full stack trace into the critical trace. Other groups
				// put the formatted summary there, and it is kept in sb for reuse.
				if (m_errorGroup == 101) { // RFC_ERROR_PROGRAM
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					printStackTrace(pw);
					pw.flush();
					pw.close();
					Trc.criticalTrace(handle, sw.toString());
				} else {
					sb = toStringBuilder();
					Trc.criticalTrace(handle, sb.toString());
				}
			}
			if (act_cntl != null && act_cntl.trace) {
				// sb is still null here when the error log was off, when the code was 2 or 24, or
				// when the program-error path printed a stack trace.
				if (sb == null)
					sb = toStringBuilder();
				// The trace entry ends with two CRLF line breaks.
				Trc.ab_rfctrc(sb.append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
			}
		}
	}

	public RfcException(RfcIoException ioEx) {
		// No handle is given, so no control block is looked up: systemInfo and userInfo stay null
		// and nothing is traced.
		super(ioEx.getMessage(), ioEx);

		m_rfcRc = rfcIOtoRC(ioEx.getIoRc());
		m_errorGroup = ioEx.getErrorGroup();
		// The key is copied rather than derived with getKey, so IO group 113 keeps
		// "RFC_ERROR_REGISTRATION_DENIED" instead of becoming "UNKNOWN_113".
		m_key = ioEx.getKey();
	}
	
	public RfcException(RfcGetException getEx, long handle) {
		super(getEx.getMessage(), getEx);
		
		m_rfcRc = rfcGetToRc(getEx.getRc());
		m_errorGroup = getEx.getErrorGroup();
		m_key = getEx.getKey();
		// Get codes 7 and 8 (mapped to 3 and 2) carry ABAP message fields, and code 22 (mapped to
		// 24) carries class exception info; other codes copy neither.
		switch (getEx.getRc()) {
		case 7:
		case 8:
			messageClass = getEx.getMessageClass();
			messageType = getEx.getMessageType();
			messageNumber = getEx.getMessageNumber();
			messageParameters = getEx.getMessageParameters();
			break;
		case 22:
			classExceptionInfo = getEx.getClassExceptionInfo();
			break;
		default:
		}

		final RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
		systemInfo = createSystemInfo(act_cntl);

		// This constructor never writes a critical trace; it writes only to the RFC trace, and
		// only when the connection's trace switch is on.
		if (act_cntl != null && act_cntl.trace) {
			Trc.ab_rfctrc(toStringBuilder().append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
		}
	}

	/**
	 * The client role gives "[sysid|target|systnr]", dropping the last part when systnr is null.
	 * For example, a null sysid, target "h1" and systnr "00" yield "[<noSID>|h1|00]". The capacity
	 * arguments only presize the builders.
	 */
	private static String createSystemInfo(final RfcIoOpenCntl cntl) {
		if (cntl != null) {
			if (cntl.rfc_role == 'C') {

				String partnerHost = (cntl.target != null) ? cntl.target : "<unknown>";
				if (cntl.systnr != null) {
					return new StringBuilder(partnerHost.length() + 14).append('[')
							.append((cntl.sysid != null) ? cntl.sysid : "<noSID>").append('|').append(partnerHost).append(
									'|').append(cntl.systnr).append(']').toString();
				}
				return new StringBuilder(partnerHost.length() + 11).append('[').append(
						(cntl.sysid != null) ? cntl.sysid : "<noSID>").append('|').append(partnerHost).append(']')
						.toString();

			} else if (cntl.rfc_role == 'S') {

				// A server-role connection with partner type 'E' shows the local host, the partner
				// host and the destination if present, but no system id.
				if (cntl.partner_type == 'E') {
					String partnerHost = (cntl.target != null) ? cntl.target : "<extern>";
					if (cntl.destination != null) {
						return new StringBuilder(AbSysInfo.host.length() + partnerHost.length()
								+ cntl.destination.length() + 15).append("[JCoServer@").append(AbSysInfo.host).append(
								"<-").append(partnerHost).append('|').append(cntl.destination).append(']').toString();
					}
					return new StringBuilder(AbSysInfo.host.length() + partnerHost.length() + 14).append("[JCoServer@")
							.append(AbSysInfo.host).append("<-").append(partnerHost).append(']').toString();
				}

				// Other server partners show the system id. Target and destination are added only
				// when at least one of them is known, with "<unknown>" for a missing target.
				if (cntl.target == null && cntl.destination == null) {
					return new StringBuilder(AbSysInfo.host.length() + 21).append("[JCoServer@")
							.append(AbSysInfo.host).append("<-").append(
									(cntl.sysid != null) ? cntl.sysid : "<noSID>").append(']').toString();
				} else {
					String partnerHost = (cntl.target != null) ? cntl.target : "<unknown>";
					if (cntl.destination != null) {
						return new StringBuilder(AbSysInfo.host.length() + partnerHost.length()
								+ cntl.destination.length() + 23).append("[JCoServer@").append(AbSysInfo.host).append(
								"<-").append((cntl.sysid != null) ? cntl.sysid : "<noSID>").append('|').append(
								partnerHost).append('|').append(cntl.destination).append(']').toString();
					}
					return new StringBuilder(AbSysInfo.host.length() + partnerHost.length() + 22).append("[JCoServer@")
							.append(AbSysInfo.host).append("<-").append((cntl.sysid != null) ? cntl.sysid : "<noSID>")
							.append('|').append(partnerHost).append(']').toString();
				}
			}
		} 
		// Reached for a null control block and for any role other than 'C' or 'S'.
		return "[<unknown>]";
	}
	
	/**
	 * Returns "[userid]" for a client-role connection with a non-empty user id; otherwise it
	 * returns null, which makes toStringBuilder leave out the user part.
	 */
	private static String createUserInfo(final RfcIoOpenCntl cntl) {
		if (cntl != null && cntl.rfc_role == 'C' && cntl.userid != null) {
			int len = cntl.userid.length();
			if (len > 0) {
				return new StringBuilder(len + 2).append('[').append(cntl.userid).append(']').toString();
			}
		}
		return null;
	}

	public int getRc() {
		return m_rfcRc;
	}

	public int getErrorGroup() {
		return m_errorGroup;
	}

	public String getKey() {
		return m_key;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public char getMessageType() {
		return messageType;
	}

	public String getMessageNumber() {
		return messageNumber;
	}

	public String[] getMessageParameters() {
		return messageParameters;
	}

	public AbapClassExceptionInfo getClassExceptionInfo() {
		return classExceptionInfo;
	}

	public String getSystemInfo() {
		return systemInfo;
	}

	public String getUserInfo() {
		return userInfo;
	}

	/**
	 * The partner description passed on to the connector exceptions, the same text as
	 * getSystemInfo().
	 */
	public String remoteSystemInfo() {
		return systemInfo;
	}

	public String toString() {
		return this.toStringBuilder().toString();
	}

	private StringBuilder toStringBuilder() {
		// Builds a header with the optional system and user text, then one tab-indented line per
		// field joined with CRLF; a null message prints as "<null>".
		StringBuilder sb = new StringBuilder(300);
		sb.append("RfcException");
		if (systemInfo != null) {
			sb.append(" raised by system ").append(systemInfo);
		}
		if (userInfo != null) {
			sb.append(" for user ").append(userInfo);
		}
		String message = getMessage();
		sb.append(':').append(JCoRuntime.CRLF).append("\tmessage: ").append((message == null) ? "<null>" : message);
 		sb.append(JCoRuntime.CRLF).append("\treturn code: ").append(getRcAsString(m_rfcRc));
 		sb.append(" (").append(m_rfcRc).append(')');
 		sb.append(JCoRuntime.CRLF).append("\terror group: ").append(m_errorGroup);
 		sb.append(JCoRuntime.CRLF).append("\tkey: ").append(m_key);
		// Optional message fields are printed only when set: null or empty strings and a '\0' type
		// are skipped.
		if (messageClass != null && messageClass.length() > 0) {
			sb.append(JCoRuntime.CRLF).append("\tmessage class: ").append(messageClass);
		}
		if (messageType != '\0') {
			sb.append(JCoRuntime.CRLF).append("\tmessage type: ").append(messageType);
		}
		if (messageNumber != null && messageNumber.length() > 0) {
			sb.append(JCoRuntime.CRLF).append("\tmessage number: ").append(messageNumber);
		}
		if (messageParameters != null) {
			// Empty parameters are skipped, but the printed index remains the array position, so
			// parameter 2 can appear without 0 or 1.
			for (int i = 0; i < messageParameters.length; ++i) {
				if (messageParameters[i] != null && messageParameters[i].length() > 0) {
					sb.append(JCoRuntime.CRLF).append("\tmessage parameter ").append(i).append(": ").append(messageParameters[i]);
				}
			}
		}
		if (classExceptionInfo != null) {
			sb.append(JCoRuntime.CRLF).append("\tclass exception: ").append(classExceptionInfo.getName());
		}
		return sb;
	}

}
