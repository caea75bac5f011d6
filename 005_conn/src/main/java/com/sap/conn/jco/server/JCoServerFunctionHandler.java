package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

/**
 * Processes a call on the function object itself: it reads the import values from it and sets
 * the export values in it.
 */
public interface JCoServerFunctionHandler
{
	/**
	 * @param serverCtx the context of the call
	 * @param function the called function
	 * @throws AbapException to raise an ABAP exception in the caller
	 * @throws AbapClassException to raise an ABAP class exception in the caller
	 */
	void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
}
