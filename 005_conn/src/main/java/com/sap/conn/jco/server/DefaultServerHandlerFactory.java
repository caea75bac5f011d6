package com.sap.conn.jco.server;

import java.util.Hashtable;

/**
 * Ready-made call handler factories for a server.
 */
public class DefaultServerHandlerFactory
{
	/**
	 * Hands out the function handlers registered with it: first the one registered under the
	 * called function's name, else the generic handler.
	 */
	public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory
	{
		private final Hashtable<String, JCoServerFunctionHandler> handlers = new Hashtable<String, JCoServerFunctionHandler>();
		private volatile JCoServerFunctionHandler genericHandler = null;

		public FunctionHandlerFactory()
		{
		}

		/**
		 * Registers a handler for the function with the given name. A handler registered
		 * before under the same name is replaced.
		 *
		 * @param functionName the name of the function
		 * @param handler the handler
		 */
		public void registerHandler(String functionName, JCoServerFunctionHandler handler)
		{
			handlers.put(functionName, handler);
		}

		/**
		 * Registers the handler for all functions that have no handler of their own.
		 *
		 * @param handler the generic handler
		 */
		public void registerGenericHandler(JCoServerFunctionHandler handler)
		{
			genericHandler = handler;
		}

		public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName)
		{
			JCoServerFunctionHandler handler = handlers.get(functionName);
			if (handler == null)
				handler = genericHandler;
			return handler;
		}

		public void sessionClosed(JCoServerContext serverCtx, String message, boolean error)
		{
			// no session state is kept here
		}
	}
}
