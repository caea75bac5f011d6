package com.sap.conn.jco.ms;

import com.sap.conn.jco.JCoException;

/**
 * Thrown when a message server cannot be queried for its logon groups or application servers.
 */
public class MessageServerQueryException extends JCoException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public MessageServerQueryException(String message)
	{
		super(JCoException.JCO_ERROR_COMMUNICATION, message);
	}
}
