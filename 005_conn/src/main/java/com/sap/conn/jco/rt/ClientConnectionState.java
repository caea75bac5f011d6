package com.sap.conn.jco.rt;

import java.util.Properties;

/**
 * Stored state of a client connection: what ClientConnection.store writes and what a new
 * connection is restored from. The middleware part is opaque to this class.
 */
public class ClientConnectionState {

	/**
	 * Connection data kept by AbstractConnection.store.
	 */
	Properties properties;
	ConnectionAttributes attributes;
	String sessionId;

	private Object mwConnectionState;
	private String authorizationTraceID;

	public Object getMwConnectionState() {
		return mwConnectionState;
	}

	public void setMwConnectionState(Object mwConnectionState) {
		this.mwConnectionState = mwConnectionState;
	}

	public String getAuthorizationTraceID() {
		return authorizationTraceID;
	}

	public void setAuthorizationTraceID(String authorizationTraceID) {
		this.authorizationTraceID = authorizationTraceID;
	}
}
