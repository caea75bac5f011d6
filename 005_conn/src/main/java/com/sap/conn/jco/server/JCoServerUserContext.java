package com.sap.conn.jco.server;

/**
 * The result of a successful authentication by a {@link JCoServerSecurityHandler}.
 */
public interface JCoServerUserContext
{
	/**
	 * @return the authenticated user, or <code>null</code> for an anonymous caller
	 */
	String getUser();
}
