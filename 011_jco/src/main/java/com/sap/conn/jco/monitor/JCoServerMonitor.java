package com.sap.conn.jco.monitor;

import com.sap.conn.jco.server.JCoServerState;

import java.util.List;

/**
 * Monitoring data of a server.
 */
public interface JCoServerMonitor {

    /**
     * @return the name of the server
     */
    String getServerName();

    /**
     * @return the number of stateless connections
     */
    int getStatelessConnectionCount();

    /**
     * @return the number of open connections
     */
    int getCurrentConnectionCount();

    /**
     * @return the number of threads processing a request
     */
    int getUsedServerThreadCount();

    /**
     * @return the maximum number of server threads
     */
    int getServerThreadCount();

    /**
     * @return the number of server threads running
     */
    int getCurrentServerThreadCount();

    /**
     * @return the largest number of server threads running at the same time
     */
    int getMaximumUsedServerThreadCount();

    /**
     * @return the largest number of requests queued at the same time
     */
    int getMaximumQueuedServerRequestsCount();

    /**
     * @return the data of the open connections
     */
    List<? extends JCoConnectionData> getConnectionsData();

    /**
     * @return the state of the server
     */
    JCoServerState getState();
}
