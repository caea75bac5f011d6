/*
 * Runs one step of a WebSocket server connection's life cycle each time a worker takes it from the
 * server's request queue, choosing the step from the connection's current event. A CONNECT event
 * accepts the connection, switches it to READ and queues it again, so a later dispatch enters the
 * read path. READ listens for a request and then either waits for the next read event or closes
 * the connection. PING keeps the connection only while the partner answers. During function
 * dispatch the worker is bound to the thread-local localWorker.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Implementation of {@link AbstractServerWorker} for WebSocket server functionality.
 */

public class WebSocketServerWorker extends AbstractServerWorker
{
	/**
	 * Constructor.
	 * @param srv JCoServer instance for the WebSocket server worker.
	 */
	protected WebSocketServerWorker(AbstractServer srv)
	{
		super(srv);
	}

	/**
	 * The finally block clears localWorker even when the function raises an ABAP exception, so a
	 * reused thread never keeps a stale worker binding.
	 */
	protected final void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException
	{
		try
		{
			localWorker.set(this);
			super.dispatchRequest(function);
		}
		finally
		{
			localWorker.set(null);
		}
	}

	/**
	 * Dispatches control according to event.
	 */
	protected final void dispatch() throws JCoException, RfcException
	{
		// The cast assumes that this worker only serves WebSocketServerConnection instances; any
		// other connection type throws ClassCastException.
		WebSocketServerConnection wsConn = (WebSocketServerConnection)conn;
		switch(wsConn.getCurrentEvent())
		{
			case CONNECT:
				handleConnectEvent(wsConn);
				// These steps run only after a successful accept, because handleConnectEvent
				// rethrows any failure. Putting the connection back on the queue lets a worker,
				// possibly a different one, run the READ branch.
				wsConn.setCurrentEvent(WebSocketServerConnection.Event.READ);
				server.getRequestQueue().addRequest(wsConn);
				break;

			case READ:
				handleReadEvent(wsConn);
				break;

			case PING:
				handlePingEvent(wsConn);
				break;

			// Unknown events are only traced: the connection is neither closed nor queued again.
			default:
				if(Trace.isOn(1, true))
					Trace.fireTrace(1, new StringBuilder(100)
						.append("[JCoAPI] WebSocketServerWorker.dispatch(): unknown event type ")
						.append(wsConn.getCurrentEvent())
						.append(", no further handling in thread ")
						.append(getThread().getName()).toString());
		}
	}

	private void handleConnectEvent(WebSocketServerConnection wsConn) throws JCoException, RfcException
	{
		if(Trace.isOn(16))
		{
			Trace.fireTrace(16, new StringBuilder(100)
				.append("[JCoAPI] WebSocketServerWorker.handleConnectEvent() in thread ")
				.append(getThread().getName()).toString());
		}

		try
		{
			wsConn.accept(wsConn.getWebSocketServerInfo());
		}
		catch(final Exception ex)
		{
			// Listeners are notified and the connection is closed before the rethrow, so dispatch
			// never leaves a half-accepted connection open.
			fireServerExceptionOccurred(ex);
			wsConn.close();
			throw ex;
		}
		catch(final Error err)
		{
			fireServerErrorOccurred(err);
			wsConn.close();
			throw err;
		}
	}

	private void handleReadEvent(WebSocketServerConnection wsConn) throws JCoException
	{
		if(Trace.isOn(16))
		{
			Trace.fireTrace(16, new StringBuilder(100)
				.append("[JCoAPI] WebSocketServerWorker.handleReadEvent() in thread ")
				.append(getThread().getName())
				.append(" on handle [")
				.append(conn.rfcHandle != null ? conn.rfcHandle.hrfc : "null").append(']').toString());
		}

		// lastErrorMsg stays null on success. Any caught failure sets it, and that triggers the
		// abort in the finally block. rc stays 0 if listen throws.
		String lastErrorMsg = null;
		int rc = 0;
		try
		{
			rc = conn.listen(this);
		}
		catch(final JCoException ex)
		{
			fireServerExceptionOccurred(ex);
			// The communication group gets a "COMMUNICATION_FAILURE " prefix, group 104 keeps the
			// bare message, and any other group becomes "key: message".
			switch(ex.getGroup())
			{
				case JCoException.JCO_ERROR_COMMUNICATION:
					lastErrorMsg = "COMMUNICATION_FAILURE " + ex.getMessage();
					break;
				case 104:
					lastErrorMsg = ex.getMessage();
					break;
				default:
					lastErrorMsg = ex.getKey() + ": " + ex.getMessage();
			}
		}
		catch(final Exception ex)
		{
			fireServerExceptionOccurred(ex);
			lastErrorMsg = ex.toString();
		}
		catch(final Error err)
		{
			fireServerErrorOccurred(err);
			lastErrorMsg = err.toString();
		}
		finally
		{
			if(lastErrorMsg != null && conn.isValid())
			{
				// The abort runs only on a still-valid connection and clears the bit with value 8
				// in conn.state first.
				setState((byte)(conn.state & ~8));

				try
				{
					abort(lastErrorMsg);
				}
				catch(final Throwable t)
				{
					// Failures in abort are only traced, so the close-or-wait decision below still
					// runs.
					if(Trace.isOn(2, true))
					{
						Trace.fireTrace(2, new StringBuilder(200)
							.append("[JCoAPI] Error occurred while aborting server connection with error message \"")
							.append(lastErrorMsg)
							.append("\": ").append(t.toString()).toString());
					}
				}
			}
		}

		// A connection whose handle is gone, closed by the partner (6) or released by the abort
		// above, is closed; any other waits for its next read event.
		if(rc != 6 && conn.isValid())
			wsConn.waitForNextReadEvent();
		else
			wsConn.close();
	}

	private void handlePingEvent(WebSocketServerConnection wsConn)
	{
		if(Trace.isOn(16))
		{
			Trace.fireTrace(16, new StringBuilder(100)
				.append("[JCoAPI] About to send WebSocket keep-alive ping/pong in thread ")
				.append(getThread().getName())
				.append(" on handle [")
				.append(conn.rfcHandle != null ? conn.rfcHandle.hrfc : "null").append(']').toString());
		}

		// A reachable partner puts the connection back into READ waiting; otherwise it is closed.
		if (wsConn.isPartnerReachable())
		{
			if(Trace.isOn(16))
			{
				Trace.fireTrace(16, new StringBuilder(100)
						.append("[JCoAPI] Sent ping in thread ")
						.append(getThread().getName())
						.append(" on handle [")
						.append(conn.rfcHandle != null ? conn.rfcHandle.hrfc : "null").append(']').toString());
			}
			wsConn.setCurrentEvent(WebSocketServerConnection.Event.READ);
			wsConn.waitForNextReadEvent();
		}
		else
		{
			if(Trace.isOn(2))
			{
				Trace.fireTrace(2, new StringBuilder(100)
						.append("[JCoAPI] WebSocket partner not reachable in thread ")
						.append(getThread().getName())
						.append(" on handle [")
						.append(conn.rfcHandle != null ? conn.rfcHandle.hrfc : "null").append(']').toString());
			}
			wsConn.close();
		}
	}
}
