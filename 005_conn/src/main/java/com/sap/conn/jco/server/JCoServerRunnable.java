package com.sap.conn.jco.server;

/**
 * A unit of server work that a {@link JCoServerThreadStarter} runs in a thread.
 */
public interface JCoServerRunnable extends Runnable
{
}
