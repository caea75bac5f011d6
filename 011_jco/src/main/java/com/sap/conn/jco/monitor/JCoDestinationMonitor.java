package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Monitoring data of a destination and its connection pool.
 */
public interface JCoDestinationMonitor {

    /**
     * @return the ID of the destination
     */
    String getDestinationID();

    /**
     * @return the ID of the destination this one has been derived from
     */
    String getOriginDestinationID();

    /**
     * @return the name of the destination
     */
    String getDestinationName();

    /**
     * @return the time of the last activity in milliseconds
     */
    long getLastActivityTimestamp();

    /**
     * @return the largest number of connections used at the same time
     */
    int getMaxUsedCount();

    /**
     * @return the maximum number of connections that may be open at the same time
     */
    int getPeakLimit();

    /**
     * @return the maximum number of idle connections kept in the pool
     */
    int getPoolCapacity();

    /**
     * @return the number of connections held in the pool
     */
    int getPooledConnectionCount();

    /**
     * @return the number of connections in use
     */
    int getUsedConnectionCount();

    /**
     * @return the number of threads waiting for a connection
     */
    int getWaitingThreadCount();

    /**
     * @return the data of the open connections
     */
    List<? extends JCoConnectionData> getConnectionsData();

    /**
     * @return <code>true</code> while the destination is valid
     */
    boolean isValid();
}
