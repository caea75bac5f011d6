/*
 * Runs one server connection's listen loop on the worker thread and executes functions for it.
 * dispatchRequest makes the worker visible in localWorker only while the call lasts. dispatch
 * rejects a connection that has no connection ID and then calls listen. It reports any failure to
 * listeners, turns the failure into an error message and aborts the connection with that message
 * while the connection is still valid.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * A default implementation of the server worker. A worker is a thread that dispatches
 * a request.
	*/
public class CPICServerWorker extends AbstractServerWorker {
		
	/**
	 * Creates a ServerWorker.
	 * @param defaultSrv a default server
	 */
	protected CPICServerWorker(AbstractServer defaultSrv) {
		super(defaultSrv);
	}
	
	/**
	 * Locally dispatch a request.
	 * @throws AbapException abap exception
	 * @throws AbapClassException abap class exception
	 * @param fun a function to be executed.
	 */	
	protected final void dispatchRequest(JCoFunction fun) throws AbapException, AbapClassException {
		try {
			// Cleared in finally, so the thread-local never keeps the worker after the request
			// ends, even when an ABAP exception is thrown.
			localWorker.set(this);
			super.dispatchRequest(fun);
		} finally {
			//ensure removing worker reference, no matter how this operation ends 
			localWorker.set(null);
		}
	}
	
	protected final void dispatch() throws JCoException {
		if (conn.getConnectionId() == null) {
			if (Trace.isOn(16)) {
				Trace.fireTrace(16, 
					 new StringBuilder(120)
					.append("[JCoAPI] ServerWorker.dispatch() in thread ").append(getThread().getName()).append(" waiting for handle initialization")
					.toString());
			}
			synchronized(conn) {
				// The check is repeated after taking the connection's lock, so a thread still
				// initializing under that lock can finish first. An ID that is still null fails
				// with error group 133.
				if (conn.getConnectionId() == null) {
					JCoException ex = new JCoException(133, "JCO_ERROR_INVALID_HANDLE", 
						 new StringBuilder(120)
						.append("Handle [").append(conn.rfcHandle != null ? Long.toString(conn.rfcHandle.hrfc) : "null")
						.append("] is uninitialized and cannot be dispatched in ServerWorker thread ").append(getThread().getName())
						.toString());
					fireServerExceptionOccurred(ex);
					throw ex;
				}
			}
		}
		if (Trace.isOn(16)) {
			Trace.fireTrace(16,
				 new StringBuilder(100)
				.append("[JCoAPI] ServerWorker.dispatch() in thread ").append(getThread().getName()).append(" on handle [").append(conn.rfcHandle != null ? Long.valueOf(conn.rfcHandle.hrfc) : "null").append(']')
				.toString());
		}
		String lastErrorMsg = null;
		try {
			try {
				conn.listen(this);//throws JCoException
			} catch(JCoException jex) {
				fireServerExceptionOccurred(jex);
				// Group 102 prefixes the text with COMMUNICATION_FAILURE, groups 104 and 113 keep
				// the bare message, and group 113 also reports a broken connection to the server.
				// Other groups are prefixed with the exception key.
				switch (jex.getGroup()) {
					case 102: {
						lastErrorMsg = "COMMUNICATION_FAILURE " + jex.getMessage();
						break;
					}
					case 104: {
						lastErrorMsg = jex.getMessage();
						break;
					}
					case 113: {
						server.handleBrokenConnection(conn);
						lastErrorMsg = jex.getMessage();						
						break;
					}
					default: {
						lastErrorMsg = jex.getKey()+ ": " + jex.getMessage();
					}
				}
			} catch (Exception ex) {
				fireServerExceptionOccurred(ex);
				lastErrorMsg = ex.toString();
			} catch (Error err) {
				fireServerErrorOccurred(err);
				lastErrorMsg = err.toString();
			}
		} finally {
			if (lastErrorMsg != null && conn.isValid()) {
				// Clears bit 8 of the connection state before aborting; for example, a state of
				// 0x0C becomes 0x04.
				setState((byte)(conn.state & ~8));
				try {
					abort(lastErrorMsg);
				} catch (Throwable loggingThrowable) {
					// A failure while aborting is only traced, so it cannot replace the original
					// error.
					if (Trace.isOn(2, true)) {
						Trace.fireTrace(2,
							new StringBuilder(200)
							.append("[JCoAPI] Error occurred while aborting server connection with error message \"").append(lastErrorMsg).append("\": ").append(loggingThrowable.toString())
							.toString());
					}
				}
			}
		}

	}

}
