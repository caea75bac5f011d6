package com.sap.conn.jco.ms;

import com.sap.conn.jco.JCoException;

import java.lang.reflect.Method;

/**
 * Factory for message server instances. A message server name identifies the configuration
 * the registered message server data provider supplies.
 */
public abstract class JCoMessageServerFactory
{
	/**
	 * The implementation is loaded by class name, so it need not be present when this class
	 * is compiled.
	 */
	private static String STANDALONE_MESSAGE_SERVER_FACTORY = "com.sap.conn.jco.rt.StandaloneMessageServerFactory";

	private static JCoMessageServerFactory runtime = null;

	/**
	 * Creates the factory lazily on first use, under the class lock so there is one instance.
	 */
	private synchronized static JCoMessageServerFactory get()
	{
		if (runtime == null)
		{
			try
			{
				Class<?> runtimeClass = Class.forName(STANDALONE_MESSAGE_SERVER_FACTORY);
				// The implementation must offer a public static no-argument get().
				Method getRuntime = runtimeClass.getMethod("get");
				runtime = (JCoMessageServerFactory) getRuntime.invoke(null);
			}
			catch (Exception ex)
			{
				// runtime stays null, so the next call tries again.
				throw new RuntimeException(ex);
			}
		}

		return runtime;
	}

	protected JCoMessageServerFactory()
	{
	}

	protected abstract JCoMessageServer getMessageServerInstance(String messageServerName) throws JCoException;

	/**
	 * Returns the message server registered under the specified name.
	 */
	public static JCoMessageServer getMessageServer(String messageServerName) throws JCoException
	{
		return get().getMessageServerInstance(messageServerName);
	}
}
