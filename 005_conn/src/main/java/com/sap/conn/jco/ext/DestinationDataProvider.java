package com.sap.conn.jco.ext;

import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Supplies the configuration of client destinations by name. An instance is registered with
 * {@link Environment#registerDestinationDataProvider(DestinationDataProvider)}.
 */
public interface DestinationDataProvider
{
	/**
	 * Returns the properties of the destination with the given name.
	 *
	 * @param destinationName name of the destination
	 * @return the properties, or <code>null</code> if this provider does not know the destination
	 * @throws DataProviderException if the properties cannot be read
	 */
	Properties getDestinationProperties(String destinationName);

	/**
	 * @return <code>true</code> if this provider reports changes through a
	 *         {@link DestinationDataEventListener}
	 */
	boolean supportsEvents();

	/**
	 * Sets the listener that is to be told about changed and deleted destinations.
	 *
	 * @param eventListener the listener
	 */
	void setDestinationDataEventListener(DestinationDataEventListener eventListener);

	/**
	 * Returns the SSL context for a WebSocket destination that uses TLS. The default provides none.
	 *
	 * @param destinationName name of the destination
	 * @return the SSL context, or <code>null</code>
	 * @throws DataProviderException if the context cannot be created
	 */
	default SSLContext getSSLContext(String destinationName)
	{
		return null;
	}

	/**
	 * Returns the client certificate for a WebSocket destination that logs on with a TLS client
	 * certificate. The default provides none.
	 *
	 * @param destinationName name of the destination
	 * @return the certificate, or <code>null</code>
	 * @throws DataProviderException if the certificate cannot be read
	 */
	default X509Certificate getClientCertificate(String destinationName)
	{
		return null;
	}
}
