package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Monitoring data of a repository.
 */
public interface JCoRepositoryMonitor {

    /**
     * @return the time of the last access in milliseconds
     */
    long getLastAccessTimestamp();

    /**
     * @return the time of the last metadata query in the backend in milliseconds, 0 if there was none
     */
    long getLastRemoteQueryTimestamp();

    /**
     * @return the number of function metadata held
     */
    int getFunctionMetaDataCount();

    /**
     * @return the number of type metadata held
     */
    int getTypeMetaDataCount();

    /**
     * @return the number of class metadata held
     */
    int getClassMetaDataCount();

    /**
     * @return the IDs of the destinations that use the repository
     */
    List<String> getDestinationIDs();
}
