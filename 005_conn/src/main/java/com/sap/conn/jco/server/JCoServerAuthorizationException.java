package com.sap.conn.jco.server;

/**
 * Thrown by a {@link JCoServerSecurityHandler} when the server denies a caller the call of a function.
 */
public class JCoServerAuthorizationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public JCoServerAuthorizationException(String message)
	{
		super(message);
	}
}
