package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Is told about inbound requests and the passport they brought along. An instance is registered
 * with {@link Environment#registerServerPassportManager(ServerPassportManager)}.
 */
public interface ServerPassportManager
{
	/**
	 * An inbound request starts.
	 *
	 * @param connectionID the ID of the connection that received the request
	 * @param passport the passport received with the request
	 * @param functionName the name of the called function module
	 */
	void requestStarted(int connectionID, DsrIPassport passport, String functionName);

	/**
	 * The inbound request on the given connection has finished.
	 *
	 * @param connectionID the ID of the connection that received the request
	 * @param sentBytes the number of bytes sent
	 * @param receivedBytes the number of bytes received
	 */
	void requestFinished(int connectionID, long sentBytes, long receivedBytes);
}
