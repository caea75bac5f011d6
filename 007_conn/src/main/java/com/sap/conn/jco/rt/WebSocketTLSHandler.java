/*
 * Configures TLS for one destination's WebSocket connections by taking the SSLContext from the RFC
 * options and registering its socket factory with the RFC runtime under the destination name.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.rfc.api.RfcOptions;

import javax.net.ssl.SSLContext;

/**
 * Registers the TLS socket factory used for WebSocket connections of a destination.
 */
public final class WebSocketTLSHandler
{
	public static void setSSLSocketFactory(RfcOptions options)
	{
		final String destination = options.getDestination();
		final SSLContext sslContext = options.getSSLContext();

		// A missing context is a configuration error, so a DataProviderException with reason
		// INVALID_CONFIGURATION is thrown and nothing is registered.
		if(sslContext == null)
		{
			if(Trace.isOn(2))
				Trace.fireTrace(2, "[JCoAPI] SSLContextProvider does not provide a SSLContext for "
						+ options.getDestination());

			throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION,
							"SSLContextProvider does not provide a SSLContext for " + destination, null);
		}

		JCoRuntimeFactory.getRuntime()
						.getRfcRuntimeInstance()
						.setWebSocketSSLFactoryForDestination(destination, sslContext.getSocketFactory());
	}
}
