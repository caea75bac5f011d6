/*
 * Manages registered servers through two static daemon threads shared by every manager instance.
 * The dispatcher waits for incoming CPIC requests and hands each pending connection to the running
 * server found by the connection's server key. After each pass it lets each running server process
 * queued requests and then notifies a shared monitor. The controller wakes on that monitor and
 * adjusts each running server's connection count. addServer starts either thread if it is not
 * running. Running servers live in a static table keyed by server key.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.util.Hashtable;
import java.util.Properties;

/**
 * 
 * A manager to control all registered servers.
 *
 */
public final class CPICServerManager extends AbstractServerManager {

	/**
	 * Polls the request layer in a loop and dispatches every pending connection before polling
	 * again.
	 */
	private static final class ServerDispatcher implements Runnable {

		static final int DISPATCHER_RC_RETRY_LISTEN = 0;
		static final int DISPATCHER_RC_DISPATCH_CALL = 1;
		
		/**
		 * State bits: stop() ORs in STOPPING, so a running dispatcher holds 0x03 and isRunning()
		 * stays true until run() leaves its loop and resets the state to STOPPED.
		 */
		static final byte STOPPED  = (byte)0x00;	//0000
		static final byte RUNNING  = (byte)0x01;	//0001
		static final byte STOPPING = (byte)0x02;	//0010
		
		private byte state = STOPPED; 
		
		void stop() {
			state = (byte)( state | STOPPING ); 
		}

		void setRunning() {
			state = RUNNING;
		}
		
		boolean isRunning(){
			return ( state & RUNNING ) != 0;
		}
		
