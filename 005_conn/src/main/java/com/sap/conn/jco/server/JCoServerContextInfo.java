package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * Read-only information about the call a server is currently processing.
 */
public interface JCoServerContextInfo
{
	/**
	 * @return the attributes of the connection the call arrived on, or <code>null</code> if they
	 *         cannot be read
	 */
	JCoAttributes getConnectionAttributes();

	/**
	 * @return the ID of the connection the call arrived on
	 */
	String getConnectionID();

	/**
	 * @return the ID of the stateful session, or <code>null</code> if the connection is stateless
	 */
	String getSessionID();

	/**
	 * @return the transaction ID of the current tRFC or qRFC call, or <code>null</code>
	 */
	String getTID();

	/**
	 * @return <code>true</code> if the call runs within a transaction or a bgRFC unit
	 */
	boolean isInTransaction();

	/**
	 * @return the kind of the current call
	 */
	JCoServerCallType getCallType();

	/**
	 * @return the identifier of the current bgRFC unit, or <code>null</code>
	 */
	JCoUnitIdentifier getUnitIdentifier();

	/**
	 * @return the attributes of the current bgRFC unit, or <code>null</code> if the call is no
	 *         {@link JCoServerCallType#BACKGROUND_UNIT} call
	 */
	JCoBackgroundUnitAttributes getFunctionUnitAttributes();

	/**
	 * @return the name of the qRFC queue of the current call, or <code>null</code>
	 */
	String getQueueName();

	/**
	 * @return the queue names of the current bgRFC unit, or <code>null</code> if the call is no
	 *         {@link JCoServerCallType#BACKGROUND_UNIT} call
	 */
	String[] getQueueNames();

	/**
	 * @return <code>true</code> if the connection belongs to a stateful session
	 */
	boolean isStatefulSession();
}
