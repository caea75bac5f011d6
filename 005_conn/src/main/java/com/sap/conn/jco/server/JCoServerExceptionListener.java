package com.sap.conn.jco.server;

/**
 * Is told about the exceptions that occur within a server.
 */
public interface JCoServerExceptionListener
{
	/**
	 * @param server the server
	 * @param connectionID the ID of the connection concerned, or "[GENERAL]"
	 * @param serverCtx the context of the call concerned, or <code>null</code>
	 * @param exception the exception
	 */
	void serverExceptionOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Exception exception);
}
