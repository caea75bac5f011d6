/*
 * Server connection for a registered server that takes its partner host and service from the
 * server's gwhost and gwserv properties and keeps its session state in step with the handle's
 * exclusive-registration flag.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 *	CPIC specific server connection of a registered server
 */
final class CPICServerConnection extends AbstractServerConnection {

	CPICServerConnection(ServerInternal server) {
		super(server);
		if (getServer() != null) {
			attributes.partner_host = server.getProperty("jco.server.gwhost");
			attributes.systnr = server.getProperty("jco.server.gwserv");
		}
	}
	
	protected void setDefaultSessionState(String currentSessionID) {
		// A handle that is already exclusive but has no session becomes stateful, and a session
		// whose handle lost exclusivity becomes stateless.
		if (sessionId == null) {
			if (rfcHandle.isRegExclusive()) {
				setSessionState(true, currentSessionID);
			}
		}
		else if (!rfcHandle.isRegExclusive()) {
			setSessionState(false, currentSessionID);
		}
	}
	
	protected void setSessionState(boolean stateful, String currentSessionID) {
		super.setSessionState(stateful, currentSessionID);
		// The flag is written to htRFC when it is set, otherwise to the handle itself; a stateful
		// session also marks the connection as authenticated.
		RfcIoOpenCntl connHandle = rfcHandle.htRFC != null ? rfcHandle.htRFC : rfcHandle;
		if (sessionId != null) {
			connHandle.setRegExclusive(true);
			authenticated = true;
		}
		else
			connHandle.setRegExclusive(false);
	}

}
