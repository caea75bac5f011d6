package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the configuration of message servers by name. An instance is registered with
 * {@link Environment#registerMessageServerDataProvider(MessageServerDataProvider)}.
 */
public interface MessageServerDataProvider
{
	/**
	 * Returns the properties of the message server with the given name.
	 *
	 * @param messageServerName name of the message server
	 * @return the properties, or <code>null</code> if this provider does not know the message server
	 * @throws DataProviderException if the properties cannot be read
	 */
	Properties getMessageServerProperties(String messageServerName);

	/**
	 * @return <code>true</code> if this provider reports changes through a
	 *         {@link MessageServerDataEventListener}
	 */
	boolean supportsEvents();

	/**
	 * Sets the listener that is to be told about changed and deleted message server configurations.
	 *
	 * @param eventListener the listener
	 */
	void setMessageServerDataEventListener(MessageServerDataEventListener eventListener);
}
