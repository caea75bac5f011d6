package com.sap.conn.jco.ms;

/**
 * A logon group reported by a message server.
 */
public interface JCoLogonGroup
{
	/**
	 * @return the message server that reported the group
	 */
	JCoMessageServer getMessageServer();

	/**
	 * @return the name of the group
	 */
	String getName();
}
