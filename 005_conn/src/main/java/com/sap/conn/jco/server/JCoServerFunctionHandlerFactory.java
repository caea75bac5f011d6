package com.sap.conn.jco.server;

/**
 * Hands out the {@link JCoServerFunctionHandler} for a called function.
 */
public interface JCoServerFunctionHandlerFactory extends JCoServerCallHandlerFactory
{
	/**
	 * @param serverCtx the context of the call
	 * @param functionName the name of the called function
	 * @return the handler, or <code>null</code> if the function is not supported
	 */
	JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
