package com.sap.conn.jco.ext;

/**
 * Receives the changes a {@link MessageServerDataProvider} reports for its message servers.
 */
public interface MessageServerDataEventListener
{
	/**
	 * The configuration of the message server with the given name has been deleted.
	 *
	 * @param messageServerName name of the message server
	 */
	void deleted(String messageServerName);

	/**
	 * The configuration of the message server with the given name has changed.
	 *
	 * @param messageServerName name of the message server
	 */
	void updated(String messageServerName);
}
