package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerRunnable;

/**
 * A worker of a server as the server controls it. The repository it provides is the one the
 * incoming calls are read with.
 */
public interface ServerWorkerInternal extends JCoServerRunnable, RepositoryProvider
{
    void setStopping(boolean stopping);

    boolean isStopping();

    /**
     * Drops the references to the server and to the current connection.
     */
    void destroy();

    /**
     * @throws IllegalStateException if no valid connection is assigned to the worker
     */
    JCoServerContext getContext() throws IllegalStateException;
}
