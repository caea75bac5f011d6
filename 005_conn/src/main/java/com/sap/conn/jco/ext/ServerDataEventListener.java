package com.sap.conn.jco.ext;

/**
 * Receives the changes a {@link ServerDataProvider} reports for its server configurations.
 */
public interface ServerDataEventListener
{
	/**
	 * The configuration of the server with the given name has been deleted.
	 *
	 * @param serverName name of the server
	 */
	void deleted(String serverName);

	/**
	 * The configuration of the server with the given name has changed.
	 *
	 * @param serverName name of the server
	 */
	void updated(String serverName);
}
