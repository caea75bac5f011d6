package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * What an accepting (server side) connection is opened with. Subclasses name the connection type
 * the runtime builds the driver for and check their own parameters.
 */
public abstract class RfcAcceptInfo {

	protected boolean rfc_trace;
	/**
	 * 3 unless the server marks its connections otherwise.
	 */
	private byte allocationType = 3;

	public abstract void checkParameters() throws RfcException;

	/**
	 * One of the RFC_TYPE_ values of RfcIoOpenCntl.
	 */
	public abstract int getConnectionType();

	/**
	 * The name under which the accepted connection is traced; none by default.
	 */
	public String getDestination() {
		return null;
	}

	/**
	 * Reads jco.server.trace; subclasses read their own settings and call this first.
	 */
	public void setProperties(Properties props) {
		rfc_trace = JCoRuntime.toBoolean(props.getProperty("jco.server.trace"));
	}

	public boolean isTraceOn() {
		return rfc_trace;
	}

	public void setAllocationType(byte allocationType) {
		this.allocationType = allocationType;
	}

	public byte getAllocationType() {
		return allocationType;
	}
}