		public void run() {
			int rc = DISPATCHER_RC_RETRY_LISTEN;
			boolean traceGetNextHandle = false; // lazy trace evaluation
			AbstractServerConnection serverConnection = null;
			ServerInternal server = null;
			// count number of tracing iterations
			short loopCount = 0;

			// The STOPPING bit is checked only between passes, so a stop takes effect after the
			// current wait and dispatch round.
			while ( ( state & STOPPING ) == 0 ) {

				try {
					rc = waitForRequest( 2000 );
					if (Trace.isOn(128)) {
						if (rc == DISPATCHER_RC_DISPATCH_CALL){
							Trace.fireTrace(128,
								new StringBuilder(60)
								.append("[JCoAPI] ServerDispatcher.waitForRequest(").append(2000).append(") = RC_DISPATCH_CALL")
								.toString());
							// A dispatched call resets the counter so that the next idle result is
							// traced again. Idle results are traced only when the counter is 0,
							// and it wraps at 150, so a long idle stretch logs once per 150
							// passes.
							loopCount = 0;
						} 
						else if (loopCount == 0) {
							Trace.fireTrace(128,
								new StringBuilder(60)
								.append("[JCoAPI] ServerDispatcher.waitForRequest(").append(2000).append(") = RC_RETRY_LISTEN")
								.toString());
						}
						loopCount += 1;
						if (loopCount >= 150) {
							loopCount = 0;
						}
					}
					// Read once per pass, so a trace-level change affects only the next round of
					// dispatching.
					traceGetNextHandle = Trace.isOn(16);
					// Drains every pending connection: dispatched or unroutable connections
					// continue the loop, and only a null from getNextListener sets rc back to
					// retry and ends it. A Throwable leaves rc unchanged, so the next listener is
					// tried.
					while (rc == DISPATCHER_RC_DISPATCH_CALL) {
						serverConnection = getNextListener();
						try {  
							if (traceGetNextHandle) {
								if (serverConnection != null) {
									Trace.fireTrace(16,
										new StringBuilder(150)
										.append("[JCoAPI] ServerDispatcher.getNextListener() = handle [").append(serverConnection.rfcHandle != null ? Long.toString(serverConnection.rfcHandle.hrfc) : "null").append("] for server ")
										.append(serverConnection.getServer().getServerName()).append(" [").append(serverConnection.getServer().getServerKey()).append(']')
										.toString());
								} else {
									Trace.fireTrace(16,
										"[JCoAPI] ServerDispatcher.getNextListener() = null");
								}
							}
							if (serverConnection != null) {
								//get the destinate server for this connection, use the serverKey from the connection
								server = runningServers.get(serverConnection.getServer().getServerKey());
								if (server != null) {
									server.dispatch(serverConnection);
									// get the next handle, if there is one
									// else we will skip the inner while loop and go to waitForRequest again
									continue;
								} else {
									Trace.fireTraceCritical(
										new StringBuilder(180)
										.append("[JCoAPI] Incoming call on handle [").append((serverConnection.rfcHandle != null ? Long.toString(serverConnection.rfcHandle.hrfc) : "null"))
										.append("] cannot be dispatched because the targeted server ").append(serverConnection.getServer().getServerName())
										.append(" [").append(serverConnection.getServer().getServerKey()).append("] was not found")
										.toString()
										); 
									// The unroutable connection is only traced, not dispatched.
									continue;
								}
							}
							rc = DISPATCHER_RC_RETRY_LISTEN;
						} catch (Throwable exception) {
							Trace.fireTraceCritical("[JCoAPI] caught Throwable in ServerDispatcher.run() while trying to dispatch a request", exception);
						}
					}
					CPICServer[] servers;
					// Copies the table under its lock so that processQueuedRequests runs without
					// holding the lock.
					synchronized(runningServers) {
						servers = runningServers.values().toArray(new CPICServer[runningServers.size()]);
					}
					for (int i = 0; i < servers.length; ++i) {
						servers[i].processQueuedRequests();
					}
					synchronized(monitor) {
						// Wakes the controller, which blocks in monitor.wait() until this point.
						monitor.notifyAll();
					}
				} catch (Throwable dispatchingThrowable) {
					// Any Throwable is swallowed, including one thrown by the trace call itself,
					// so the listen loop keeps running.
					try {
						Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run()", dispatchingThrowable);
					} catch (Throwable loggingThrowable) {
					// ignore this caught throwable in order not to terminate the dispatcher listen loop
					}
				}
			}
			state = STOPPED;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	private static final ServerDispatcher serverDispatcher = new ServerDispatcher();
	private static final ServerController serverController = new ServerController();
	/**
	 * Shared between the dispatcher's notifyAll and the controller's wait; the controller runs
	 * once for each notification it is waiting for.
	 */
	private static final Object monitor = new Object();
	/**
	 * A server controller that controls any connections.
	 *	
	 */
	private static final class ServerController implements Runnable {

		/**
		 * Same state scheme as the dispatcher: STOPPING is ORed in, and run() resets to STOPPED on
		 * exit.
		 */
		static final byte STOPPED  = (byte)0x00;	//0000
		static final byte RUNNING  = (byte)0x01;	//0001
		static final byte STOPPING = (byte)0x02;	//0010
		
		private byte state = STOPPED; 
		
		void stop() {
			state = (byte)( state | STOPPING ); 
		}

		void setRunning() {
			state = RUNNING;
		}
		
		boolean isRunning(){
			return ( state & RUNNING ) != 0;
		}		
		
		public void run() {
			
			while ( ( state & STOPPING ) == 0 ) {
								
				try {
					CPICServer[] servers;
					synchronized( runningServers ) {
						servers = runningServers.values().toArray(new CPICServer[ runningServers.size()]);
					}
					for (int i = 0, length = servers.length; i < length; ++i) {
						try {
							// Only an error of group 101 stops the server; other JCoExceptions
							// leave it running for the next round.
							servers[i].adjustConnectionCount();
						} catch (JCoException e) {
							if (e.getGroup() == 101) {
								servers[i].stop(1);
								// The state is forced to STOPPING unless stop(1) already left the
								// server stopped or stopping.
								if (servers[i].getState() != JCoServerState.STOPPED && servers[i].getState() != JCoServerState.STOPPING) {
									servers[i].setState(JCoServerState.STOPPING);
								}
							}
						} 
					}
					synchronized(monitor) {
						// Waits without a timeout, so a stop request is noticed only after the
						// dispatcher's next notifyAll.
						monitor.wait();
					}
				} catch (Throwable t) {
					try {
						Trace.fireTraceCritical("[JCoAPI] caught Throwable in ServerController.run()", t);
					} catch (Throwable e) {
					// ignore this caught throwable in order not to terminate the controller listen loop
					}
				}
			}
			state = STOPPED;

		}

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	private static class CPICServerFactory implements ServerFactory {
		public CPICServer createServer(Properties connectProperties, IServerManager serverManager) throws JCoException {
			return new CPICServer(connectProperties, serverManager);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	/** 
	 * Create a new CPICServerManager.
	 * Creates another instance when called (no Factory pattern).
	 * */	
	CPICServerManager() {
		super(new CPICServerFactory());
	}

	/**
	 * Creates a new CPICServerManager with a given ServerFactory
	 * @param serverFactory a ServerFactory
	 */
	public CPICServerManager(ServerFactory serverFactory) {
		// A null factory falls back to the default factory that builds CPICServer instances.
		super(serverFactory == null ? new CPICServerFactory() : serverFactory);
	}

	/**
	 * Adds a server to the list of servers. 
	 * If no dispatcher thread or server controller thread is running, this routine
	 * will start it.
	 * @param server a server
	 */
	public final void addServer(ServerInternal server) {
		super.addServer(server);
		// The state is checked again inside the lock, so two concurrent callers cannot start a
		// second thread.
		if (!serverDispatcher.isRunning()) {
			synchronized(serverDispatcher) {
				if (!serverDispatcher.isRunning()) {				
					Thread dispatchWorker = new Thread(JCoRuntime.jcoThreadGroup, (Runnable) serverDispatcher, "JCoServerDispatcherThread");
					dispatchWorker.setDaemon(true);
					dispatchWorker.setPriority(Thread.MAX_PRIORITY);
					//set running before calling this worker's Thread.start, to make sure no caller may start again
					serverDispatcher.setRunning();
					dispatchWorker.start();
				}
			}
		}
		if (!serverController.isRunning()) {
			synchronized(serverController) {
				if (!serverController.isRunning()) {
					Thread serverControllerThread = new Thread(JCoRuntime.jcoThreadGroup,
							(Runnable) serverController, "JCoServerControllerThread");
					serverControllerThread.setDaemon(true);
					//set running before calling this worker's Thread.start, to make sure no caller may start again
					serverController.setRunning();
					serverControllerThread.start();					
				}
			}

		}
	}

	/**
	 * Gets the next connection with pending requests.
	 * @return a AbstractServerConnection instance.
	 */
	private static AbstractServerConnection getNextListener() {
		// Returns null both when no listener is pending and when the handle has no connection
		// reference; the second case is also traced as critical.
		RfcIoOpenCntl cntl = RfcTypeRegisterCpic.getNextListener();
		if (cntl != null) {
			AbstractServerConnection conn = cntl.getServerConnectionReference();
			if (conn == null) {
				Trc.criticalTrace(cntl, new StringBuilder(50).append("Connection reference for RFC handle [").append(cntl.hrfc).append("] is null").toString());
				return null;
			}
			return conn;
		}
		return null;
	}

	/**
	 * RFC_CALL maps to a dispatch, and every other return code maps to retry.
	 */
	private static int waitForRequest(int timeout) {
		int rc = RfcTypeRegisterCpic.waitForRequest(timeout);
		if (rc == RfcRc.RFC_CALL) {
			return ServerDispatcher.DISPATCHER_RC_DISPATCH_CALL;
		} else if (rc == RfcRc.RFC_RETRY) {
			return ServerDispatcher.DISPATCHER_RC_RETRY_LISTEN;
		} else {
			return ServerDispatcher.DISPATCHER_RC_RETRY_LISTEN;
		}
	}

	protected Hashtable<String, ServerInternal> getRunningServers() {
		return runningServers;
	}
	
	private static final Hashtable<String, ServerInternal> runningServers = new Hashtable<String, ServerInternal>();
	
	/**
	 * Only types "B" and "R" are accepted; null or any other value counts as wrong.
	 */
	protected boolean isWrongType(String type) {
		return !("B".equals(type) || "R".equals(type));
	}

}
