package com.sap.conn.jco.server;

/**
 * Thrown by a {@link JCoServerSecurityHandler} when the application declines the authentication of a caller.
 */
public class JCoApplicationAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public JCoApplicationAuthenticationException(String message)
	{
		super(message);
	}
}
