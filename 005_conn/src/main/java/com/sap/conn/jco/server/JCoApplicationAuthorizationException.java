package com.sap.conn.jco.server;

/**
 * Thrown by a {@link JCoServerSecurityHandler} when the application denies a caller the call of a function.
 */
public class JCoApplicationAuthorizationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public JCoApplicationAuthorizationException(String message)
	{
		super(message);
	}
}
