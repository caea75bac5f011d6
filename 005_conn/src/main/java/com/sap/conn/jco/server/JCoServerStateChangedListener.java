package com.sap.conn.jco.server;

/**
 * Is told about the state changes of a server.
 */
public interface JCoServerStateChangedListener
{
	/**
	 * @param server the server
	 * @param oldState the state before the change
	 * @param newState the state after the change
	 */
	void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
