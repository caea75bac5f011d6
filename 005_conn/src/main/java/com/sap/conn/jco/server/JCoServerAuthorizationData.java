package com.sap.conn.jco.server;

/**
 * The data a {@link JCoServerSecurityHandler} gets to decide whether a caller may call a
 * function.
 */
public interface JCoServerAuthorizationData
{
	/**
	 * @return the SNC access control key of the caller, or <code>null</code> without SNC
	 */
	byte[] getAuthorizationKey();

	/**
	 * @return the mode of the authorization data: 0 for SNC, 1 without SNC
	 */
	int getAuthorizationMode();

	/**
	 * @return the SNC name of the caller, or <code>null</code> without SNC
	 */
	String getAuthorizationPartner();

	/**
	 * @return the SSO ticket of the caller, or <code>null</code>
	 */
	String getSSOTicket();

	/**
	 * @return <code>true</code> if the caller is known by SNC
	 */
	boolean isSNCEnabled();

	/**
	 * @return <code>true</code> if the caller sent an SSO ticket
	 */
	boolean isSSOBased();
}
