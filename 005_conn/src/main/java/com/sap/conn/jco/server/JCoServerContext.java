package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoRepository;

/**
 * The context of the call a server is currently processing, handed to the call handlers.
 */
public interface JCoServerContext extends JCoServerContextInfo
{
	/**
	 * @return the repository that serves the current call
	 */
	JCoRepository getRepository();

	/**
	 * @return the server processing the call
	 */
	JCoServer getServer();

	/**
	 * Makes the connection of the current call stateful or stateless.
	 *
	 * @param stateful <code>true</code> to keep a session for the connection
	 */
	void setStateful(boolean stateful);
}
