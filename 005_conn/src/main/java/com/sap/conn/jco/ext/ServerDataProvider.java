package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the configuration of servers by name. An instance is registered with
 * {@link Environment#registerServerDataProvider(ServerDataProvider)}.
 */
public interface ServerDataProvider
{
	/**
	 * Returns the properties of the server with the given name.
	 *
	 * @param serverName name of the server
	 * @return the properties, or <code>null</code> if this provider does not know the server
	 * @throws DataProviderException if the properties cannot be read
	 */
	Properties getServerProperties(String serverName);

	/**
	 * @return <code>true</code> if this provider reports changes through a
	 *         {@link ServerDataEventListener}
	 */
	boolean supportsEvents();

	/**
	 * Sets the listener that is to be told about changed and deleted server configurations.
	 *
	 * @param eventListener the listener
	 */
	void setServerDataEventListener(ServerDataEventListener eventListener);
}
