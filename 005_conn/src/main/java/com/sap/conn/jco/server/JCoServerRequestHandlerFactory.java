package com.sap.conn.jco.server;

/**
 * Hands out the {@link JCoServerRequestHandler} for a called function.
 */
public interface JCoServerRequestHandlerFactory extends JCoServerCallHandlerFactory
{
	/**
	 * @param serverCtx the context of the call
	 * @param functionName the name of the called function
	 * @return the handler, or <code>null</code> if the function is not supported
	 */
	JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
