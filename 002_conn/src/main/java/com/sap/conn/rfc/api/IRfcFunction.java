package com.sap.conn.rfc.api;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * A function answered by the RFC engine itself, without an application handler. execute reads the
 * request data from the handle and sends the reply.
 */
public interface IRfcFunction {

	String getName();

	void execute(RfcIoOpenCntl handle) throws RfcException;

	/**
	 * Lines describing the function and its parameters.
	 */
	String[] getDocumentation();
}
