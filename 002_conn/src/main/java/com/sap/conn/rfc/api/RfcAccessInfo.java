package com.sap.conn.rfc.api;

import java.util.Properties;

/**
 * Decides which partner systems a server accepts calls from. No allow list is configured through
 * the server properties, so every system ID and every SNC partner is accepted.
 */
public final class RfcAccessInfo {

	public RfcAccessInfo(Properties properties) {
		installAccessControl(properties);
	}

	/**
	 * Called again whenever the server properties change.
	 */
	public void installAccessControl(Properties properties) {
		// no access control settings exist among the server properties
	}

	public boolean isSystemIdAllowed(String systemId) {
		return true;
	}

	public boolean isSncPartnerAllowed(byte[] sncPartnerAclKey) {
		return true;
	}
}
