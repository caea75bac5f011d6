package com.sap.conn.jco.server;

/**
 * The states a {@link JCoServer} passes through.
 */
public enum JCoServerState
{
	/** The server has been started, but has no working connection yet. */
	STARTED,
	/** The server is running and holds at least one working connection. */
	ALIVE,
	/** The server runs, but some of its gateways are not reachable. */
	HA_BROKEN,
	/** The server is running, but none of its connections can be opened. */
	DEAD,
	/** The server is being stopped. */
	STOPPING,
	/** The server is stopped. */
	STOPPED
}
