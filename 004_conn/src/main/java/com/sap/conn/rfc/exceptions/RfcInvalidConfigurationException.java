package com.sap.conn.rfc.exceptions;

import com.sap.conn.rfc.api.RfcOptions;

/**
 * Raised when connection options are missing or malformed.
 */
public final class RfcInvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 300030082005L;

	private final transient RfcOptions options;

	public RfcInvalidConfigurationException(String message, RfcOptions options) {
		this(message, options, null);
	}

	public RfcInvalidConfigurationException(String message, RfcOptions options, Throwable cause) {
		super(message, cause);
		this.options = options;
	}

	/**
	 * Adds the connection parameters without logon data.
	 */
	@Override
	public String toString() {
		String text = super.toString();
		return options == null ? text : text + " [" + options.toString(true) + ']';
	}
}
