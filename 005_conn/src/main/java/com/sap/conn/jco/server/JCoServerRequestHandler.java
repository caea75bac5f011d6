package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * Processes a call through separate request and response objects.
 */
public interface JCoServerRequestHandler
{
	/**
	 * @param serverCtx the context of the call
	 * @param request the values the caller sent
	 * @param response the values to send back
	 * @throws AbapException to raise an ABAP exception in the caller
	 * @throws AbapClassException to raise an ABAP class exception in the caller
	 */
	void handleRequest(JCoServerContext serverCtx, JCoRequest request, JCoResponse response) throws AbapException, AbapClassException;
}
