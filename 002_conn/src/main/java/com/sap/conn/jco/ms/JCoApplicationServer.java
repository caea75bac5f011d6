package com.sap.conn.jco.ms;

/**
 * An application server reported by a message server.
 */
public interface JCoApplicationServer
{
	/**
	 * @return the message server that reported the application server
	 */
	JCoMessageServer getMessageServer();

	/**
	 * @return the name of the application server
	 */
	String getName();

	/**
	 * @return the host name of the application server without the domain part
	 */
	String getHostName();

	/**
	 * @return the fully qualified host name of the application server
	 */
	String getTargetHost();

	/**
	 * @return the router string holding the services of the application server
	 */
	String getSapServices();

	/**
	 * @return the instance number of the application server
	 */
	String getInstanceNumber();

	/**
	 * @return the service name of the gateway of the application server
	 */
	String getGatewayServiceName();

	/**
	 * @return the port of the gateway service of the application server
	 */
	String getGatewayServicePort();

	/**
	 * @return the service name of the SNC gateway, or <code>null</code> without SNC name
	 */
	String getGatewaySncServiceName();

	/**
	 * @return the port of the SNC gateway service, or <code>null</code> without SNC name
	 */
	String getGatewaySncServicePort();

	/**
	 * @return a key that identifies the application server, host and instance number joined by '|'
	 */
	String getInstanceIdentifier();

	/**
	 * @return the SNC name of the application server, or <code>null</code>
	 */
	String getSncName();
}
