package com.sap.conn.jco.server;

/**
 * Keeps the state of the tRFC and qRFC transactions a server receives, so that each transaction
 * is executed once only.
 */
public interface JCoServerTIDHandler
{
	/**
	 * A transaction arrives.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 * @return <code>true</code> if the transaction is to be executed, <code>false</code> if it has
	 *         been executed already
	 */
	boolean checkTID(JCoServerContext serverCtx, String tid);

	/**
	 * The transaction has been executed successfully.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 */
	void commit(JCoServerContext serverCtx, String tid);

	/**
	 * The transaction has failed.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 */
	void rollback(JCoServerContext serverCtx, String tid);

	/**
	 * The caller confirms the transaction; its state need not be kept any longer.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 */
	void confirmTID(JCoServerContext serverCtx, String tid);
}
