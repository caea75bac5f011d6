/*
 * Fixes rc, error group and key once, in the constructors: the code-based constructors derive the
 * group from the receive code with groupOf and the key from the group with keyOf, while the
 * IO-exception constructors map only the code with rcOf and take group and key over unchanged. The
 * message and class-exception constructors add their payload on top of the code-based path, and
 * setRemoteContext only forwards into the class exception info.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.AbapClassExceptionInfo;
import com.sap.conn.jco.rt.DefaultRemoteContext;

/**
 * Exception raised while reading received containers. It carries a receive return code (see
 * {@link RfcGetRc}), an error group with its key and, for ABAP exceptions and messages, the
 * message fields; for class exceptions the class exception info.
 */
public final class RfcGetException extends Exception {

	private static final long serialVersionUID = 300020082005L;

	private final int rc;
	private final int errorGroup;
	private final String key;

	private String messageClass;
	private char messageType;
	private String messageNumber;
	private String[] messageParameters;
	private AbapClassExceptionInfo classExceptionInfo;

	public RfcGetException(int rc, String message) {
		this(rc, message, (Throwable) null);
	}

	/**
	 * A null cause gives a null message as well.
	 */
	public RfcGetException(int rc, Throwable cause) {
		this(rc, cause == null ? null : cause.getMessage(), cause);
	}

	public RfcGetException(int rc, String message, Throwable cause) {
		super(message, cause);
		this.rc = rc;
		// For example rc 8 gives group 105 and from it the key "RFC_ERROR_APPLICATION_EXCEPTION";
		// rc 3 falls to group 104.
		this.errorGroup = groupOf(rc);
		this.key = keyOf(errorGroup);
	}

	/**
	 * Takes over group and key of the IO exception; the IO code is mapped to a receive code.
	 */
	public RfcGetException(RfcIoException ioEx) {
		this(ioEx.getMessage(), ioEx);
	}

	public RfcGetException(String message, RfcIoException ioEx) {
		super(message, ioEx);
		// The group is not recomputed from the mapped code, so it can differ from groupOf(rc): an
		// unlisted IO code becomes rc 3 yet keeps the IO exception's group.
		this.rc = rcOf(ioEx.getIoRc());
		this.errorGroup = ioEx.getErrorGroup();
		this.key = ioEx.getKey();
	}

	/**
	 * ABAP exception (rc 8) or error message (rc 7) with the message fields received before it.
	 */
	public RfcGetException(int rc, String message, String msgId, char msgTy, String msgNo, String msgv1,
			String msgv2, String msgv3, String msgv4) {
		this(rc, message);
		messageClass = msgId;
		messageType = msgTy;
		messageNumber = msgNo;
		// The four message variables keep their order; null values stay null.
		messageParameters = new String[] { msgv1, msgv2, msgv3, msgv4 };
	}

	/**
	 * ABAP class exception, rc 22.
	 */
	public RfcGetException(AbapClassExceptionInfo info) {
		// Gives group 111 with key "RFC_ERROR_CLASS_EXCEPTION"; a null info leaves both message
		// and info null.
		this(22, info == null ? null : info.getMessage());
		classExceptionInfo = info;
	}

	/**
	 * IO codes with no case of their own map to 3.
	 */
	private static int rcOf(int ioRc) {
		switch (ioRc) {
			case RfcIoRc.RFCIO_ERROR_NOHANDLE:
				return 1;
			case RfcIoRc.RFCIO_ERROR_NO_DATA:
				return 2;
			case RfcIoRc.RFCIO_ERROR_DEALLOCATED:
			case RfcIoRc.RFCIO_ERROR_DEALLOCATED_NORMAL:
				return RfcGetRc.RFCGET_CLOSED;
			case RfcIoRc.RFCIO_ERROR_NOMEM:
				return 12;
			case RfcIoRc.RFCIO_ERROR_CONVERSION:
			case RfcIoRc.RFCIO_ERROR_CONVERSION_REPL:
				return RfcGetRc.RFCGET_ERROR_CONVERSION;
			case RfcIoRc.RFCIO_ERROR_CANCELLED:
			case RfcIoRc.RFCIO_ERROR_CONNECTION_CANCELLED:
				return 24;
			default:
				return 3;
		}
	}

	/**
	 * Any code without a case, including 3, lands in RFC_ERROR_SYSTEM_FAILURE.
	 */
	private static int groupOf(int rc) {
		switch (rc) {
			case 2:
			case 4:
			case 6:
			case 9:
			case RfcGetRc.RFCGET_INVALID_PROTOCOL:
			case 23:
				return RfcErrorGroup.RFC_ERROR_PROTOCOL;
			case 8:
				return RfcErrorGroup.RFC_ERROR_APPLICATION_EXCEPTION;
			case RfcGetRc.RFCGET_CLOSED:
				return RfcErrorGroup.RFC_ERROR_COMMUNICATION;
			case 12:
				return RfcErrorGroup.RFC_ERROR_RESOURCE;
			case 13:
				return RfcErrorGroup.RFC_ERROR_PROGRAM;
			case 22:
				return RfcErrorGroup.RFC_ERROR_CLASS_EXCEPTION;
			case 24:
				return RfcErrorGroup.RFC_ERROR_CANCELLED;
			default:
				return RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE;
		}
	}

	private static String keyOf(int group) {
		switch (group) {
			case RfcErrorGroup.RFC_ERROR_PROGRAM:
				return "RFC_ERROR_PROGRAM";
			case RfcErrorGroup.RFC_ERROR_COMMUNICATION:
				return "RFC_ERROR_COMMUNICATION";
			case RfcErrorGroup.RFC_ERROR_APPLICATION_EXCEPTION:
				return "RFC_ERROR_APPLICATION_EXCEPTION";
			case RfcErrorGroup.RFC_ERROR_RESOURCE:
				return "RFC_ERROR_RESOURCE";
			case RfcErrorGroup.RFC_ERROR_PROTOCOL:
				return "RFC_ERROR_PROTOCOL";
			case RfcErrorGroup.RFC_ERROR_CANCELLED:
				return "RFC_ERROR_CANCELLED";
			case RfcErrorGroup.RFC_ERROR_CLASS_EXCEPTION:
				return "RFC_ERROR_CLASS_EXCEPTION";
			default:
				return "RFC_ERROR_SYSTEM_FAILURE";
		}
	}

	public int getRc() {
		return rc;
	}

	public int getErrorGroup() {
		return errorGroup;
	}

	public String getKey() {
		return key;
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

	/**
	 * Null unless the message-field constructor built this exception.
	 */
	public String[] getMessageParameters() {
		return messageParameters;
	}

	public AbapClassExceptionInfo getClassExceptionInfo() {
		return classExceptionInfo;
	}

	/**
	 * The context travels with the class exception info, where the callers read it.
	 */
	public void setRemoteContext(DefaultRemoteContext context) {
		// Without class exception info the context is dropped.
		if (classExceptionInfo != null)
			classExceptionInfo.setRemoteContext(context);
	}
}
