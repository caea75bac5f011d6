package com.sap.conn.jco.server;

/**
 * Creates and starts the threads in which a server processes its requests.
 */
public interface JCoServerThreadStarter
{
	/**
	 * Runs the given work in a new thread.
	 *
	 * @param runnable the work to run
	 * @throws Exception if no thread can be started
	 */
	void start(JCoServerRunnable runnable) throws Exception;
}
