package com.sap.conn.jco.server;

/**
 * Thrown by a {@link JCoServerSecurityHandler} when the server declines the authentication of a caller.
 */
public class JCoServerAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public JCoServerAuthenticationException(String message)
	{
		super(message);
	}
}
