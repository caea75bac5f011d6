package com.sap.conn.jco.server;

/**
 * Is told about the errors that occur within a server.
 */
public interface JCoServerErrorListener
{
	/**
	 * @param server the server
	 * @param connectionID the ID of the connection concerned, or "[GENERAL]"
	 * @param serverCtx the context of the call concerned, or <code>null</code>
	 * @param error the error
	 */
	void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Error error);
}
