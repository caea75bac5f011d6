package com.sap.conn.jco.server;

/**
 * Common type of the factories that hand out the call handlers of a server; see
 * {@link JCoServerFunctionHandlerFactory} and {@link JCoServerRequestHandlerFactory}.
 */
public interface JCoServerCallHandlerFactory
{
	/**
	 * A stateful session has been closed.
	 *
	 * @param serverCtx the context of the closed session
	 * @param message the reason of the close
	 * @param error <code>true</code> if the session has been closed because of an error
	 */
	void sessionClosed(JCoServerContext serverCtx, String message, boolean error);
}
