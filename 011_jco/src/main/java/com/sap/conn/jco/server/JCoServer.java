/*
 * Declares the contract of a server object: connection counts, fetching a repository (optionally
 * per server context) and setting one from a destination or repository object (optionally under a
 * name and unique ID), string properties, paired listener registration, an attachable throughput
 * object, and state, validity, tenant and WebSocket port queries.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;

public interface JCoServer {
    int getConnectionCount();

    int getMaxConnectionCount();

    void release();

    JCoRepository getRepository();

    JCoRepository getRepository(JCoServerContextInfo serverContext);

    void setRepository(JCoDestination repositoryDestination);

    void setRepository(JCoRepository repository);

    /**
     * Unlike the unnamed overloads, both named forms list JCoRuntimeException in their throws
     * clause.
     */
    void setRepository(String repositoryName, String UniqueID, JCoDestination repositoryDestination) throws JCoRuntimeException;

    void setRepository(String repositoryName, String UniqueID, JCoRepository repository) throws JCoRuntimeException;

    String getProperty(String name);

    String getRepositoryDestination();

    void addServerErrorListener(JCoServerErrorListener errorListener);

    void addServerExceptionListener(JCoServerExceptionListener exceptionListener);

    void addServerStateChangedListener(JCoServerStateChangedListener stateChangedListener);

    /**
     * Each remove method mirrors one add method above and takes the same listener type.
     */
    void removeServerErrorListener(JCoServerErrorListener errorListener);

    void removeServerExceptionListener(JCoServerExceptionListener exceptionListener);

    void removeServerStateChangedListener(JCoServerStateChangedListener stateChangedListener);

    void setThroughput(JCoThroughput throughput);

    JCoThroughput getThroughput();

    void removeThroughput();

    JCoServerState getState();

    boolean isValid();

    String getTenant();

    int getWebSocketPort();
}
