package com.sap.conn.jco.ms;

import java.util.List;

/**
 * A message server and what it knows about its system: the logon groups and the application
 * servers. The lists are read from the message server by {@link #refresh()}.
 */
public interface JCoMessageServer
{
	/**
	 * @return the name under which the message server has been configured
	 */
	String getName();

	/**
	 * @return the host of the message server
	 */
	String getHostName();

	/**
	 * @return the service name of the message server, <code>sapms</code> followed by the system ID
	 */
	String getServiceName();

	/**
	 * @return the service or port the message server is reached at
	 */
	String getServicePort();

	/**
	 * @return the system ID of the system
	 */
	String getSystemId();

	/**
	 * @return the router string used to reach the message server, or <code>null</code>
	 */
	String getSAPRouterString();

	/**
	 * @return the logon groups of the system
	 */
	List<JCoLogonGroup> getLogonGroups();

	/**
	 * @return the application servers of the system
	 */
	List<JCoApplicationServer> getApplicationServers();

	/**
	 * Reads the logon groups and the application servers from the message server again.
	 *
	 * @throws MessageServerQueryException if the message server cannot be queried
	 */
	void refresh() throws MessageServerQueryException;
}
