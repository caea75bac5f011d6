package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Supplies the passport that is sent along with an outbound call and is told when the call has
 * finished. An instance is registered with
 * {@link Environment#registerClientPassportManager(ClientPassportManager)}.
 */
public interface ClientPassportManager
{
	/**
	 * An outbound call starts.
	 *
	 * @param connectionID the ID of the connection used for the call
	 * @param systemID the system ID of the called system
	 * @param functionName the name of the called function module
	 * @return the passport to send, or <code>null</code> for none
	 */
	DsrIPassport callStarted(int connectionID, String systemID, String functionName);

	/**
	 * The outbound call on the given connection has finished.
	 *
	 * @param connectionID the ID of the connection used for the call
	 * @param sentBytes the number of bytes sent
	 * @param receivedBytes the number of bytes received
	 */
	void callFinished(int connectionID, long sentBytes, long receivedBytes);
}
